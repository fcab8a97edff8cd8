package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since a duration of 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1597533097_52f345472f$19
	implements Runnable
{

	Audioplayer_1597533097_52f345472f$19(Audioplayer_1597533097_52f345472f activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1597533097_52f345472f owner;
}
