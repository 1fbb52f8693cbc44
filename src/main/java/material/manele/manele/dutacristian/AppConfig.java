package material.manele.manele.dutacristian;

import android.content.Context;

/**
 * App-wide settings that the screens read.
 */
public final class AppConfig {

  private AppConfig() {
  }

  /**
   * The app's name. Every theme of this app shows the same name, so the index only picks among
   * one.
   */
  public static String getAppName(Context context, int themeIndex) {
    return context.getString(R.string.app_name);
  }

  /**
   * This app ships a single theme, index 0.
   */
  public static int getThemeIndex(Context context) {
    return 0;
  }
}
