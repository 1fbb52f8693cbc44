package material.manele.manele.dutacristian;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on a web server; the retriever fetches what it needs over HTTP.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackTags> {
  private final TrackInfoListener listener;

  public RemoteTrackInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackTags doInBackground(String... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(params[0], new HashMap<String, String>());
      return TrackTags.read(retriever);
    } catch (RuntimeException e) {
      // Thrown for a URL that can't be fetched or a file that can't be read.
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  protected void onPostExecute(TrackTags tags) {
    listener.onTrackInfo(tags);
  }
}
