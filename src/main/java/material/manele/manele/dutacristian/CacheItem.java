package material.manele.manele.dutacristian;

/**
 * One entry of an AudioCacheMap: the file a remote track is kept in, its status, whether the file
 * is stored, and the kept play position.
 */
public class CacheItem {
  public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

  public String fileName = "";
  public Status status = Status.NONE;
  /**
   * The stored flag: the file has been downloaded and is kept in the cache directory.
   */
  public boolean downloaded;
  public int progress;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
