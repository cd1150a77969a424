/*
 * Keeps one CacheItem per uri, creating it on the first write to that uri, and answers reads of
 * unknown uris with the shared empty item, so reads never add entries. Only putType calls the
 * listener. write and read define one binary layout, used for the app file and, wrapped in a byte
 * array, for parcels. That layout has no place for the listener, so the listener never travels
 * with the map.
 */
package com.mivorio.dev540217.app741831;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache in memory: a CacheItem per uri. It travels as a Parcelable to
 * AudioCacheSaver and back from AudioCacheLoader, which keep it in a file; its listener stays
 * behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * One listener at most: addListener replaces any earlier one.
     */
    private CacheStore.Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Every put goes through here, so after any put, even putInt alone, contains(uri) is true.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public void addListener(CacheStore.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void putString(String uri, String path) {
        itemFor(uri).path = path;
    }

    @Override
    public void putInt(String uri, int value) {
        itemFor(uri).value = value;
    }

    @Override
    public void putBoolean(String uri, boolean persistent) {
        itemFor(uri).persistent = persistent;
    }

    /**
     * Tells the listener.
     */
    @Override
    public void putType(String uri, CacheItem.CacheState state) {
        itemFor(uri).state = state;
        if (listener != null) {
            listener.onItemChanged(uri, state);
        }
    }

    @Override
    public void putIntWithType(String uri, int value, CacheItem.CacheState state) {
        // The value is stored before putType, so the listener that putType calls already finds the
        // new value on the item.
        putInt(uri, value);
        putType(uri, state);
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when a downloaded file is recorded for the uri.
     */
    @Override
    public boolean isExpired(String uri) {
        return contains(uri) && items.get(uri).persistent;
    }

    /**
     * CacheItem.empty() for an unknown uri.
     */
    @Override
    public CacheItem getItem(String uri) {
        // An unknown uri gets the shared empty item, not a new entry, so getters never change what
        // contains() reports.
        return contains(uri) ? items.get(uri) : CacheItem.empty();
    }

    @Override
    public CacheItem.CacheState getType(String uri) {
        return getItem(uri).state;
    }

    /**
     * The local file path stored for the uri, or "".
     */
    @Override
    public String getString(String uri) {
        String path = getItem(uri).path;
        return path != null ? path : "";
    }

    @Override
    public String getPath(String uri) {
        return getString(uri);
    }

    /**
     * Where the uri's download goes: its uri made a file name, in the cache folder.
     */
    @Override
    public String getDownloadPath(String uri) {
        return new File(getCachePath(), uri.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    /**
     * The app's own folder on external storage.
     */
    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev540217.app741831/files/audio_cache").getPath();
    }

    /**
     * After a leading count, each entry is written as uri, persistent, state name, path (null as
     * ""), value; read must take the fields in this same order. Entries come in HashMap order,
     * which read does not rely on.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeBoolean(entry.getValue().persistent);
            out.writeUTF(entry.getValue().state.name());
            out.writeUTF(entry.getValue().path != null ? entry.getValue().path : "");
            out.writeInt(entry.getValue().value);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map; a uri that appears twice ends as one item
        // holding the later fields.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.itemFor(in.readUTF());
            item.persistent = in.readBoolean();
            // A name that is no CacheState throws IllegalArgumentException, which AudioCacheLoader
            // catches alongside IOException.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            // A path written as null comes back as "", and getString returns "" for both.
            item.path = in.readUTF();
            item.value = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelled in the form of its file.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeUTF throws for a uri or path longer than 65535 encoded bytes, and that surfaces
            // here as an unchecked exception.
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // An IllegalArgumentException from an unknown state name is not caught here and
                // passes to the caller.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
