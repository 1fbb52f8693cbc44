package material.manele.manele.dutacristian;

/**
 * Replaces dialog 3 with dialog 2, showing only the item's title and description. The tag fields
 * are left blank.
 */
final class Audio477282$18 implements Runnable {

	Audio477282$18(Audio477282 audio477282, AudioItem ai) {
		this.this$0 = audio477282;
		this.val$audioItem = ai;
	}

	final Audio477282 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackTitle = val$audioItem.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$audioItem.description;
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
