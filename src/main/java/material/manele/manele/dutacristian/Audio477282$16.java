package material.manele.manele.dutacristian;

/**
 * Keeps the fetched page when the status is -3 or -1, and shows the track info for the item once
 * it arrives.
 */
final class Audio477282$16 implements TrackInfoFetcher.Callback {

	Audio477282$16(Audio477282 audio477282, AudioItem ai) {
		this.this$0 = audio477282;
		this.val$audioItem = ai;
	}

	final Audio477282 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void onStatus(String html, int httpStatus) {
		if (httpStatus == -3 || httpStatus == -1) {
			this$0.lastFetchedHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.showTrackInfo(val$audioItem, trackInfo);
	}
}
