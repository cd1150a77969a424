package com.mivorio.dev540217.app741831;

/**
 * Told by AudioFocusHelper when the audio focus is lost or gained.
 */
interface AudioFocusListener
{
  /**
   * canDuck is true only for a transient loss that allows playing on at a lower volume.
   */
  void onFocusLost(boolean canDuck);

  void onFocusGained();
}
