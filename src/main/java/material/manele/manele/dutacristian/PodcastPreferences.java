/*
 * Reads the player type stored under "player_type" in the app's default preferences file and falls
 * back to STREAM when nothing is stored.
 */
package material.manele.manele.dutacristian;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
  private static final String KEY_PLAYER_TYPE = "player_type";

  private PodcastPreferences() {
  }

  public static PlayerType getPlayerType(Context context) {
    SharedPreferences settings = context.getSharedPreferences(
      context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    // A stored string that names no PlayerType constant makes valueOf throw
    // IllegalArgumentException.
    return PlayerType.valueOf(settings.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
  }
}
