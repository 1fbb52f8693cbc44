package material.manele.manele.dutacristian;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets. The descriptor is closed when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {
  private final TrackInfoListener listener;

  public AssetTrackInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackTags doInBackground(AssetFileDescriptor... params) {
    AssetFileDescriptor afd = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return TrackTags.read(retriever);
    } catch (RuntimeException e) {
      // The retriever throws when it can't make sense of the file.
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException ignored) {
      }
      try {
        afd.close();
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  protected void onPostExecute(TrackTags tags) {
    listener.onTrackInfo(tags);
  }
}
