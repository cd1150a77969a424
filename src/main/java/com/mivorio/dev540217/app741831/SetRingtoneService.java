/*
 * Copies a track into the shared folder for its sound type, registers the copy with MediaStore and
 * makes it the default sound for that type. onHandleIntent reads the item, folder and type from
 * extras prefixed with P. copy() picks the folder, builds the MediaStore values and writes the
 * bytes. Two write paths exist: from API 29 the copy is written through the content resolver, and
 * below that straight to a file. One result broadcast goes out whether or not the copy worked.
 */
package com.mivorio.dev540217.app741831;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM): it copies the track (an asset
 * from AUDIO_FOLDER, or its download in the cache) into the shared folder of that sound type,
 * registers the copy with MediaStore and sets it. It answers RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for both the extra keys and the result actions, e.g. P + "RINGTONE_SET".
     */
    private static final String P = "com.mivorio.dev540217.app741831.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // With no RINGTONE_TYPE extra, the track becomes the ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so an exception or a null URI from copy() still produces an answer. A
        // missing AUDIO_ITEM fails in copy() with a NullPointerException, which is caught here
        // too.
        String result = "ERROR";
        try {
            Uri sound = copy(item, folder, type);
            if (sound != null) {
                // Reached only when MediaStore returned an entry for the copy.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Goes out on every handled intent, with the default category attached.
        sendBroadcast(new Intent(P + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The MediaStore entry of the copy, or null when MediaStore takes none.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including an unknown one, goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Uses the last path segment of the item's URI, e.g. ".../audio/tone.wav" gives
        // "tone.wav". A URI with no '/' is used whole, because lastIndexOf returns -1.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three known types exactly one of these flags is true; for any other type all
        // three are false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // An asset is read from the folder given in the intent; any other item is read from its
        // download in the cache. Both kinds are closed by this try.
        try (InputStream in = item.isAsset()
                ? getAssets().open(item.assetPath(folder))
                : new FileInputStream(new AudioCacheMap().getDownloadPath(item.uri))) {
            Uri sound;
            OutputStream out;
            // The resolver makes the entry first and then hands out a stream to write into it. If
            // insert returns null, out stays null, nothing is written and copy() returns null.
            if (Build.VERSION.SDK_INT >= 29) {
                // Shared folders take new files through MediaStore only.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = sound != null ? getContentResolver().openOutputStream(sound) : null;
            } else {
                // Below API 29 the file is created under the public directory before MediaStore
                // learns of it through DATA. If insert then returns null, the bytes are still
                // written, but the result is ERROR.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The public folder may not exist yet. If mkdirs cannot create it, the
                // FileOutputStream below throws an IOException, which turns into ERROR.
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (out != null) {
                // Closes the output even when a read or write fails partway.
                try (OutputStream copy = out) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8192-byte chunks until read returns -1.
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        copy.write(buffer, 0, n);
                    }
                }
            }
            // May be null from either branch; the caller treats null as failure.
            return sound;
        }
    }
}
