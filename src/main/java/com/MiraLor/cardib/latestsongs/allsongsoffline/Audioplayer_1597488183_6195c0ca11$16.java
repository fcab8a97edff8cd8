package com.MiraLor.cardib.latestsongs.allsongsoffline;

/**
 * Tag-reader callback tied to one AudioItem.
 */
final class Audioplayer_1597488183_6195c0ca11$16 implements TrackRequest.Listener {

	final Audioplayer_1597488183_6195c0ca11 this$0;
	final AudioItem val$item;

	Audioplayer_1597488183_6195c0ca11$16(Audioplayer_1597488183_6195c0ca11 audioplayer_1597488183_6195c0ca11, AudioItem audioitem)
	{
		super();
		this$0 = audioplayer_1597488183_6195c0ca11;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackinfo)
	{
		// Passes the tags to the outer class together with the item they belong to.
		Audioplayer_1597488183_6195c0ca11.access$3300(this$0, val$item, trackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep their message
		if (i != -3 && i != -1)
			return;
		// Any other code leaves the previous errorMessage as it was.
		this$0.errorMessage = s;
	}
}
