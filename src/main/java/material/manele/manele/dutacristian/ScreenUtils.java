package material.manele.manele.dutacristian;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that layouts adapt to.
 */
public final class ScreenUtils {

  private ScreenUtils() {
  }

  /**
   * True for large and extra-large screens, such as tablets.
   */
  public static boolean isLargeScreen(Context context) {
    int size = context.getResources().getConfiguration().screenLayout
      & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * The toolbar spans the window, so its width is the window's width in pixels.
   */
  public static int getToolbarWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
