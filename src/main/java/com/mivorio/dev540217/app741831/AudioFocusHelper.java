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

  // Requests focus on the music stream
  public final boolean requestFocus(int mode) {
    // Only a granted request counts as success.
    return AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        == this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, mode);
  }

  public final void onAudioFocusChange(int focusChange) {
    // Other codes are ignored.
    if (this.listener != null){
      switch (focusChange) {
      // Only the transient loss that allows ducking passes true.
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
    	listener.onFocusLost(true);
    	break;
      // Transient and permanent losses both pass false.
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
      case AudioManager.AUDIOFOCUS_LOSS:
    	listener.onFocusLost(false);
    	break;
      case AudioManager.AUDIOFOCUS_GAIN:
    	listener.onFocusGained();
    break;
      }
    }
  }
}
