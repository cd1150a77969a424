package com.mivorio.dev540217.app741831;

/**
 * Plays a playlist.
 */
public class AudioService {

    /** Sent by name in the STATE extra: do not rename */
    enum PlaybackState { Stopped, Preparing, Playing, Paused }
}
