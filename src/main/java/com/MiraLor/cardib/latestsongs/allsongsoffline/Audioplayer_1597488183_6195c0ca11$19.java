package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and opens no info dialog.
 */
final class Audioplayer_1597488183_6195c0ca11$19
    implements Runnable
{

    final Audioplayer_1597488183_6195c0ca11 this$0;

    Audioplayer_1597488183_6195c0ca11$19(Audioplayer_1597488183_6195c0ca11 audioplayer_1597488183_6195c0ca11)
    {
        this.this$0 = audioplayer_1597488183_6195c0ca11;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
