package material.manele.manele.dutacristian;

/**
 * The audio cache as the screen sees it.
 */
public interface AudioCacheContract {
  interface StatusListener {
    void onStatusChanged(String from, CacheItem.Status status);
  }
}
