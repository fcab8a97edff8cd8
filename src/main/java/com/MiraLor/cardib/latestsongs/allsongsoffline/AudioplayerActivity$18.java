package com.MiraLor.cardib.latestsongs.allsongsoffline;

final class AudioplayerActivity$18
        implements Runnable
{

    @Override
    public final void run()
    {
        // Fallback with no track info. As in $17, the views are refreshed after the fields are
        // filled.
        activity.removeDialog(3);
        AudioplayerActivity.hideProgress(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        AudioplayerActivity.updateTrackInfo(activity);
        // trackInfoReady is still set, so dialog 2 opens with only the title and description.
        activity.trackInfoReady = true;
        AudioplayerActivity.refreshViews(activity);
        activity.showDialog(2);
    }

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
