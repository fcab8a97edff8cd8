package com.MiraLor.cardib.latestsongs.allsongsoffline;

final class AudioplayerActivity$18
        implements Runnable
{

    @Override
    public final void run()
    {
        // Fallback with no track info. The views are refreshed before the fields are filled, while
        // $17 refreshes after setting them.
        activity.removeDialog(3);
        AudioplayerActivity.hideProgress(activity);
        AudioplayerActivity.refreshViews(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        AudioplayerActivity.updateTrackInfo(activity);
        // trackInfoReady is still set, so dialog 2 opens with only the title and description.
        activity.trackInfoReady = true;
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
