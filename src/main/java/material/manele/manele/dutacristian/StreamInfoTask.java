package material.manele.manele.dutacristian;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's SHOUTcast status page, "7.html" at the root of the stream's server. Its
 * body holds "current,status,peak,max,unique,bitrate,title", and the title may itself hold commas.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {
  /**
   * onStatus is called on the task's thread, onTrackInfo on the main thread.
   */
  public interface Callback {
    /**
     * @param uri        the stream's URI
     * @param httpStatus the page's HTTP status, -1 for an I/O failure, -3 for a page that is not
     *                   a status page
     */
    void onStatus(String uri, int httpStatus);

    /**
     * @param trackInfo the stream's stats, or TrackMetadata.empty() when they could not be had
     */
    void onTrackInfo(TrackMetadata trackInfo);
  }

  private final Callback callback;

  public StreamInfoTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackMetadata doInBackground(String... params) {
    String uri = params[0];
    int httpStatus;
    TrackMetadata info = null;
    try {
      URL stream = new URL(uri);
      URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection) page.openConnection();
      try {
        // A SHOUTcast server sends the stream itself instead of the page to clients that are not
        // browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        httpStatus = connection.getResponseCode();
        if (httpStatus == HttpURLConnection.HTTP_OK) {
          info = parse(readAll(connection.getInputStream()));
          if (info == null) {
            httpStatus = -3;
          }
        }
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      httpStatus = -1;
    }
    callback.onStatus(uri, httpStatus);
    return info != null ? info : TrackMetadata.empty();
  }

  @Override
  protected void onPostExecute(TrackMetadata trackInfo) {
    callback.onTrackInfo(trackInfo);
  }

  private static String readAll(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }

  /**
   * Null when the page has no body of seven fields with six numbers first.
   */
  private static TrackMetadata parse(String html) {
    String lower = html.toLowerCase(Locale.US);
    int start = lower.indexOf("<body>");
    int end = lower.indexOf("</body>", start);
    if (start < 0 || end < 0) {
      return null;
    }
    String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    try {
      return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
