package com.mivorio.dev540217.app741831;

/**
 * A running track-info task, as a screen holds it to cancel it.
 */
interface BackgroundTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
