/*
 * Takes the parcelled cache and the file name from the intent, writes the cache with
 * AudioCacheMap.write into the app's private file, and broadcasts the outcome with that name.
 */
package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the download cache (AUDIO_CACHE) to a file of the app (FILENAME) and answers SAVED, or
 * ERROR, with the file's name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.mivorio.dev540217.app741831.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(P + "extra.AUDIO_CACHE");
        String result = "ERROR";
        // With no cache in the intent, no file is written and the answer is ERROR.
        if (cache != null) {
            // MODE_PRIVATE replaces any earlier file of that name; try-with-resources closes the
            // stream on each path.
            try (DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
                cache.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result ends the action, e.g. "...AudioCacheSaver.broadcast.SAVED".
        sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", fileName));
    }
}
