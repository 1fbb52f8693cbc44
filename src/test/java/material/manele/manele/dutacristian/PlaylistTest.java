/*
 * Tests the playlist manager service and the Playlist model. The first open expands the sample's
 * .m3u and saves the list as JSON, and later opens read that file unless its timestamp is old. The
 * manager reports each outcome as a local broadcast. listen records those broadcasts as "NAME
 * STATUS" strings in arrival order, and closeScreen unregisters every receiver because the
 * broadcast manager outlives a test. Other tests build Playlists directly from resources, or
 * through an expander pointed at a local HTTP server, to check next and previous under each repeat
 * and shuffle mode and remote .m3u fetching, failure and cancellation.
 */
package material.manele.manele.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static material.manele.manele.dutacristian.Audioplayer_1627847061_55d630e660_PlaylistManager.setCurrentPlaylist;
import static material.manele.manele.dutacristian.Playlist.AdvanceMode.AUTOMATIC;
import static material.manele.manele.dutacristian.Playlist.AdvanceMode.MANUAL;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * The six titles once the sample's .m3u row has been replaced by the two tracks it lists, Dusk
   * and Dawn.
   */
  private static final List<String> EXPANDED =
    Arrays.asList("Morning", "Noon", "Dusk", "Dawn", "Evening", "Night radio");
  /**
   * Broadcast names are PREFIX plus "broadcast." plus a name, and manager actions are PREFIX plus
   * "action." plus a name.
   */
  private static final String PREFIX = Audioplayer_1627847061_55d630e660_PlaylistManager.getPrefix();
  private static final String STATUS = "material.manele.manele.dutacristian.PlaylistManager.extra.STATUS";
  private static final String FILENAME = "material.manele.manele.dutacristian.PlaylistManager.extra.FILENAME";

  private final AndroidHost host = new AndroidHost();
  /**
   * The file the manager saves to and reads from. editFile and the error test rewrite it directly.
   */
  private final File file = new File(host.app.getFilesDir(), "Audio477282_playlist.json");
  private final List<BroadcastReceiver> receivers = new ArrayList<>();

  /**
   * The broadcast manager outlives the test: an open screen or receiver would hear the next test.
   */
  @After
  public void closeScreen() {
    for (BroadcastReceiver receiver : receivers) {
      LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }
    if (host.controller != null && !host.controller.get().isDestroyed()) {
      host.close();
    }
  }

  @Test
  public void firstOpenExpandsTheM3uAndSavesTheList() throws Exception {
    List<String> heard = listen();
    long before = System.currentTimeMillis();
    Audio477282 screen = host.launch(null);

    // No saved file exists yet, so loading reports NOT_FOUND before the list is expanded and then
    // saved.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    assertEquals(EXPANDED, rows(screen));
    JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    // The saved header's timestamp must be no earlier than the moment taken just before launch.
    assertTrue(saved.getJSONObject("header").getLong("timestamp") >= before);
    assertEquals(6, saved.getJSONObject("playlist").getJSONArray("items").length());
  }

  @Test
  public void nextOpenReadsAFreshFileAndExpandsAStaleOne() throws Exception {
    host.launch(null);
    host.close();
    // The title changed in the file shows that the rows come from it.
    editFile("Saved morning", System.currentTimeMillis());
    List<String> heard = listen();
    assertEquals("Saved morning", rows(host.launch(null)).get(0));
    assertEquals("PLAYLIST_LOADED", heard.get(0));
    host.close();

    // 2 × 86 400 000 ms is two days. With that timestamp the file is reported STALE, the list is
    // expanded again, and the original titles return.
    editFile("Saved morning", System.currentTimeMillis() - 2 * 86_400_000L);
    heard.clear();
    assertEquals(EXPANDED, rows(host.launch(null)));
    assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(0));
  }

  @Test
  public void refreshShowsProgressUntilExpanded() {
    Audio477282 screen = host.launch(null);
    Toolbar toolbar = screen.findViewById(R.id.toolbar);
    MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
    assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    List<String> heard = listen();

    toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
    // The refresh item's action view expands as soon as refresh is pressed. It collapses only once
    // the expansion has finished and PLAYLIST_EXPANDED has been heard.
    assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
    host.settle();
    assertEquals("PLAYLIST_EXPANDED", heard.get(0));
    assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    assertEquals(EXPANDED, rows(screen));
  }

  @Test
  public void managerReportsErrorsAndCancels() throws Exception {
    List<String> heard = listen();
    // A LOAD without a filename gives ERROR with status ERROR_LOADING.
    start(intent("LOAD"));
    // With no current playlist, the SAVE that follows has nothing to save and reports
    // ERROR_SAVING.
    setCurrentPlaylist(null);
    start(intent("SAVE").putExtra(FILENAME, file.getName()));
    // A truncated JSON file makes LOAD report PLAYLIST_NOT_LOADED with status ERROR_LOADING rather
    // than an ERROR broadcast.
    Files.write(file.toPath(), "{\"header\":".getBytes(StandardCharsets.UTF_8));
    start(intent("LOAD").putExtra(FILENAME, file.getName()));
    assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING", "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);

    // CANCEL arrives while a LOAD and an EXPAND wait behind a busy worker.
    heard.clear();
    // Gives the manager a playlist again before the queued requests.
    setCurrentPlaylist(sample(host.app));
    Audioplayer_1627847061_55d630e660_PlaylistManager manager =
      host.service(Audioplayer_1627847061_55d630e660_PlaylistManager.class);
    // The worker looper is a private field of IntentService, so it is read through reflection.
    java.lang.reflect.Field field = IntentService.class.getDeclaredField("mServiceLooper");
    field.setAccessible(true);
    Looper worker = (Looper) field.get(manager);
    CountDownLatch busy = new CountDownLatch(1);
    // This is posted first, so the worker stays blocked until busy is counted down. The LOAD and
    // the EXPAND delivered next both wait behind it.
    new Handler(worker).post(() -> await(busy));
    manager.onStartCommand(intent("LOAD").putExtra(FILENAME, file.getName()), 0, 1);
    manager.onStartCommand(intent("EXPAND"), 0, 2);
    // Each request gets its own start id. The expected result is that both queued requests are
    // reported as cancelled, with no PLAYLIST broadcast.
    manager.onStartCommand(intent("CANCEL"), 0, 3);
    busy.countDown();
    shadowOf(worker).idle();
    host.settle();
    assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
  }

  @Test
  public void listWithoutPlaylistFileIsBuiltFromTheArrays() {
    // The sample's arrays without their .m3u entry.
    Resources res = host.app.getResources();
    // Every string array loses its entry at index 2, the .m3u row. Files, titles, descriptions and
    // types therefore stay aligned by index.
    Resources changed = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
      @Override
      public String[] getStringArray(int id) {
        List<String> entries = new ArrayList<>(Arrays.asList(super.getStringArray(id)));
        entries.remove(2);
        return entries.toArray(new String[0]);
      }
    };
    Context noM3u = new ContextWrapper(host.app) {
      @Override
      public Resources getResources() {
        return changed;
      }
    };
    assertFalse(Playlist.isExpandable(noM3u, R.array.Audio477282_track_types, R.array.Audio477282_track_files));
    Playlist playlist = sample(noM3u);
    // Without the .m3u the list has four rows, and Evening moves up to index 2.
    assertEquals(4, playlist.size());
    assertEquals("Evening", playlist.getItem(2).title);
  }

  @Test
  public void nextAndPreviousFollowTheModes() {
    // The unexpanded sample has five rows with the .m3u at index 2, so index 4 is the last row.
    Playlist playlist = sample(host.app);
    playlist.repeatMode = Playlist.RepeatMode.OFF;
    playlist.setCurrentIndex(4);
    // With repeat off, automatic advance from the last row returns -1, while a manual Next wraps
    // to 0. That manual call also makes 0 the current row.
    assertEquals(-1, playlist.next(AUTOMATIC));
    assertEquals(0, playlist.next(MANUAL));
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // One-track repeat makes automatic advance return the current row, 0, while a manual Next
    // still moves on to 1.
    assertEquals(0, playlist.next(AUTOMATIC));
    assertEquals(1, playlist.next(MANUAL));
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.setCurrentIndex(4);
    assertEquals(0, playlist.next(AUTOMATIC));
    // Repeat-all wraps forward from 4 to 0, and previous wraps from 0 back to 4.
    assertEquals(4, playlist.previous());

    // Shuffled, the current track leads and every other one follows once.
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.setCurrentIndex(2);
    playlist.shuffle();
    Set<Integer> played = new HashSet<>();
    for (int i = 0; i < 4; i++) {
      played.add(playlist.next(MANUAL));
    }
    assertEquals(new HashSet<>(Arrays.asList(0, 1, 3, 4)), played);
    // After the four other rows, in whatever shuffled order, the fifth manual Next returns to the
    // row that was current when shuffle ran.
    assertEquals(2, playlist.next(MANUAL));
  }

  @Test
  public void remoteM3uIsFetchedAndCanFailOrBeCancelled() throws Exception {
    CountDownLatch asked = new CountDownLatch(1);
    CountDownLatch answer = new CountDownLatch(1);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Each path gets the same body. The missing path is answered with 404, and the slow path first
    // signals that it was asked, then holds its answer until the latch opens.
    server.createContext("/lists/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.endsWith("slow.m3u")) {
        asked.countDown();
        await(answer);
      }
      // The title of the relative entry comes from its EXTINF line. The entry is resolved against
      // the .m3u's own base, the blank line is skipped, and the absolute entry is kept as it is.
      byte[] body = "#EXTM3U\n#EXTINF:5,Far\nfar.mp3\n\nhttp://example.org/x.mp3\n".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(path.endsWith("missing.m3u") ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
    try {
      Playlist playlist = expand(expander(), base + "good.m3u").build();
      assertEquals(Arrays.asList("morning.wav", base + "far.mp3", "http://example.org/x.mp3"),
        Arrays.asList(playlist.getUri(0), playlist.getUri(1), playlist.getUri(2)));
      assertEquals("Far", playlist.getItem(1).title);
      // Entries taken from the .m3u get the description of the row that named it.
      assertEquals("On the web", playlist.getItem(2).description);

      // A 404 for the .m3u makes build return null.
      assertNull(expand(expander(), base + "missing.m3u").build());

      Playlist.PlaylistExpander slow = expander();
      Thread thread = new Thread(() -> expand(slow, base + "slow.m3u"));
      thread.start();
      // cancel is called only once the request has reached the server. The thread must then end
      // within 5 s even though the server never answers it.
      asked.await();
      slow.cancel();
      thread.join(5000);
      assertFalse(thread.isAlive());
      assertTrue(slow.isCancelled());
    } finally {
      // Releases any handler still blocked before the server stops.
      answer.countDown();
      server.stop(0);
    }
  }

  private static Playlist.PlaylistExpander expander() {
    return new Playlist.PlaylistExpander("Audio477282/playlist_0", "Sample");
  }

  /**
   * The four arrays are parallel by index: one asset row and one PLAYLIST row holding the given
   * .m3u address.
   */
  private static Playlist.PlaylistExpander expand(Playlist.PlaylistExpander expander, String m3u) {
    return expander.expand(
      new String[] {"morning.wav", m3u}, new String[] {"Morning", "Web"},
      new String[] {"A tone", "On the web"}, new String[] {"AUDIO", "PLAYLIST"});
  }

  private static Playlist sample(Context context) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    // This is the same path that PlaybackTest passes as the service's PLAYLIST_ID extra.
    expander.path = "Audio477282/playlist_0";
    return expander.loadFromResources(context, R.array.Audio477282_track_files, R.array.Audio477282_track_titles,
      R.array.Audio477282_track_descriptions, R.array.Audio477282_track_types).build();
  }

  private List<String> rows(Audio477282 screen) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < adapter.getItemCount(); i++) {
      // Each position is bound into a freshly created holder, so every row is read without a
      // layout pass, including rows that would be off screen.
      RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
      adapter.bindViewHolder(row, i);
      titles.add(((TextView) row.itemView.findViewById(android.R.id.text1)).getText().toString());
    }
    return titles;
  }

  /**
   * Changes only the header timestamp and row 0's title, leaving the rest of the saved file as the
   * manager wrote it.
   */
  private void editFile(String firstTitle, long timestamp) throws Exception {
    JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    saved.getJSONObject("header").put("timestamp", timestamp);
    saved.getJSONObject("playlist").getJSONArray("items").getJSONObject(0).put("title", firstTitle);
    Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The manager's broadcasts as "NAME STATUS", in the order they arrive.
   */
  private List<String> listen() {
    List<String> heard = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + name);
    }
    // An intent matches a filter only if the filter lists each of the intent's categories, so the
    // default category is added.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra(STATUS);
        // The status is appended only when the broadcast carries one, as in "PLAYLIST_NOT_LOADED
        // STALE".
        heard.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : ""));
      }
    };
    receivers.add(receiver);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    return heard;
  }

  private Intent intent(String action) {
    return new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1627847061_55d630e660_PlaylistManager.class);
  }

  private void start(Intent intent) {
    host.app.startService(intent);
    // Settling lets the manager finish and broadcast before the caller asserts.
    host.settle();
  }

  /**
   * It is used inside lambdas that cannot throw InterruptedException, so it restores the interrupt
   * flag instead.
   */
  private static void await(CountDownLatch latch) {
    try {
      latch.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
