package com.MiraLor.cardib.latestsongs.allsongsoffline;

/**
 * Fills the owner's info fields from the track info, then shows dialog 2.
 */
final class Audioplayer_1597533097_52f345472f$17
	implements TrackInfoListener
{

	Audioplayer_1597533097_52f345472f$17(Audioplayer_1597533097_52f345472f activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audioplayer_1597533097_52f345472f.access$5300(owner);
		// The title and URL always come from the item, and the comment is always cleared.
		owner.infoTitle = item.title;
		// Without track info the details are left empty
		if(trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoUrl = item.url;
		Audioplayer_1597533097_52f345472f.access$5100(owner);
		owner.infoDialogShown = true;
		Audioplayer_1597533097_52f345472f.access$5500(owner);
		// Shown last, after every info field has been set.
		owner.showDialog(2);
	}

	final Audioplayer_1597533097_52f345472f owner;
	final AudioItem item;
}
