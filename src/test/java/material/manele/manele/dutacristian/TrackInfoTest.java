/*
 * Tests the track info dialog opened from a row's context menu. openTrackInfo sends a menu item
 * whose id is the row index and whose group is 6; a fetch then runs on screen.trackInfoTask behind
 * a waiting dialog, and an AlertDialog follows in which empty sections are hidden. For the live
 * stream the fetch reads a status page from a local server. Volatile fields set the page body, the
 * status code and whether the server blocks, and hits counts requests, so tests can tell when a
 * failed page is fetched again. For files, the tags come from Robolectric's retriever, keyed for
 * assets by the file's start offset.
 */
package material.manele.manele.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track info dialog, opened from the screen's context menu. A local server serves the stream's
 * SHOUTcast status page; Robolectric's MediaMetadataRetriever holds the files' tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private final AndroidHost host = new AndroidHost();
  private final AtomicInteger hits = new AtomicInteger();
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * As the first stream test shows, this body yields 12 listeners (9 unique), a peak of 30, a
   * maximum of 100, 128 kbps and the title "Band, Song".
   */
  private volatile String page = "<html><body>12,1,30,100,9,128,Band, Song</body></html>";
  /**
   * When set, the handler waits on release before answering, which keeps a fetch in progress.
   */
  private volatile boolean block;
  private volatile int code = 200;
  private HttpServer server;
  private Audio477282 screen;
  private Playlist playlist;

  @Before
  public void setUp() throws Exception {
    serve(0);
    screen = host.launch(null);
    playlist = Audioplayer_1627847061_55d630e660_PlaylistManager.getCurrentPlaylist();
  }

  private void serve(int port) throws Exception {
    // Port 0 takes any free port. Passing the old port rebinds the same address after a stop.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/7.html", exchange -> {
      hits.incrementAndGet();
      try {
        if (block) {
          release.await();
        }
      } catch (InterruptedException ignored) {
      }
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(code, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void tearDown() {
    // Releases any blocked handler first, so stopping the server does not wait on it.
    release.countDown();
    server.stop(0);
  }

  private String local(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private int index(String uri) {
    return playlist.indexOfUri(uri);
  }

  private void openTrackInfo(int track) {
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(6);
    screen.onContextItemSelected(item);
  }

  private AlertDialog infoDialog() {
    // The waiting dialog is shown first, so the wait lasts until the latest dialog is a showing
    // AlertDialog.
    host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog &&
      ShadowDialog.getLatestDialog().isShowing());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** The section's text, or null when the section is hidden. */
  private static String shown(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    // An empty section is hidden, so null stands for a hidden section and any other value is the
    // shown text.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  private void tagAsset(String file, int key, String value) throws Exception {
    try (AssetFileDescriptor afd = screen.getAssets().openFd(playlist.folder + "/" + file)) {
      // The key follows the same "asset@" plus offset form that tests install with
      // setFileDescriptorTransform. Tests that tag an asset therefore set that transform first.
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()), key, value);
    }
  }

  @Test
  public void liveStreamShowsItsStatusPageAndAFailedPageIsNotFetchedAgain() {
    int stream = index("http://example.com:8000/;stream");
    playlist.getItem(stream).uri = local("/;stream");

    openTrackInfo(stream);
    AlertDialog dialog = infoDialog();
    assertEquals("Night radio\n\nBand, Song", shown(dialog, R.id.title_text));
    assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\n" +
      "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
    assertEquals("A live stream", shown(dialog, R.id.description_text));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    // Not a status page (-3): title and description only, and the page is not asked for again.
    page = "<html><body>no stats here</body></html>";
    for (int round = 0; round < 2; round++) {
      openTrackInfo(stream);
      closeStreamWithoutStats();
    }
    // One hit comes from the first open and one from the first open with the non-status page. The
    // second open asks for nothing, so the total stays at 2.
    assertEquals(2, hits.get());
  }

  /** Checks that the stream shows its title and description only, and closes the dialog. */
  private void closeStreamWithoutStats() {
    AlertDialog dialog = infoDialog();
    assertEquals("Night radio", shown(dialog, R.id.title_text));
    assertNull(shown(dialog, R.id.shoutcast_text));
    assertEquals("A live stream", shown(dialog, R.id.description_text));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void anHttpErrorIsFetchedAgainButAnUnreachableServerIsNot() throws Exception {
    int stream = index("http://example.com:8000/;stream");
    playlist.getItem(stream).uri = local("/;stream");
    // With a 503 answer each open fetches again, giving two hits over two rounds.
    code = 503;
    for (int round = 0; round < 2; round++) {
      openTrackInfo(stream);
      closeStreamWithoutStats();
    }
    assertEquals(2, hits.get());

    int port = server.getAddress().getPort();
    server.stop(0);
    openTrackInfo(stream);
    closeStreamWithoutStats();
    serve(port);
    openTrackInfo(stream);
    closeStreamWithoutStats();
    // After the server was unreachable once and then restarted on the same port, the next open
    // asks for nothing, so the count stays at 2.
    assertEquals(2, hits.get());
  }

  @Test
  public void assetTrackShowsItsTagsAndHidesEmptySections() throws Exception {
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    tagAsset("noon.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Noon Band");
    tagAsset("noon.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

    openTrackInfo(index("noon.wav"));
    Dialog dialog = infoDialog();
    assertEquals("Noon", shown(dialog, R.id.title_text));
    assertEquals("Noon Band", shown(dialog, R.id.artist_text));
    assertNull(shown(dialog, R.id.album_text));
    assertEquals("1999", shown(dialog, R.id.year_text));
    assertNull(shown(dialog, R.id.shoutcast_text));
    assertEquals("A short tone at noon", shown(dialog, R.id.description_text));
  }

  @Test
  public void remoteTrackShowsItsTags() {
    // The platform's retriever fetches the file over HTTP; Robolectric's holds its tags.
    String uri = "https://example.com/audio/evening.mp3";
    ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dusk Trio");
    ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Late");

    openTrackInfo(index(uri));
    Dialog dialog = infoDialog();
    assertEquals("Evening", shown(dialog, R.id.title_text));
    assertEquals("Dusk Trio", shown(dialog, R.id.artist_text));
    assertEquals("Late", shown(dialog, R.id.album_text));
    assertNull(shown(dialog, R.id.year_text));
  }

  @Test
  public void unopenableAssetShowsToastAndCancellingTheWaitCancelsTheFetch() throws Exception {
    int track = index("morning.wav");
    playlist.getItem(track).uri = "missing.wav";
    openTrackInfo(track);
    Dialog waiting = ShadowDialog.getLatestDialog();
    host.settle();
    // A missing asset closes the waiting dialog and shows a toast instead of an info dialog.
    assertFalse(waiting.isShowing());
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

    int stream = index("http://example.com:8000/;stream");
    playlist.getItem(stream).uri = local("/;stream");
    block = true;
    openTrackInfo(stream);
    TrackInfoTask task = screen.trackInfoTask;
    waiting = ShadowDialog.getLatestDialog();
    // Cancelling the waiting dialog while the server is held marks the task as cancelled. Once the
    // server answers, no info dialog appears, so the waiting dialog stays the latest one.
    waiting.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(task.isCancelled());
    release.countDown();
    host.settle();
    assertFalse(waiting.isShowing());
    assertSame(waiting, ShadowDialog.getLatestDialog());
  }

  @Test
  public void dialogAndItsScrollOffsetComeBackAfterRecreation() throws Exception {
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    tagAsset("morning.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn Songs");
    int track = index("morning.wav");
    // A description long enough to scroll.
    playlist.getItem(track).description = new String(new char[40]).replace("\0", "A short tone.\n");
    openTrackInfo(track);
    // Recreated while the fetch runs: the restored wait fetches again once the playlist is back.
    host.controller.recreate();
    ScrollView scroll = infoDialog().findViewById(R.id.scrollview);
    assertEquals("Dawn Songs", shown(ShadowDialog.getLatestDialog(), R.id.album_text));
    scroll.scrollTo(0, 60);

    // The second recreation happens after the scroll. The dialog must come back showing the same
    // tags with its scroll offset still at 60.
    host.controller.recreate();
    host.settle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Morning", shown(dialog, R.id.title_text));
    assertEquals("Dawn Songs", shown(dialog, R.id.album_text));
    assertEquals(60, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
  }
}
