package com.mivorio.dev540217.app741831;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper
  implements AudioManager.OnAudioFocusChangeListener
{
  AudioFocusListener listener;
  AudioManager audioManager;

  public AudioFocusHelper(Context context, AudioFocusListener audioFocusListener)
  {
    this.audioManager = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
    this.listener = audioFocusListener;
  }

  // Requests focus on the music stream (3)
  public final boolean requestFocus(int mode) {
    // Only a result of 1 (granted) counts as success.
    return 1 == this.audioManager.requestAudioFocus(this, 3, mode);
  }

  public final void onAudioFocusChange(int focusChange) {
    // Other codes are ignored.
    if (this.listener != null){
      switch (focusChange) {
      // -3 is the transient loss that allows ducking; only it passes true.
      case -3:
    	listener.onFocusLost(true);
    	break;
      // Transient (-2) and permanent (-1) losses both pass false.
      case -2:
      case -1:
    	listener.onFocusLost(false);
    	break;
      case 1:
    	listener.onFocusGained();
    break;
      }
    }
  }
}
