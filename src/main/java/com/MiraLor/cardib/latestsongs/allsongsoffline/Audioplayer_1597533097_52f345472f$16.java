package com.MiraLor.cardib.latestsongs.allsongsoffline;

/**
 * Listener for one track request. It hands the response and its item to the owner.
 */
final class Audioplayer_1597533097_52f345472f$16 implements TrackRequest.Listener
{
	Audioplayer_1597533097_52f345472f$16(Audioplayer_1597533097_52f345472f activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult response)
	{
		Audioplayer_1597533097_52f345472f.access$3300(owner, item, response);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep their message
		if(i == -3 || i == -1)
			owner.errorMessage = s;
	}

	final Audioplayer_1597533097_52f345472f owner;
	final AudioItem item;
}
