package com.MiraLor.cardib.latestsongs.allsongsoffline;

/**
 * Fallback when no track info is available. It opens dialog 2 with only the title and path filled
 * in.
 */
final class Audioplayer_1597488183_6195c0ca11$18
    implements Runnable
{

    final Audioplayer_1597488183_6195c0ca11 this$0;
    final AudioItem val$item;

    Audioplayer_1597488183_6195c0ca11$18(Audioplayer_1597488183_6195c0ca11 audioplayer_1597488183_6195c0ca11, AudioItem audioitem)
    {
        this.this$0 = audioplayer_1597488183_6195c0ca11;
        this.val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
		Audioplayer_1597488183_6195c0ca11.access$5300(this$0);
        this$0.title = val$item.title;
        // Cleared so the dialog does not keep the tags of an earlier track.
        this$0.artist = "";
        this$0.album = "";
        this$0.year = "";
        this$0.notes = "";
        this$0.path = val$item.url;
        Audioplayer_1597488183_6195c0ca11.access$5100(this$0);
        this$0.infoReady = true;
        Audioplayer_1597488183_6195c0ca11.access$5500(this$0);
        this$0.showDialog(2);
    }

}
