package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.widget.Toast;

final class AudioplayerActivity$19
        implements Runnable
{

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast. The track fields and trackInfoReady are left
        // unchanged.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioplayerActivity activity;

    AudioplayerActivity$19(AudioplayerActivity activity)
    {
        this.activity = activity;
    }
}
