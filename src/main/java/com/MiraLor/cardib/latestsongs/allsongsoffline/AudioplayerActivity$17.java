package com.MiraLor.cardib.latestsongs.allsongsoffline;

final class AudioplayerActivity$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Shows track details from the lookup. Missing info clears artist, album and year, so
        // values from an earlier track do not remain.
        activity.removeDialog(3);
        AudioplayerActivity.hideProgress(activity);
        activity.trackTitle = item.title;
        if(info != null)
        {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        // Fields are filled and trackInfoReady set before the views refresh and dialog 2 opens.
        AudioplayerActivity.updateTrackInfo(activity);
        activity.trackInfoReady = true;
        AudioplayerActivity.refreshViews(activity);
        activity.showDialog(2);
    }

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
