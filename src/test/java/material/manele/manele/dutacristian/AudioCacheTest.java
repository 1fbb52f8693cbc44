/*
 * Drives the screen's cache actions through an AndroidHost, with the remote playlist track served
 * by a local HttpServer. setUp starts the server on a free port with three paths: a 40,000-byte
 * audio body, an HTML page under an .mp3 name, and a path that cancels the download partway
 * through. Tests that open the screen call start(), and serveRemoteTrack then points the remote
 * item at the server. A receiver on the local broadcast manager collects DOWNLOADED and ERROR
 * broadcasts into downloaded and errors, and the tests compare those lists.
 */
package material.manele.manele.dutacristian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screen's cache actions (context menu groups 11 to 19) through the real cache services, with
 * the remote track served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * The cache actions, broadcasts and extras used below are all named with this prefix.
   */
  private static final String PREFIX = "material.manele.manele.janedoe.";
  private final Application app = RuntimeEnvironment.getApplication();
  private final byte[] body = new byte[40_000];
  private final List<String> downloaded = new ArrayList<>();
  private final List<String> errors = new ArrayList<>();
  private HttpServer server;
  private AndroidHost host;
  private Audio477282 screen;
  private int remote;

  @Before
  public void setUp() throws Exception {
    // Filling with (byte) i makes the content repeat every 256 bytes (byte 300 holds 44), so a
    // truncated or shifted copy fails assertArrayEquals.
    for (int i = 0; i < body.length; i++) {
      body[i] = (byte) i;
    }
    // Port 0 lets the system pick a free port, which serveRemoteTrack reads back from getAddress;
    // backlog 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", body));
    // The page sits under an .mp3 path, so only its Content-Type sets it apart; the expected error
    // quotes that type as text/html.
    server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
    server.createContext("/slow.mp3", this::cancelWhileServing);
    server.start();
  }

  @After
  public void tearDown() {
    // A delay of 0 closes the server at once without waiting for open exchanges.
    server.stop(0);
  }

  private static void respond(HttpExchange exchange, String type, byte[] data) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    // The declared length matches the data, so the client receives a complete fixed-length
    // response.
    exchange.sendResponseHeaders(200, data.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(data);
    }
  }

  /**
   * Sends part of the track, then the user chooses Cancel while the download runs; Android hands
   * the CANCEL to the downloader's onStartCommand on the main thread meanwhile.
   */
  private void cancelWhileServing(HttpExchange exchange) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
    // The full length is declared but only 1000 bytes go out before the cancel, which leaves the
    // download blocked mid-transfer.
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body, 0, 1000);
    out.flush();
    // Group 13 is the cancel action, chosen here on the server thread while the download is still
    // reading.
    screen.onContextItemSelected(menuItem(13, remote));
    // Taking the queued start off Robolectric's list keeps settle from delivering it a second
    // time, and handing it straight to the downloader reaches it while its work is still running.
    Intent cancel = shadowOf(app).getNextStartedService();
    host.service(FileDownloader.class).onStartCommand(cancel, 0, 1000);
    // Once the downloader has hung up, writing the rest fails, and the catch ignores it.
    try {
      out.write(body, 1000, body.length - 1000);
      out.close();
    } catch (IOException e) {
      // the downloader hung up
    }
  }

  private void start() {
    host = new AndroidHost();
    screen = host.launch(null);
    // The index is looked up by the track's original uri before serveRemoteTrack changes it. Since
    // only the item's uri is replaced later, the index stays valid.
    remote = Audioplayer_1627847061_55d630e660_PlaylistManager.getCurrentPlaylist()
      .indexOfUri("https://example.com/audio/evening.mp3");
    IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
    filter.addAction(PREFIX + "AudioCache.broadcast.ERROR");
    // A filter matches an intent only if it lists every category the intent carries, so adding the
    // default category lets broadcasts that carry it through as well.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Errors are stored as "file: message" and downloads by source uri, so a whole list can be
        // compared in one assertion.
        if (intent.getAction().endsWith("ERROR")) {
          errors.add(intent.getStringExtra(PREFIX + "extra.FILE") + ": " +
            intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        } else {
          downloaded.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        }
      }
    }, filter);
  }

  /**
   * Points the remote track of the playlist the screen shows at the local server.
   */
  private String serveRemoteTrack(String path) {
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
    // The item is changed in place in the manager's current playlist, so later menu actions on the
    // same index use the new uri.
    Audioplayer_1627847061_55d630e660_PlaylistManager.getCurrentPlaylist().getItem(remote).uri = uri;
    return uri;
  }

  private static RoboMenuItem menuItem(int group, int track) {
    // The item id carries the track index and the group id carries the action, which is how these
    // tests encode a menu choice.
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    return item;
  }

  private void choose(int group, int track) {
    // The screen must claim the item. settle then runs the started services and background
    // downloads before the test reads any result.
    assertTrue(screen.onContextItemSelected(menuItem(group, track)));
    host.settle();
  }

  private AudioCacheService cache() {
    return host.service(AudioCacheService.class);
  }

  @Test
  public void downloadStoresTrackAndRefusesHtml() throws IOException {
    start();
    String uri = serveRemoteTrack("/track.mp3");
    // Group 12 downloads without playing.
    choose(12, remote);

    CacheItem item = cache().getItem(uri);
    assertTrue(item.downloaded);
    assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    File file = new File(cache().getFilePath(uri));
    assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
    assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    // Exactly one DOWNLOADED broadcast arrives, and it carries the source uri.
    assertEquals(Collections.singletonList(uri), downloaded);

    String page = serveRemoteTrack("/page.mp3");
    choose(12, remote);
    assertEquals(CacheItem.Status.ERROR, cache().getItem(page).status);
    assertEquals(Collections.singletonList(page + ": " + page + " is not an audio file (text/html)"),
      errors);
    assertFalse(cache().isStored(page));
    assertFalse(new File(cache().getFilePath(page)).exists());
    // The refused page adds no DOWNLOADED broadcast, so the count stays at the first download's
    // one.
    assertEquals(1, downloaded.size());
  }

  @Test
  public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
    start();
    String uri = serveRemoteTrack("/track.mp3");
    // Group 11 downloads and then plays.
    choose(11, remote);

    assertTrue(cache().isStored(uri));
    AudioService audio = host.service(AudioService.class);
    // Playback starts only after the download and a prepare, so the test polls with waitFor rather
    // than checking once.
    host.waitFor(audio::isPlaying);
    assertEquals(uri, audio.getCurrentItem().uri);
    // Not streaming means the player took the local file.
    assertFalse(audio.isStreaming());

    // With the server gone, the downloaded track still plays, from the cached file.
    ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("unreachable"));
    // Stop (17) comes first, so that play (14) starts the track afresh.
    choose(17, remote);
    choose(14, remote);
    host.waitFor(audio::isPlaying);
    assertFalse(audio.isStreaming());

    // Download and play again: the stored track plays, and no download holds the foreground.
    choose(17, remote);
    choose(11, remote);
    host.waitFor(audio::isPlaying);
    assertTrue(shadowOf(cache()).isForegroundStopped());
  }

  @Test
  public void aDownloadStartedBeforeTheScreenBindsIsKept() {
    host = new AndroidHost();
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
    download.putExtra(PREFIX + "extra.FROM_URI", uri);
    // The download reaches the service by a plain start, before any screen exists.
    app.startService(download);
    host.settle();
    assertTrue(cache().isStored(uri));

    screen = host.launch(null);
    // The screen's later bind must keep the entry stored by that earlier start.
    assertTrue(cache().isStored(uri));
  }

  @Test
  public void cancelWhileDownloadingGivesCancelled() {
    start();
    String uri = serveRemoteTrack("/slow.mp3");
    choose(12, remote);

    // A cancel mid-transfer ends as CANCELLED, not ERROR, and leaves neither the file nor its
    // .part file behind.
    assertEquals(CacheItem.Status.CANCELLED, cache().getItem(uri).status);
    assertFalse(cache().isStored(uri));
    File file = new File(cache().getFilePath(uri));
    assertFalse(file.exists());
    assertFalse(new File(file.getPath() + ".part").exists());
    assertTrue(downloaded.isEmpty());
  }

  @Test
  public void deleteRemovesTheFileAndRewindSeeksToStart() {
    start();
    String uri = serveRemoteTrack("/track.mp3");
    choose(12, remote);
    File file = new File(cache().getFilePath(uri));
    assertTrue(file.exists());

    // Group 19 deletes the file. The removal is checked with waitFor because it may finish after
    // settle returns.
    choose(19, remote);
    host.waitFor(() -> !cache().isStored(uri));
    assertFalse(file.exists());

    choose(14, remote);
    AudioService audio = host.service(AudioService.class);
    host.waitFor(audio::isPlaying);
    // Running the looper clock 5000 ms lets playback move forward, while setItemProgress records
    // that same position on the cache entry.
    host.advance(5_000);
    cache().setItemProgress(uri, 5_000);
    assertTrue(audio.getPosition() > 0);
    // Group 18 rewinds, which has to reset both the player position (now under 1000 ms) and the
    // stored progress to 0.
    choose(18, remote);
    assertTrue(audio.getPosition() < 1_000);
    assertEquals(0, cache().getItem(uri).progress);
  }

  @Test
  public void cacheSurvivesRestartWithOldScreenFileMergedIn() throws IOException {
    String oldKey = "http://old.example/a.mp3";
    AudioCacheMap old = new AudioCacheMap(10, null);
    old.setStored(oldKey, true);
    old.writeFile(app, "Audio477282_cache.dat");

    start();
    // The old screen's file disappearing shows that its entries were merged into the service's
    // map.
    host.waitFor(() -> !app.getFileStreamPath("Audio477282_cache.dat").exists());
    assertTrue(cache().isStored(oldKey));
    // The new file is written only by SAVE_CACHE, so it must not exist before that start.
    assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
    app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
    host.settle();
    assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

    // The process ends, taking the service and its maps with it; a new one reads the saved file.
    host.close();
    // Closing the screen leaves the cache service alive, so its onDestroy is called here to end it
    // as the process would.
    cache().onDestroy();
    host.settle();
    AudioCacheService.registerCache("audio_cache.dat", null);
    start();
    assertTrue(cache().isStored(oldKey));
  }

  @Test
  public void playPauseAndStopActOnlyOnTheCurrentTrack() {
    start();
    AudioService audio = host.service(AudioService.class);
    // Group 14 starts track 0 playing.
    choose(14, 0);
    host.waitFor(audio::isPlaying);

    // Pause (16) and later stop (17) on track 1 must leave track 0 playing, because they only act
    // on the current track.
    choose(16, 1);
    assertTrue(audio.isPlaying());
    choose(16, 0);
    assertTrue(audio.isPaused());
    // Group 15 resumes the paused track.
    choose(15, 0);
    host.waitFor(audio::isPlaying);
    choose(17, 1);
    assertTrue(audio.isPlaying());
    choose(17, 0);
    assertTrue(audio.isStopped());
  }
}
