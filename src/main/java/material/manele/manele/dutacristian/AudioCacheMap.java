package material.manele.manele.dutacristian;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the remote track's URI, in least recently used
 * order. At most maxSize entries are kept: beyond that the least recently used entry is dropped
 * and its stored file deleted, which is reported to deleteListener. Status changes are reported to
 * statusListener. Setters create the entry when the key is not tracked yet. All members may be
 * called from any thread; listeners are called outside the lock.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String from, String path, boolean success);
  }

  /**
   * Keeps no entries.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public AudioCacheContract.StatusListener statusListener;
  public DeleteListener deleteListener;
  private final int maxSize;
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
  }

  /**
   * The app's external files directory plus "audio_cache", or its internal files directory plus
   * "audio_cache" when there is no external one.
   */
  public String getDirectory() {
    final Application application = ActivityThread.currentApplication();
    if(application == null) {
      return "";
    }
    File dir = application.getExternalFilesDir(null);
    if(dir == null) {
      dir = application.getFilesDir();
    }
    return new File(dir, "audio_cache").getAbsolutePath();
  }

  /**
   * For a tracked key with a file name, the cache directory plus that name; any other key is taken
   * as a file name in the cache directory.
   */
  public String getPath(String key) {
    String fileName = key;
    synchronized(this) {
      final CacheItem item = items.get(key);
      if(item != null && item.fileName != null && item.fileName.length() > 0) {
        fileName = item.fileName;
      }
    }
    return new File(getDirectory(), fileName).getAbsolutePath();
  }

  /**
   * The last path segment of the URI, or the key itself when it has none.
   */
  public String getDisplayName(String key) {
    final String segment = (key != null) ? Uri.parse(key).getLastPathSegment() : null;
    return (segment != null) ? segment : key;
  }

  /**
   * The same URI always gets the same name: a digest of the URI, plus the extension of its last
   * path segment when it has a short one.
   */
  public String generateFileName(String key) {
    final StringBuilder name = new StringBuilder();
    try {
      final byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
      for(byte b : digest) {
        name.append(String.format("%02x", b & 0xff));
      }
    } catch(NoSuchAlgorithmException e) {
      name.append(String.format("%08x", key.hashCode()));
    }
    final String segment = Uri.parse(key).getLastPathSegment();
    if(segment != null) {
      final int dot = segment.lastIndexOf('.');
      if(dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
        name.append(segment.substring(dot));
      }
    }
    return name.toString();
  }

  public synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  public synchronized boolean isStored(String key) {
    final CacheItem item = items.get(key);
    return item != null && item.downloaded;
  }

  public synchronized CacheItem.Status getStatus(String key) {
    final CacheItem item = items.get(key);
    return (item != null) ? item.status : CacheItem.Status.NONE;
  }

  /**
   * A copy of the entry, or an empty item for a key that is not tracked.
   */
  public synchronized CacheItem getItem(String key) {
    final CacheItem item = items.get(key);
    return (item != null) ? copy(item) : CacheItem.empty();
  }

  public void setStatus(String key, CacheItem.Status status) {
    change(key, null, status);
  }

  public void setProgress(String key, int progress) {
    change(key, progress, null);
  }

  public void update(String key, int progress, CacheItem.Status status) {
    change(key, progress, status);
  }

  public void setFileName(String key, String fileName) {
    final List<Map.Entry<String, CacheItem>> dropped;
    synchronized(this) {
      obtain(key).fileName = fileName;
      dropped = trim();
    }
    deleteDropped(dropped);
  }

  public void setStored(String key, boolean stored) {
    final List<Map.Entry<String, CacheItem>> dropped;
    synchronized(this) {
      obtain(key).downloaded = stored;
      dropped = trim();
    }
    deleteDropped(dropped);
  }

  /**
   * Takes in the entries of another map. They count as used after this map's own entries, and on
   * the same key the other map's entry wins.
   */
  public void merge(AudioCacheMap other) {
    if(other == null || other == this) {
      return;
    }
    final List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
    synchronized(other) {
      for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));
      }
    }
    final List<Map.Entry<String, CacheItem>> dropped;
    synchronized(this) {
      for(Map.Entry<String, CacheItem> entry : entries) {
        items.remove(entry.getKey());
        items.put(entry.getKey(), entry.getValue());
      }
      dropped = trim();
    }
    deleteDropped(dropped);
  }

  /**
   * Replaces the entries with those of the JSON file in the app's files directory.
   */
  public void readFile(Context context, String fileName) throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try(InputStream in = context.openFileInput(fileName)) {
      final byte[] buffer = new byte[8192];
      int count;
      while((count = in.read(buffer)) != -1) {
        bytes.write(buffer, 0, count);
      }
    }
    final List<Map.Entry<String, CacheItem>> dropped;
    try {
      final JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
      final LinkedHashMap<String, CacheItem> read = new LinkedHashMap<>();
      for(int i = 0; i < array.length(); i++) {
        final JSONObject object = array.getJSONObject(i);
        final CacheItem item = new CacheItem();
        item.fileName = object.optString("fileName", "");
        item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.NONE.name()));
        item.downloaded = object.optBoolean("downloaded", false);
        item.progress = object.optInt("progress", 0);
        read.put(object.getString("key"), item);
      }
      synchronized(this) {
        items.clear();
        items.putAll(read);
        dropped = trim();
      }
    } catch(JSONException | IllegalArgumentException e) {
      throw new IOException("Not a cache file: " + fileName, e);
    }
    deleteDropped(dropped);
  }

  /**
   * Writes the entries, least recently used first, as JSON into the app's files directory, through
   * a temporary file renamed over the old one.
   */
  public void writeFile(Context context, String fileName) throws IOException {
    final JSONArray array = new JSONArray();
    try {
      synchronized(this) {
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
          final CacheItem item = entry.getValue();
          final JSONObject object = new JSONObject();
          object.put("key", entry.getKey());
          object.put("fileName", item.fileName);
          object.put("status", item.status.name());
          object.put("downloaded", item.downloaded);
          object.put("progress", item.progress);
          array.put(object);
        }
      }
      final String text = new JSONObject().put("items", array).toString();
      // A temporary file of its own, so two writers of the same file never mix their output.
      final File temp = File.createTempFile(fileName + ".", ".tmp", context.getFilesDir());
      try(FileOutputStream out = new FileOutputStream(temp)) {
        out.write(text.getBytes(StandardCharsets.UTF_8));
      }
      if(!temp.renameTo(context.getFileStreamPath(fileName))) {
        temp.delete();
        throw new IOException("Unable to write " + fileName);
      }
    } catch(JSONException e) {
      throw new IOException(e);
    }
  }

  private void change(String key, Integer progress, CacheItem.Status status) {
    boolean changed = false;
    final List<Map.Entry<String, CacheItem>> dropped;
    synchronized(this) {
      final CacheItem item = obtain(key);
      if(progress != null) {
        item.progress = progress;
      }
      if(status != null && item.status != status) {
        item.status = status;
        changed = true;
      }
      dropped = trim();
    }
    deleteDropped(dropped);
    final AudioCacheContract.StatusListener listener = statusListener;
    if(changed && listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  private CacheItem obtain(String key) {
    CacheItem item = items.get(key);
    if(item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /**
   * Removes the least recently used entries beyond maxSize and returns them.
   */
  private List<Map.Entry<String, CacheItem>> trim() {
    List<Map.Entry<String, CacheItem>> dropped = null;
    final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
    while(items.size() > maxSize && iterator.hasNext()) {
      final Map.Entry<String, CacheItem> entry = iterator.next();
      if(dropped == null) {
        dropped = new ArrayList<>();
      }
      dropped.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue()));
      iterator.remove();
    }
    return dropped;
  }

  /**
   * Deletes the stored files of dropped entries and reports each to deleteListener.
   */
  private void deleteDropped(List<Map.Entry<String, CacheItem>> dropped) {
    if(dropped == null) {
      return;
    }
    for(Map.Entry<String, CacheItem> entry : dropped) {
      final CacheItem item = entry.getValue();
      if(item.downloaded && item.fileName != null && item.fileName.length() > 0) {
        final File file = new File(getDirectory(), item.fileName);
        final boolean success = file.delete() || !file.exists();
        final DeleteListener listener = deleteListener;
        if(listener != null) {
          listener.onDeleted(entry.getKey(), file.getAbsolutePath(), success);
        }
      }
    }
  }

  private static CacheItem copy(CacheItem item) {
    final CacheItem result = new CacheItem();
    result.fileName = item.fileName;
    result.status = item.status;
    result.downloaded = item.downloaded;
    result.progress = item.progress;
    return result;
  }
}
