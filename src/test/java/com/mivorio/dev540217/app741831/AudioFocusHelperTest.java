/*
 * Drives AudioFocusHelper directly with each platform focus-change code and records what reaches a
 * hand-written AudioFocusListener. The calls are logged in one shared string, so a single
 * assertion checks both their order and their arguments.
 */
package com.mivorio.dev540217.app741831;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {
    /**
     * Log of listener calls in arrival order; each entry ends in a space, which is why the
     * expected string ends with one.
     */
    private final StringBuilder calls = new StringBuilder();

    @Test
    public void focusChangesReachTheListener() {
        AudioFocusHelper helper = new AudioFocusHelper(RuntimeEnvironment.getApplication(), new AudioFocusListener() {
            @Override
            public void onFocusLost(boolean canDuck) {
                calls.append("lost:").append(canDuck).append(' ');
            }

            @Override
            public void onFocusGained() {
                calls.append("gained ");
            }
        });
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Transient gain is expected to add nothing to the log: only AUDIOFOCUS_GAIN yields
        // "gained".
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // A duckable loss passes canDuck true; plain transient loss and permanent loss both pass
        // false.
        assertEquals("lost:true lost:false lost:false gained ", calls.toString());
    }
}
