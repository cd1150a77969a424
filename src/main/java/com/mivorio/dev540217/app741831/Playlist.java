package com.mivorio.dev540217.app741831;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its cursor (the current track) and play order. The per-screen
 * resource arrays (files, titles, descriptions, types) are parallel; a type is "audio" (a file),
 * "stream" (a live stream) or "podcast" (a feed whose enclosures PlaylistExpander fetches).
 */
class Playlist {

    /** Enum names are stored in the shared preferences: do not rename */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Enum names are stored in the shared preferences: do not rename */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: a user's step; TRACK_ENDED: the current track played to its end */
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    enum PlaylistSource { AUTOMATIC }

    String id;
    String title;
    String description;
    String author;
    String imageUrl;
    String copyright;
    /** The assets folder of asset items, or null */
    String folder;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    PlaylistSource source;
    String ownerClassName;

    private final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in shuffled play order: the list's own until shuffle() */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    /**
     * True when any entry is a podcast feed, which must be fetched and expanded.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if ("podcast".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    static void prepare() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isPlayable(int index) {
        return isValidIndex(index) && items.get(index).uri != null && items.get(index).uri.length() > 0;
    }

    /**
     * Null for an index out of range.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 when there is no current track.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no current track.
     */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * One step back in play order; from the first track, to the last with ALL_TRACKS, else to the
     * first.
     */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = playOrder().indexOf(currentIndex);
        if (position > 0) {
            position--;
        } else {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = playOrder().get(position);
    }

    /**
     * One step on in play order. A track that ended stays current with ONE_TRACK. After the last
     * track comes the first with ALL_TRACKS, else no track (-1); from no track, the first.
     */
    void advance(AdvanceReason reason) {
        if (items.isEmpty() || (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
            return;
        }
        int position = playOrder().indexOf(currentIndex) + 1;
        if (position >= items.size()) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        currentIndex = position == -1 ? -1 : playOrder().get(position);
    }

    /**
     * The shuffled order in SHUFFLE mode, else the list's own.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> natural = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            natural.add(i);
        }
        return natural;
    }

    /**
     * A new random play order; the list itself keeps its order.
     */
    void shuffle() {
        Collections.shuffle(order, new Random());
    }

    /**
     * The same logical playlist: the same id.
     */
    boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist) || !matches((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), ((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The cache-store key of an item: its uri.
     */
    String getKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    private void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    private static AudioItem.StreamType streamType(String type) {
        return "stream".equals(type) ? AudioItem.StreamType.LIVE : AudioItem.StreamType.FILE;
    }

    static class Builder {
        String key;
        PlaylistSource source;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String ownerClassName;
        private final Playlist playlist = new Playlist();
        private boolean failed;

        Builder(Context context) {
        }

        /**
         * Adds the files and streams of the four parallel arrays; podcast entries need
         * PlaylistExpander.
         */
        Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                if (!"podcast".equals(types[i])) {
                    playlist.add(new AudioItem(titles[i], descriptions[i], files[i], streamType(types[i])));
                }
            }
            return this;
        }

        /**
         * Null when an expansion failed. A key "folder/name" puts asset items in that assets
         * folder.
         */
        Playlist build() {
            if (failed) {
                return null;
            }
            playlist.id = key;
            playlist.folder = key != null && key.indexOf('/') > 0 ? key.substring(0, key.indexOf('/')) : null;
            playlist.source = source;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private storage, with the time it was written.
     */
    static class PlaylistLoader {
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.PENDING;
        /** When the file was written, in ms since the epoch */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * FileNotFoundException for a missing file; a file that does not parse, or a cancelled
         * read, sets the state instead of throwing.
         */
        void read(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            String text;
            try (FileInputStream in = context.openFileInput(filename)) {
                text = readText(in);
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist read = new Playlist();
                read.id = json.optString("id", null);
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.author = json.optString("author", null);
                read.imageUrl = json.optString("imageUrl", null);
                read.copyright = json.optString("copyright", null);
                read.folder = json.optString("folder", null);
                read.ownerClassName = json.optString("ownerClassName", null);
                read.source = PlaylistSource.AUTOMATIC;
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length() && state != LoadState.CANCELLED; i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
                            entry.getString("uri"), AudioItem.StreamType.valueOf(entry.getString("stream")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    read.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
                if (state != LoadState.CANCELLED) {
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            }
        }

        void write(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("copyright", playlist.copyright);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("description", item.description)
                            .put("uri", item.uri).put("stream", item.stream.name()));
                }
                json.put("items", array);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * The playlist read, or null when none was.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Turns a screen's resource arrays into a full playlist, fetching each podcast feed over HTTP
     * and adding one item per enclosure.
     */
    static class PlaylistExpander {
        String description;
        String author;
        String imageUrl;
        String copyright;
        private final String id;
        private final String title;
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Runs on a worker thread. The builder's build() gives null when a feed could not be
         * fetched or read.
         */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoadState.RUNNING;
            Builder builder = new Builder(null);
            builder.key = id;
            builder.source = PlaylistSource.AUTOMATIC;
            builder.playlist.title = title;
            builder.playlist.description = description;
            builder.playlist.author = author;
            builder.playlist.imageUrl = imageUrl;
            builder.playlist.copyright = copyright;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if ("podcast".equals(types[i])) {
                        readFeed(files[i], builder.playlist);
                    } else {
                        builder.playlist.add(new AudioItem(titles[i], descriptions[i], files[i], streamType(types[i])));
                    }
                }
                if (!isCancelled()) {
                    state = PlaylistLoader.LoadState.DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                builder.failed = true;
                state = PlaylistLoader.LoadState.FAILED;
            }
            return builder;
        }

        /**
         * Adds the feed's items that have an enclosure: its url, the item's title and description,
         * the item's author (or the feed's) as artist, the feed's title as album, and the year of
         * its publication date.
         */
        private void readFeed(String feedUrl, Playlist playlist) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String channelTitle = null;
                String channelAuthor = null;
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // Prefixed names such as itunes:author count as their plain form.
                        String name = parser.getName().substring(parser.getName().indexOf(':') + 1);
                        if ("item".equals(name)) {
                            item = new AudioItem(null, null, null, AudioItem.StreamType.FILE);
                        } else if ("enclosure".equals(name) && item != null) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            String text = parser.nextText();
                            if (item != null) {
                                item.title = text;
                            } else if (channelTitle == null) {
                                channelTitle = text;
                            }
                        } else if ("description".equals(name) && item != null) {
                            item.description = parser.nextText();
                        } else if ("author".equals(name)) {
                            String text = parser.nextText();
                            if (item != null) {
                                item.artist = text;
                            } else {
                                channelAuthor = text;
                            }
                        } else if ("pubDate".equals(name) && item != null) {
                            for (String word : parser.nextText().split(" ")) {
                                if (word.matches("\\d{4}")) {
                                    item.year = word;
                                }
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                        if (item.uri != null && item.uri.length() > 0) {
                            if (item.artist == null) {
                                item.artist = channelAuthor;
                            }
                            item.album = channelTitle;
                            playlist.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
