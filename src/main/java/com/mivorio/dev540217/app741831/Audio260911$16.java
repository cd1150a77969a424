package com.mivorio.dev540217.app741831;

final class Audio260911$16
    implements DownloadTask.LoadListener
{

    @Override
    public final void onLoaded(ExpansionResult expansionresult)
    {
        Audio260911.access$3100(this$0, item, expansionresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text, as lastBadHtml. Every other code is ignored.
        switch (i)
        {
        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            break;

        default:
            break;
        }
    }

    Audio260911$16(Audio260911 audio260911, AudioItem audioitem)
    {
        this$0 = audio260911;
        item = audioitem;
    }

    final Audio260911 this$0;
    final AudioItem item;
}
