package com.flurry.android;

/**
 * Stand-in for the analytics service's session listener (an outside service, not rebuilt here).
 */
public interface b {
    /** Called when a session starts. */
    void a();
}
