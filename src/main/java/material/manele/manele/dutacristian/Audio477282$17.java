package material.manele.manele.dutacristian;

/**
 * Fills the track fields from the tags, or blanks them when there are none, then replaces dialog 3
 * with dialog 2.
 */
final class Audio477282$17 implements TrackInfoListener {

	Audio477282$17(Audio477282 audio477282, AudioItem ai) {
		this.this$0 = audio477282;
		this.val$audioItem = ai;
	}

	final Audio477282 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void onTrackInfo(TrackTags trackInfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackTitle = val$audioItem.title;
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$audioItem.description;
		this$0.refreshTrackInfo();
		// The fields are set before the dialog is prepared and shown, so it displays this item's
		// values.
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
