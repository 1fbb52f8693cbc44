/*
 * Runs downloads on the IntentService worker thread, one queued intent after another, while CANCEL
 * intents are recorded on the calling thread in onStartCommand before they enter the queue.
 * cancelTimes is the state the two threads share, which is why it is a concurrent map. A download
 * passes a cancel check, an existing-file check, an HTTP status check and a MIME check, then
 * streams into a .part file that is renamed to TO_PATH.
 */
package material.manele.manele.dutacristian;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI per intent, one at a time, into TO_PATH. Every broadcast carries the extras of
 * the request it answers: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE). A CANCEL intent is handled in onStartCommand, so it reaches
 * the download that is running (at its next read) as well as those still queued.
 */
public class FileDownloader extends IntentService {
  private static final String ACTION_CANCEL = "material.manele.manele.janedoe.FileDownloader.action.CANCEL";
  private static final String EXTRA_FROM_URI = "material.manele.manele.janedoe.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "material.manele.manele.janedoe.extra.TO_PATH";
  /**
   * TIMESTAMP ties requests to cancels: a CANCEL without it counts as sent now, a request without
   * it counts as time 0, so any cancel of that URI covers it.
   */
  private static final String EXTRA_TIMESTAMP = "material.manele.manele.janedoe.extra.TIMESTAMP";
  /**
   * The least time between two PROGRESS broadcasts of one download.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 500;
  private LocalBroadcastManager broadcastManager;
  /**
   * The TIMESTAMP of the latest CANCEL per URI. A download requested at or before that time is
   * cancelled.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader() {
    // IntentService uses this name for its worker thread.
    super(FileDownloader.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      final String from = intent.getStringExtra(EXTRA_FROM_URI);
      if(from != null) {
        final long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        final Long previous = cancelTimes.get(from);
        // Keeping the later time means a stale CANCEL arriving late never narrows an earlier one:
        // with 900 stored and 700 arriving, 900 stays.
        cancelTimes.put(from, (previous != null) ? Math.max(previous, time) : time);
      }
    }
    // CANCEL is still passed on and queued, so it reaches onHandleIntent, which skips it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // CANCEL intents did their work in onStartCommand.
    if(intent != null && !ACTION_CANCEL.equals(intent.getAction())) {
      download(intent);
    }
  }

  private boolean isCancelled(String from, long timestamp) {
    final Long cancelTime = cancelTimes.get(from);
    // Inclusive: a cancel at 1000 covers requests stamped 1000 or 999 but not 1001, so a newer
    // request for the same URI still runs.
    return cancelTime != null && cancelTime >= timestamp;
  }

  private void download(Intent request) {
    final String from = request.getStringExtra(EXTRA_FROM_URI);
    final String to = request.getStringExtra(EXTRA_TO_PATH);
    final long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
    if(isCancelled(from, timestamp)) {
      broadcast(request, "CANCELLED");
      return;
    }
    final File target = new File(to);
    // Without OVERWRITE a file already at TO_PATH is kept and counts as the download.
    if(!request.getBooleanExtra("material.manele.manele.janedoe.extra.OVERWRITE", false) && target.exists()) {
      broadcast(request, "DOWNLOADED");
      return;
    }
    broadcast(request, "DOWNLOADING");
    // Bytes go to a sibling .part file, so TO_PATH only receives a finished file through the
    // rename below.
    final File temp = new File(to + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(from).openConnection();
      final String accept = request.getStringExtra("material.manele.manele.janedoe.extra.ACCEPT_HEADER");
      if(accept != null && accept.length() > 0) {
        connection.setRequestProperty("Accept", accept);
      }
      final int code = connection.getResponseCode();
      // Only 2xx statuses succeed; the message carries code and reason, e.g. "404 Not Found".
      if(code < 200 || code >= 300) {
        broadcastError(request, getString(R.string.download_failed, from, code + " " + connection.getResponseMessage()));
        return;
      }
      final String contentType = connection.getContentType();
      if(contentType != null) {
        // Parameters are dropped and case folded: "Audio/MPEG; charset=x" is matched as
        // "audio/mpeg".
        final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        final ArrayList<String> unacceptable = request.getStringArrayListExtra("material.manele.manele.janedoe.extra.UNACCEPTABLE_MIME_TYPES");
        if(unacceptable != null && unacceptable.contains(mimeType)) {
          broadcastError(request, getString(R.string.download_unacceptable_type, from, mimeType));
          return;
        }
      }
      // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
      final long total = connection.getContentLengthLong();
      final File dir = target.getParentFile();
      if(dir != null) {
        dir.mkdirs();
      }
      long progress = 0;
      long lastProgressTime = 0;
      try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
        final byte[] buffer = new byte[8192];
        int count;
        while((count = in.read(buffer)) != -1) {
          // Checked after each read, so a cancel stops the copy within one 8192-byte buffer, or as
          // soon as a blocked read returns.
          if(isCancelled(from, timestamp)) {
            break;
          }
          out.write(buffer, 0, count);
          progress += count;
          final long now = SystemClock.elapsedRealtime();
          // With lastProgressTime at 0 the first chunk is reported at once; after that at most one
          // PROGRESS per 500 ms.
          if(now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
            lastProgressTime = now;
            broadcastProgress(request, progress, total);
          }
        }
      }
      // A cancel that broke the loop leaves a partial .part, deleted rather than renamed.
      if(isCancelled(from, timestamp)) {
        temp.delete();
        broadcast(request, "CANCELLED");
      } else if(temp.renameTo(target)) {
        // A closing PROGRESS with the full count, since the throttle may have skipped the last
        // chunks.
        broadcastProgress(request, progress, total);
        broadcast(request, "DOWNLOADED");
      } else {
        temp.delete();
        broadcastError(request, getString(R.string.download_failed, from, to));
      }
    } catch(IOException e) {
      // Any I/O failure removes the .part; a cancel recorded meanwhile turns the error into
      // CANCELLED.
      temp.delete();
      if(isCancelled(from, timestamp)) {
        broadcast(request, "CANCELLED");
      } else {
        broadcastError(request, getString(R.string.download_failed, from, e.toString()));
      }
    } finally {
      if(connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * A broadcast of this downloader carrying all extras of the request.
   */
  private Intent createBroadcast(Intent request, String name) {
    final Intent intent = new Intent("material.manele.manele.janedoe.FileDownloader.broadcast." + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    final Bundle extras = request.getExtras();
    if(extras != null) {
      // Copying every request extra lets receivers match the broadcast to its request by FROM_URI,
      // TO_PATH and TIMESTAMP.
      intent.putExtras(extras);
    }
    return intent;
  }

  private void broadcast(Intent request, String name) {
    broadcastManager.sendBroadcast(createBroadcast(request, name));
  }

  private void broadcastProgress(Intent request, long progress, long total) {
    final Intent intent = createBroadcast(request, "PROGRESS");
    intent.putExtra("material.manele.manele.janedoe.extra.PROGRESS_BYTES", progress);
    intent.putExtra("material.manele.manele.janedoe.extra.TOTAL_BYTES", total);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(Intent request, String message) {
    final Intent intent = createBroadcast(request, "ERROR");
    intent.putExtra("material.manele.manele.janedoe.extra.ERROR_MESSAGE", message);
    broadcastManager.sendBroadcast(intent);
  }
}
