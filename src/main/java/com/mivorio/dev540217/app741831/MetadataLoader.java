/*
 * Reads title, artist, album, year, duration and genre from an asset file descriptor on a
 * background thread and hands the TrackInfo to a listener once the task finishes. doInBackground
 * delegates to loadMetadata, which points a MediaMetadataRetriever at the descriptor, reads tags
 * through readTags and releases the retriever. A null descriptor or a caught RuntimeException
 * yields TrackInfo.empty(). Cancelling clears the listener, so no result is delivered.
 */
package com.mivorio.dev540217.app741831;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
  implements BackgroundTask
{
  private TrackInfoListener listener;

  public MetadataLoader(TrackInfoListener listener)
  {
    this.listener = listener;
  }

  private static TrackInfo loadMetadata(AssetFileDescriptor[] args) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    // Only the first descriptor is read; any further arguments are ignored.
    if (args[0] != null) {
      try {
        AssetFileDescriptor descriptor = args[0];
        // The start offset and length limit reading to the asset's byte range within the file the
        // descriptor refers to.
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        return readTags(retriever);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (RuntimeException e) {
        e.printStackTrace();
      } finally {
        try {
          // Runs after the return from readTags too, so the retriever is released on success and
          // on failure.
          retriever.release();
        } catch (java.io.IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Reached for a null descriptor or after a caught exception.
    return TrackInfo.empty();
  }

  /**
   * The tags of the retriever's data source; RemoteTrackInfoTask reads remote files with it.
   */
  static TrackInfo readTags(MediaMetadataRetriever retriever) {
    // The artist falls back to the album artist when missing
    return new TrackInfo.Builder()
        .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
        .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
            ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
            : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
        .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
        .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
        .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
        .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
        .build();
  }

  @Override
  protected final TrackInfo doInBackground(AssetFileDescriptor... args)
  {
    return loadMetadata(args);
  }

  protected final void onCancelled()
  {
    this.listener = null;
  }

  protected final void onPostExecute(TrackInfo trackInfo) {
    // Also checks isCancelled in case the task is cancelled without onCancelled having cleared the
    // listener yet.
    if ((!isCancelled()) && (this.listener != null))
      this.listener.onTrackInfo(trackInfo);
  }
}
