/*
 * Holds the six tags read from a file, with a builder that fills them one by one and a shared
 * instance whose tags are all null.
 */
package com.mivorio.dev540217.app741831;

/**
 * The tags of a file: each may be null.
 */
class TrackInfo {
    /**
     * Created once with all tags null. Its fields are package-visible, so a change made to it
     * would show through every later empty().
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    String title;
    String artist;
    String album;
    String year;
    String duration;
    String genre;

    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Each setter writes straight into one TrackInfo, and build() returns that same object. Setter
     * calls made after build() therefore change the instance already handed out.
     */
    static class Builder {
        private final TrackInfo info = new TrackInfo();

        Builder title(String title) {
            info.title = title;
            return this;
        }

        Builder artist(String artist) {
            info.artist = artist;
            return this;
        }

        Builder album(String album) {
            info.album = album;
            return this;
        }

        Builder year(String year) {
            info.year = year;
            return this;
        }

        Builder duration(String duration) {
            info.duration = duration;
            return this;
        }

        Builder genre(String genre) {
            info.genre = genre;
            return this;
        }

        TrackInfo build() {
            return info;
        }
    }
}
