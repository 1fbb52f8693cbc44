/*
 * Checks the ringtone service, started through the screen's private setRingtone with a row index
 * and a ringtone type. On success the service copies the track's bytes into the media store, makes
 * that copy the type's default sound and broadcasts RINGTONE_SET; on failure it broadcasts ERROR
 * and leaves the default unset. setUp marks external storage as mounted, serves one remote file
 * from a local HTTP server and records the service's broadcasts by name. Each test compares the
 * default sound's bytes with the asset or the served bytes, and reads the flag column and folder
 * of its media store entry.
 */
package material.manele.manele.dutacristian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService, started with the intent the screen's setRingtone builds. The screen offers
 * no ringtone entries in this app's configuration, so the test calls setRingtone itself.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private static final String PREFIX = "material.manele.manele.dutacristian.SetRingtoneService.";
  private final AndroidHost host = new AndroidHost();
  private final List<String> broadcasts = new ArrayList<>();
  /**
   * The exact bytes the server sends, compared byte for byte with what the media store ends up
   * holding.
   */
  private final byte[] remoteFile = "ID3 evening".getBytes();
  private HttpServer server;
  private Audio477282 screen;
  private Playlist playlist;

  @Before
  public void setUp() throws Exception {
    // Storage is marked mounted before the screen launches.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/evening.mp3", exchange -> {
      exchange.sendResponseHeaders(200, remoteFile.length);
      exchange.getResponseBody().write(remoteFile);
      exchange.close();
    });
    server.start();
    screen = host.launch(null);
    // The playlist the screen loaded, read back from the manager. Tests change its items' uris,
    // and setRingtone then works on those changed uris.
    playlist = Audioplayer_1627847061_55d630e660_PlaylistManager.getCurrentPlaylist();
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent.getAction().substring(PREFIX.length()));
      }
    }, filter);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private void setRingtone(String uri, int type) throws Exception {
    // setRingtone is private, so it is called through reflection. The index is looked up by uri,
    // which means a test has to assign the item's new uri before calling.
    Method method = Audio477282.class.getDeclaredMethod("setRingtone", int.class, int.class);
    method.setAccessible(true);
    method.invoke(screen, playlist.indexOfUri(uri), type);
    // Settling lets the service write the file and broadcast before the caller asserts.
    host.settle();
  }

  private Uri defaultSound(int type) {
    return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
  }

  private byte[] asset(String name) throws Exception {
    try (InputStream in = screen.getAssets().open(playlist.folder + "/" + name)) {
      return in.readAllBytes();
    }
  }

  /** The bytes of the type's default sound, read through the media store. */
  private byte[] defaultSoundBytes(int type) throws Exception {
    try (InputStream in = screen.getContentResolver().openInputStream(defaultSound(type))) {
      return in.readAllBytes();
    }
  }

  /** The media store's flag column for the type's default sound, and its folder. */
  private String entry(int type, String flag) {
    try (Cursor cursor = screen.getContentResolver().query(defaultSound(type),
      new String[]{flag, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
      cursor.moveToFirst();
      // The flag comes out as 1 when set. The trailing slash is stripped from the relative path,
      // giving values such as "1 Ringtones".
      return cursor.getInt(0) + " " + cursor.getString(1).replaceAll("/$", "");
    }
  }

  @Test
  public void assetTrackBecomesTheDefaultRingtoneOrAlarm() throws Exception {
    setRingtone("morning.wav", RingtoneManager.TYPE_RINGTONE);
    assertEquals(List.of("RINGTONE_SET"), broadcasts);
    assertArrayEquals(asset("morning.wav"), defaultSoundBytes(RingtoneManager.TYPE_RINGTONE));
    assertEquals("1 Ringtones", entry(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE));
    Uri ringtone = defaultSound(RingtoneManager.TYPE_RINGTONE);

    setRingtone("noon.wav", RingtoneManager.TYPE_ALARM);
    assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    assertArrayEquals(asset("noon.wav"), defaultSoundBytes(RingtoneManager.TYPE_ALARM));
    assertEquals("1 Alarms", entry(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM));
    // Setting the alarm sound leaves the ringtone's default uri as it was.
    assertEquals(ringtone, defaultSound(RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void remoteTrackIsFetchedAndBecomesTheNotificationSound() throws Exception {
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/evening.mp3";
    // Points the Evening row at the local server, so the fetch never leaves the machine.
    playlist.getItem(playlist.indexOfUri("https://example.com/audio/evening.mp3")).uri = uri;
    setRingtone(uri, RingtoneManager.TYPE_NOTIFICATION);
    assertEquals(List.of("RINGTONE_SET"), broadcasts);
    assertArrayEquals(remoteFile, defaultSoundBytes(RingtoneManager.TYPE_NOTIFICATION));
    assertEquals("1 Notifications",
      entry(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
  }

  @Test
  public void unreadableFileGivesErrorAndChangesNoDefault() throws Exception {
    int track = playlist.indexOfUri("morning.wav");
    playlist.getItem(track).uri = "missing.wav";
    setRingtone("missing.wav", RingtoneManager.TYPE_RINGTONE);
    // A remote file the server does not have.
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3";
    playlist.getItem(track).uri = uri;
    setRingtone(uri, RingtoneManager.TYPE_ALARM);

    assertEquals(List.of("ERROR", "ERROR"), broadcasts);
    // Both failures, a missing asset and a server 404, each give one ERROR, and neither default is
    // set.
    assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
  }
}
