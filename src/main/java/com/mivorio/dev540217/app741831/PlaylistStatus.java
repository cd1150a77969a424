package com.mivorio.dev540217.app741831;

/**
 * A playlist manager's state, kept by name in its shared preferences and sent in its broadcasts:
 * do not rename.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING;

    /**
     * The status of that name, or null for a name that is none (a broadcast from elsewhere).
     */
    static PlaylistStatus forName(String name) {
        for (PlaylistStatus status : values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return null;
    }
}
