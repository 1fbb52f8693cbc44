package material.manele.manele.dutacristian;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track info dialog shows. A missing tag is null.
 */
public class TrackTags {
  public String artist;
  public String album;
  public String year;

  /**
   * Reads the tags from a retriever whose data source is set. Null when the file has none of them.
   */
  static TrackTags read(MediaMetadataRetriever retriever) {
    TrackTags tags = new TrackTags();
    tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

    if (isEmpty(tags.artist) && isEmpty(tags.album) && isEmpty(tags.year)) {
      return null;
    }
    return tags;
  }

  private static boolean isEmpty(String text) {
    return text == null || text.length() == 0;
  }
}
