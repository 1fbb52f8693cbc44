package material.manele.manele.dutacristian;

/**
 * A live stream's stats from its SHOUTcast status page. The screen compares against empty() by
 * identity, so a fetch that failed reports that one shared instance.
 */
public class TrackMetadata {
  private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

  public int status;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  private final String streamTitle;

  TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String streamTitle) {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.streamTitle = streamTitle != null ? streamTitle : "";
  }

  public static TrackMetadata empty() {
    return EMPTY;
  }

  /**
   * Never null; empty when the page named no title.
   */
  public String getStreamTitle() {
    return streamTitle;
  }
}
