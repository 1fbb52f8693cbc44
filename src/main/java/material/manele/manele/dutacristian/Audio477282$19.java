package material.manele.manele.dutacristian;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
final class Audio477282$19 implements Runnable {

	Audio477282$19(Audio477282 audio477282) {
		this.this$0 = audio477282;
	}

	final Audio477282 this$0;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
