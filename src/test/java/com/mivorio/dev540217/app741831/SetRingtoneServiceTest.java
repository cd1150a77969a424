/*
 * Starts the ringtone service with an item, a folder and the notification type, then reads the
 * outcome from the last broadcast the app sent. One test captures the bytes written into the new
 * media row and checks the inserted columns and the default notification sound. The other test
 * checks that unreadable items end in the error broadcast.
 */
package com.mivorio.dev540217.app741831;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and broadcast action shares this prefix, so P + "RINGTONE_SET" is a full action
     * name.
     */
    private static final String P = "com.mivorio.dev540217.app741831.SetRingtoneService.";
    private final AppDriver driver = new AppDriver();
    private final Application app = driver.app;

    /**
     * Returns the newest broadcast action, so each call needs the service run to send one. An
     * empty broadcast list makes get(-1) throw.
     */
    private String setSound(AudioItem item) throws Exception {
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio260908").putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        driver.runServices();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void anAssetBecomesTheNotificationSound() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        Uri copy = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // The shadow resolver hands this stream to whoever opens the URI for writing, so copied
        // collects what the service writes into media row 1.
        resolver.registerOutputStream(copy, copied);

        assertEquals(P + "RINGTONE_SET", setSound(new AudioItem("Morning tone", "", "morning_tone.ogg", AudioItem.StreamType.FILE)));
        assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(3892, copied.size());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals("Notifications", insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(true, insert.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
    }

    @Test
    public void anItemThatCannotBeReadGivesAnError() throws Exception {
        assertEquals(P + "ERROR", setSound(new AudioItem("Gone", "", "gone.ogg", AudioItem.StreamType.FILE)));
        // A missing asset and an http URL on port 1 of localhost both end in ERROR. Two calls work
        // in one test because each reads only the newest broadcast.
        assertEquals(P + "ERROR", setSound(new AudioItem("Not kept", "", "http://localhost:1/none.ogg", AudioItem.StreamType.FILE)));
    }
}
