package com.mivorio.dev540217.app741831;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
  implements BackgroundTask
{
  private TrackInfoListener listener;

  public MetadataLoader(TrackInfoListener paramTrackInfoCallback)
  {
    this.listener = paramTrackInfoCallback;
  }

  /**
   * Only the first descriptor is read; a null one yields TrackInfo.empty().
   */
  private static TrackInfo loadMetadata(AssetFileDescriptor[] args) {
    MediaMetadataRetriever localMediaMetadataRetriever = new MediaMetadataRetriever();
    if (args[0] != null) {
      try {
        AssetFileDescriptor localAssetFileDescriptor = args[0];
        // Failures from setDataSource or extraction are caught below and also yield
        // TrackInfo.empty().
        localMediaMetadataRetriever.setDataSource(localAssetFileDescriptor.getFileDescriptor(), localAssetFileDescriptor.getStartOffset(), localAssetFileDescriptor.getLength());
        return readTags(localMediaMetadataRetriever);
      } catch (IllegalArgumentException localIllegalArgumentException) {
        localIllegalArgumentException.printStackTrace();
      } catch (RuntimeException localRuntimeException) {
        localRuntimeException.printStackTrace();
      } finally {
        // Runs after a successful return as well as after a failure, so the retriever is always
        // released.
        try {
          localMediaMetadataRetriever.release();
        } catch (java.io.IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Reached for a null descriptor or any caught RuntimeException; the result is never null.
    return TrackInfo.empty();
  }

  /**
   * The tags of the retriever's data source; RemoteTrackInfoTask reads remote files with it.
   */
  static TrackInfo readTags(MediaMetadataRetriever localMediaMetadataRetriever) {
    // The artist falls back to the album artist when missing
    return new com.mivorio.dev540217.app741831.TrackInfo.Builder().title(localMediaMetadataRetriever.extractMetadata(7)).artist(localMediaMetadataRetriever.extractMetadata(2) != null ? localMediaMetadataRetriever.extractMetadata(2) : localMediaMetadataRetriever.extractMetadata(13)).album(localMediaMetadataRetriever.extractMetadata(1)).year(localMediaMetadataRetriever.extractMetadata(8)).duration(localMediaMetadataRetriever.extractMetadata(9)).genre(localMediaMetadataRetriever.extractMetadata(6)).build();
  }

  @Override
  protected final TrackInfo doInBackground(AssetFileDescriptor... args)
  {
    return loadMetadata(args);
  }

  protected final void onCancelled()
  {
    // Dropping the listener stops a cancelled task from holding or calling it.
    this.listener = null;
  }

  protected final void onPostExecute(TrackInfo paramTrackInfo) {
    // Delivers only when not cancelled and a listener is still set.
    if ((!isCancelled()) && (this.listener != null))
      this.listener.onTrackInfo(paramTrackInfo);
  }
}
