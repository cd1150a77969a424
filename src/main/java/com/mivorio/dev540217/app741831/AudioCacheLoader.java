package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the download cache from a file of the app (FILENAME) and answers LOADED with it
 * (AUDIO_CACHE; empty when there is no such file yet), or ERROR, with the file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String P = "com.mivorio.dev540217.app741831.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap cache;
        try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
            cache = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(P + "extra.FILENAME", fileName));
            return;
        }
        sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", fileName).putExtra(P + "extra.AUDIO_CACHE", cache));
    }
}
