package com.mivorio.dev540217.app741831;

/**
 * How a screen's tracks are played.
 */
enum PlayerType {
    STREAM
}
