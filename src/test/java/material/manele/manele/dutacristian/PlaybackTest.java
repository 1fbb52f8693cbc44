/*
 * Drives playback end to end through the Audio477282 screen and the AudioService that AndroidHost
 * provides, checking both the service's state and what the screen shows. Each test launches the
 * screen with host.launch and acts on it through the tap, click and menu helpers. Each of those
 * helpers calls host.settle afterwards, so the service and the views have caught up before any
 * assertion runs. Playback time moves only through host.advance. The single service object is
 * queried across closes and relaunches, so several tests rely on its state outliving the screen.
 */
package material.manele.manele.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback through the screen and the real AudioService. The expanded sample playlist is Morning,
 * Noon, Dusk, Dawn (from the .m3u), Evening (remote) and Night radio (live).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  private AndroidHost host;
  private AudioService service;

  @Before
  public void setUp() {
    host = new AndroidHost();
    // Fetched once per test. The same object is asserted on after host.close and a later
    // host.launch, which is how kept position, modes and state are observed across screens.
    service = host.service(AudioService.class);
  }

  @After
  public void tearDown() {
    // controller stays null when a test never launched a screen. Tests that closed the screen
    // themselves leave it destroyed, and this check keeps teardown from closing it a second time.
    if (host.controller != null && !host.controller.get().isDestroyed()) {
      host.close();
    }
  }

  /**
   * Three launches follow: a plain launch auto-plays row 0, an AutoPlayTrack extra of 2 plays Dusk
   * (the third expanded row), and the notification's own intent brings the screen back without
   * starting anything.
   */
  @Test
  public void openingAutoPlaysFirstOrAskedTrackAndNotificationJoinsWithoutPlaying() {
    Audio477282 screen = host.launch(null);
    assertPlaying("Morning");
    // The notification is read while Morning plays. Its content intent is saved so the same intent
    // can reopen the screen after playback has stopped.
    Notification notification = shadowOf(service).getLastForegroundNotification();
    Intent fromNotification = shadowOf(notification.contentIntent).getSavedIntent();
    assertTrue(fromNotification.getBooleanExtra("fromNotification", false));
    // Stopping before each close means the Playing state asserted after the next launch comes from
    // that launch alone.
    menu(screen, R.id.stop);
    host.close();

    host.launch(new Intent(host.app, Audio477282.class).putExtra("AutoPlayTrack", 2));
    assertPlaying("Dusk");
    menu(host.controller.get(), R.id.stop);
    host.close();

    // After the stop the service stays Stopped, so an intent carrying fromNotification must not
    // trigger auto-play.
    host.launch(fromNotification);
    assertEquals(AudioService.State.Stopped, service.getState());
  }

  @Test
  public void reopenedScreenKeepsThePlayersPlace() {
    // Row 2 is Dusk. The relaunch uses fromNotification so no auto-play moves the player, and Next
    // from Dusk lands on Dawn, row 3.
    tap(host.launch(null), 2);
    host.close();
    Intent fromNotification = new Intent(host.app, Audio477282.class).putExtra("fromNotification", true);
    click(host.launch(fromNotification), R.id.next);
    assertPlaying("Dawn");
    host.close();

    menu(host.launch(fromNotification), R.id.repeat_mode_all);
    // A full track length lets Dawn finish, and completion moves on to Evening, the next row.
    host.advance(AndroidHost.TRACK_MS);
    assertPlaying("Evening");
  }

  @Test
  public void tapRowPlaysItAndControlsFollow() {
    Audio477282 screen = host.launch(null);
    tap(screen, 1);
    assertPlaying("Noon");
    assertEquals("Noon", text(screen, R.id.track_title));
    // Noon's total length shows as 3:00. After 3000 ms of playback the current time reads 0:03,
    // while the seek bar, whose progress the test reads in milliseconds, is only required to have
    // passed 2000.
    assertEquals("3:00", text(screen, R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    host.advance(3000);
    assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
    assertEquals("0:03", text(screen, R.id.time_current));
  }

  @Test
  public void controlsPauseResumeStepAndSeek() {
    Audio477282 screen = host.launch(null);
    host.advance(5000);
    click(screen, R.id.pause);
    assertEquals(AudioService.State.Paused, service.getState());
    // Only row 0 is marked, with its state text reading Paused. markedRows formats this as "0
    // Paused".
    assertEquals(Arrays.asList("0 Paused"), markedRows(screen));
    int pausedAt = service.getPosition();
    View time = screen.findViewById(R.id.time_current);
    int shown = time.getVisibility();
    host.advance(500);
    // While paused, the current time label changes visibility within 500 ms. After Play resumes it
    // is visible again.
    assertNotEquals(shown, time.getVisibility());

    // Play resumes the paused track where it was.
    click(screen, R.id.play);
    assertPlaying("Morning");
    // pausedAt is at least 5000 because 5 s elapsed before the pause. The position after resuming
    // must not fall below it.
    assertTrue(service.getPosition() >= pausedAt && pausedAt >= 5000);
    assertEquals(View.VISIBLE, time.getVisibility());

    click(screen, R.id.next);
    assertPlaying("Noon");
    click(screen, R.id.prev);
    assertPlaying("Morning");

    SeekBar bar = screen.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser set to true, the way a drag reports. 60 000 ms
    // is shown as 1:00.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60_000, true);
    host.settle();
    assertTrue(service.getPosition() >= 60_000);
    assertEquals("1:00", text(screen, R.id.time_current));

    click(screen, R.id.stop);
    assertEquals(AudioService.State.Stopped, service.getState());
    // From the stopped first row, Next marks and plays the second.
    click(screen, R.id.next);
    assertEquals(Arrays.asList("1 Playing"), markedRows(screen));
  }

  /**
   * Three repeat clicks cycle the mode from off to one song, to all songs, then back to off. The
   * test checks each mode at the moment a track completes.
   */
  @Test
  public void shuffleAndRepeatCycleSurviveRestartAndDriveCompletion() {
    Audio477282 screen = host.launch(null);
    click(screen, R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    click(screen, R.id.indicator_shuffle);
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

    click(screen, R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    host.advance(AndroidHost.TRACK_MS);
    assertPlaying("Morning");
    // Under one-song repeat, Morning is still current after a full track, and a position under
    // 1000 ms shows it restarted.
    assertTrue(service.getPosition() < 1000);

    click(screen, R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    // Row 5, Night radio, is the last row. When it completes, repeat-all wraps to Morning and
    // repeat-off stops.
    tap(screen, 5);
    host.advance(AndroidHost.TRACK_MS);
    assertPlaying("Morning");

    click(screen, R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    tap(screen, 5);
    host.advance(AndroidHost.TRACK_MS);
    assertEquals(AudioService.State.Stopped, service.getState());

    menu(screen, R.id.shuffle_mode_on);
    menu(screen, R.id.repeat_mode_single);
    // Both modes were set from the options menu before the close. The relaunch shows the service
    // keeps them.
    host.close();
    host.launch(null);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
  }

  @Test
  public void shareNamesTrackNowPlayingOrApp() {
    // Opened from the notification, so nothing is playing and the share text names only the app.
    Audio477282 screen = host.launch(
      new Intent(host.app, Audio477282.class).putExtra("fromNotification", true));
    menu(screen, R.id.share);
    assertEquals("Listening to Manele Player", sharedText(screen));

    screen.onContextItemSelected(contextItem(screen, 4, R.string.audio_context_menu_share));
    // The remote row's share text puts its address after the title. The asset track Noon below is
    // shared by title alone.
    assertEquals("Listening to Evening https://example.com/audio/evening.mp3", sharedText(screen));

    tap(screen, 1);
    menu(screen, R.id.share);
    assertEquals("Listening to Noon", sharedText(screen));
  }

  @Test
  public void optionsStopAndGoToCurrentTrack() throws Exception {
    // Opened from the notification, so there is no current track to go to and a toast reports
    // that.
    Audio477282 screen = host.launch(
      new Intent(host.app, Audio477282.class).putExtra("fromNotification", true));
    menu(screen, R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    host.close();

    // The saved list, grown to 30 rows, is read on the next open.
    File file = new File(host.app.getFilesDir(), "Audio477282_playlist.json");
    JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    JSONArray items = saved.getJSONObject("playlist").getJSONArray("items");
    // The loop starts at the saved count, six, so titles run from Row 6 to Row 29. Each new row is
    // a copy of row 0 parsed from its JSON text, so changing a title leaves row 0 untouched.
    for (int i = items.length(); i < 30; i++) {
      items.put(new JSONObject(items.getJSONObject(0).toString()).put("title", "Row " + i));
    }
    Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
    screen = host.launch(null);
    tap(screen, 25);
    assertPlaying("Row 25");
    menu(screen, R.id.stop);
    // After Stop, the service and its playlist both report Stopped and the position is -1. The
    // current row stays 25, as the goto step below depends on it.
    assertEquals(AudioService.State.Stopped, service.getState());
    assertEquals(AudioService.State.Stopped, service.getPlaylist().state);
    assertEquals(-1, service.getPosition());

    RecyclerView list = screen.findViewById(R.id.recycler);
    LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
    list.scrollToPosition(0);
    host.advance(100);
    // Scrolling to the top first puts row 25 off screen, so the visibility check that follows
    // shows the goto option scrolled it back into view.
    assertTrue(rows.findLastVisibleItemPosition() < 25);
    menu(screen, R.id.goto_current_track);
    host.advance(100);
    assertTrue(rows.findFirstVisibleItemPosition() <= 25 && rows.findLastVisibleItemPosition() >= 25);
  }

  @Test
  public void unplayableTrackShowsErrorAndNextTapPlays() throws Exception {
    // Preparing from this data source now throws. Tapping row 4, Evening, then leaves the service
    // Stopped with one counted error.
    ShadowMediaPlayer.addException(DataSource.toDataSource("https://example.com/audio/evening.mp3"),
      new IOException("unreachable"));
    Audio477282 screen = host.launch(null);
    tap(screen, 4);
    assertEquals(AudioService.State.Stopped, service.getState());
    assertEquals(1, service.errorCount);
    assertEquals("Unable to play Evening", text(screen, R.id.track_title));

    // After the failure, tapping another row plays normally.
    tap(screen, 0);
    assertPlaying("Morning");
  }

  @Test
  public void playForPlaylistNotHeldLoadsItThenPlaysTrack() {
    host.launch(null);
    host.close();
    // Clears the playlist the service holds, and the stop leaves the service idle. The play intent
    // below then starts from no playlist at all.
    AudioService.setPlaylist(null);
    host.app.startService(new Intent(service.getStopAction(), null, host.app, AudioService.class));

    // As the cache's auto-play intent: the service reloads the saved playlist, then plays.
    Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
      .putExtra("material.manele.manele.dutacristian.extra.TRACK_INDEX", 1)
      .putExtra("material.manele.manele.dutacristian.extra.PLAYLIST_ID", "Audio477282/playlist_0")
      .putExtra("material.manele.manele.dutacristian.extra.PLAYLIST_LOAD_INTENT",
        android.app.PendingIntent.getService(host.app, 7,
          Audioplayer_1627847061_55d630e660_PlaylistManager.createLoadIntent(host.app,
            "Audio477282_playlist.json"), android.app.PendingIntent.FLAG_IMMUTABLE));
    // The pending intent wraps the manager's load request for the saved file. The service has to
    // run it before it can play row 1, Noon.
    host.app.startService(play);
    host.settle();
    assertPlaying("Noon");
  }

  /**
   * The title must match in two places, the service's current item and its playlist's current
   * item, so a mismatch between the two fails the check.
   */
  private void assertPlaying(String title) {
    assertEquals(AudioService.State.Playing, service.getState());
    assertEquals(title, service.getCurrentItem().title);
    assertEquals(title, service.getPlaylist().getCurrentItem().title);
  }

  /**
   * The rows that stand out, each with the state it shows.
   */
  private List<String> markedRows(Audio477282 screen) {
    List<String> marked = new ArrayList<>();
    // Only the first six rows, the expanded sample, are checked. A row counts as marked when its
    // background is a ColorDrawable, and its state text is appended only when that text is
    // visible.
    for (int i = 0; i < 6; i++) {
      View row = row(screen, i);
      TextView state = row.findViewById(R.id.track_state);
      if (row.getBackground() instanceof ColorDrawable) {
        marked.add(i + (state.getVisibility() == View.VISIBLE ? " " + state.getText() : ""));
      }
    }
    return marked;
  }

  private View row(Audio477282 screen, int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    // The explicit measure and layout at a fixed 480 by 4000 size lay out the requested row. Only
    // then does findViewHolderForAdapterPosition have a holder to return.
    list.scrollToPosition(position);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /**
   * The row's long-press menu, built as the framework builds it, and its entry with that title.
   */
  private MenuItem contextItem(Audio477282 screen, int position, int titleRes) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    View row = row(screen, position);
    // The context menu is built from the row the way a long press builds it, so the row must
    // accept long clicks.
    assertTrue(row.isLongClickable());
    row.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
        return menu.getItem(i);
      }
    }
    // Matching is done on the resolved title string. A missing entry fails the test with the title
    // it looked for.
    throw new AssertionError("no context menu entry " + screen.getString(titleRes));
  }

  private String sharedText(Audio477282 screen) {
    // Each call takes the next started activity off the queue, so each share is read exactly once,
    // in order.
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    return sent.getStringExtra(Intent.EXTRA_TEXT);
  }

  private void tap(Audio477282 screen, int position) {
    // tap, click and menu all settle afterwards, so callers can assert right away.
    row(screen, position).performClick();
    host.settle();
  }

  private void click(Audio477282 screen, int id) {
    screen.findViewById(id).performClick();
    host.settle();
  }

  private void menu(Audio477282 screen, int id) {
    shadowOf(screen).clickMenuItem(id);
    host.settle();
  }

  private static String text(Audio477282 screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }
}
