package material.manele.manele.dutacristian;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ads. The screen's
 * calls stay, and its ad slot stays empty.
 */
public final class AdManager {

  private AdManager() {
  }

  public static void loadContentAd(Activity activity, LinearLayout adLayout) {
  }

  public static void reset() {
  }
}
