/*
 * Static checks that need no Context, taking the application from ActivityThread; each answer is
 * false when the application, its ConnectivityManager or an active network is missing.
 */
package material.manele.manele.dutacristian;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the state of the active network through the application's ConnectivityManager.
 */
public class ConnectivityChecker {
  private static ConnectivityManager getManager() {
    final Application application = ActivityThread.currentApplication();
    return (application != null) ? (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
  }

  private static NetworkInfo getActiveNetworkInfo() {
    final ConnectivityManager manager = getManager();
    return (manager != null) ? manager.getActiveNetworkInfo() : null;
  }

  public static boolean isAvailable() {
    final NetworkInfo info = getActiveNetworkInfo();
    return info != null && info.isAvailable();
  }

  public static boolean isConnected() {
    final NetworkInfo info = getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * Downloads start by themselves only on a connected network that is not metered.
   */
  public static boolean isAutoDownloadEnabled() {
    final ConnectivityManager manager = getManager();
    // Requires a connected and unmetered network; isConnected looks the manager up again instead
    // of reusing this one, so both reads see the active network separately.
    return manager != null && isConnected() && !manager.isActiveNetworkMetered();
  }
}
