/*
 * Turns a millisecond count into m:ss, or h:mm:ss once it reaches an hour, using only integer
 * division and Locale.US.
 */
package material.manele.manele.dutacristian;

import java.util.Locale;

/**
 * Formats a playback time for the controls: 0 gives "0:00", 187000 ms "3:07" and 3723000 ms
 * "1:02:03".
 */
public final class TimeFormatter {

  private TimeFormatter() {
  }

  public static String format(int milliseconds) {
    // Negative input counts as zero and anything under a full second is dropped, so 999 ms shows
    // 0:00.
    int totalSeconds = Math.max(milliseconds, 0) / 1000;
    int hours = totalSeconds / 3600;
    int minutes = (totalSeconds / 60) % 60;
    int seconds = totalSeconds % 60;

    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds);
  }
}
