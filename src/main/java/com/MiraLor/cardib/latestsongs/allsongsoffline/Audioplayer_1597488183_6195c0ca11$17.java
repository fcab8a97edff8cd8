package com.MiraLor.cardib.latestsongs.allsongsoffline;

/**
 * Handles the track info for one item. A null result still opens dialog 2, with the tag fields
 * left empty.
 */
final class Audioplayer_1597488183_6195c0ca11$17
    implements TrackInfoListener
{

    final Audioplayer_1597488183_6195c0ca11 this$0;
    final AudioItem val$item;

    Audioplayer_1597488183_6195c0ca11$17(Audioplayer_1597488183_6195c0ca11 audioplayer_1597488183_6195c0ca11, AudioItem audioitem)
    {
        this.this$0 = audioplayer_1597488183_6195c0ca11;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never overlap.
        this$0.removeDialog(3);
		Audioplayer_1597488183_6195c0ca11.access$5300(this$0);
        this$0.title = val$item.title;
        if(trackinfo != null)
        {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.year = trackinfo.year;
        } else
        {
            // Cleared so that values from an earlier track are not shown.
            this$0.artist = "";
            this$0.album = "";
            this$0.year = "";
        }
        this$0.notes = "";
        this$0.path = val$item.url;
        Audioplayer_1597488183_6195c0ca11.access$5100(this$0);
        // Set before showDialog(2), which runs last.
        this$0.infoReady = true;
        Audioplayer_1597488183_6195c0ca11.access$5500(this$0);
        this$0.showDialog(2);
    }

}
