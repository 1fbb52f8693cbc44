package material.manele.manele.dutacristian;

/**
 * Gets the tags an AssetTrackInfoTask or RemoteTrackInfoTask read, on the main thread.
 */
public interface TrackInfoListener {
  /**
   * @param tags the file's tags, or null when it has none or could not be read
   */
  void onTrackInfo(TrackTags tags);
}
