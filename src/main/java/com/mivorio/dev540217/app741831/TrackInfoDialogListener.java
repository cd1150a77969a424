/*
 * Takes the TrackInfo from a lookup and copies its artist, album and year, together with the
 * item's title and description, into the activity's fields, then removes dialog 3 and shows dialog
 * 2.
 */
package com.mivorio.dev540217.app741831;

final class TrackInfoDialogListener implements TrackInfoListener {
        final Audio260914 activity;
        final AudioItem item;

        TrackInfoDialogListener(Audio260914 _activity, AudioItem _item) {
            activity = _activity;
            item = _item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.trackInfoTitle = item.title;
            // A null result still opens dialog 2, with artist, album and year left blank.
            if (info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Shoutcast text is always blank on this path, and the scroll position restarts at the
            // top.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingTrackInfoItem = null;
            activity.showDialog(2);
        }
    }
