package com.mivorio.dev540217.app741831;

/**
 * Ties one AudioItem to the fetch callbacks so the result is shown for that item.
 */
final class Audio260916$16
  implements MetadataFetchTask.ErrorListener
{

    // Fields
    final Audio260916 this_Audio260916;
    final AudioItem itemX;

    // Constructor
    Audio260916$16(Audio260916 this_outer, AudioItem itemx)
    { super();
      this_Audio260916 = this_outer;
      itemX = itemx;
    }

    
    // Passes the fetched track info on for display
    @Override
    public final void onMetadata(TrackInfo2 trackInfo)
    { this_Audio260916.showTrackInfo(itemX, trackInfo);
    }

    // Keeps the message for error codes -3 and -1
    @Override
    public final void onError(String message, int stored)
    {
      // Any other code leaves lastBadHtml as it was. Every error ends the fetch: $19 closes
      // dialog 3 and says so.
      switch (stored)
      {
        case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
        case MetadataFetchTask.ERROR_UNREACHABLE:
        { this_Audio260916.lastBadHtml = (message);
          break;
        }
        
        default:
          break;
      }
      this_Audio260916.trackInfoTask = null;
      this_Audio260916.trackInfoItem = null;
      this_Audio260916.runOnUiThread(new Audio260916$19(this_Audio260916));
    }
  }
