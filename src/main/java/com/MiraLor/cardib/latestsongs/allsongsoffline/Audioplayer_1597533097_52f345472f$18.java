package com.MiraLor.cardib.latestsongs.allsongsoffline;

/**
 * Shows the info dialog when there is no track info: only the title and URL are filled, and the
 * rest are blank.
 */
final class Audioplayer_1597533097_52f345472f$18
	implements Runnable
{

	Audioplayer_1597533097_52f345472f$18(Audioplayer_1597533097_52f345472f activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1597533097_52f345472f.access$5300(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoUrl = item.url;
		Audioplayer_1597533097_52f345472f.access$5100(owner);
		owner.infoDialogShown = true;
		Audioplayer_1597533097_52f345472f.access$5500(owner);
		owner.showDialog(2);
	}

	final Audioplayer_1597533097_52f345472f owner;
	final AudioItem item;
}
