package material.manele.manele.dutacristian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and the start, and no more: it creates the services that the
 * app starts or binds, hands them their intents and binders, runs an IntentService's work on its
 * own thread, runs AsyncTasks in the background and idles the main looper. Robolectric's media
 * player plays every source as a track of TRACK_MS.
 */
final class AndroidHost {
  static final int TRACK_MS = 180_000;

  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<Audio477282> controller;
  private final Map<Class<?>, Service> services = new HashMap<>();
  private final AtomicInteger backgroundTasks = new AtomicInteger();
  private final ExecutorService background = Executors.newSingleThreadExecutor();
  private final List<Intent> bindIntents = new ArrayList<>();
  private int startId;

  AndroidHost() {
    // Each test is a new process: what the app keeps process-wide starts empty.
    setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
    setStatic(AudioService.class, "playlist");
    setStatic(AudioService.class, "instance");
    setStatic(AudioCacheService.class, "caches");
    setStatic(Audioplayer_1627847061_55d630e660_PlaylistManager.class, "currentPlaylist");
    setStatic(Audio477282_PlaylistManager.class, "loadedPlaylist");
    ShadowPausedAsyncTask.overrideExecutor(task -> {
      backgroundTasks.incrementAndGet();
      background.execute(() -> {
        try {
          task.run();
        } finally {
          backgroundTasks.decrementAndGet();
        }
      });
    });
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    // The two services the screen binds; Android creates them on the bind. Robolectric picks the
    // binder by the bind intent: the cache service's plain intent, and the player for all others.
    // Robolectric also lists each bind among the started services; those are not starts.
    Intent playerIntent = new Intent("material.manele.manele.dutacristian.audio.action.START", null, app,
      AudioService.class);
    Intent cacheIntent = new Intent(app, AudioCacheService.class);
    bindIntents.add(playerIntent);
    bindIntents.add(cacheIntent);
    AudioService player = service(AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
      player.onBind(playerIntent));
    AudioCacheService cache = service(AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
      new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
  }

  /**
   * Starts the screen as the launcher does, with the given extras, and lets it settle.
   */
  Audio477282 launch(Intent intent) {
    if (intent == null) {
      intent = new Intent(app, Audio477282.class);
    }
    controller = Robolectric.buildActivity(Audio477282.class, intent).setup();
    settle();
    return controller.get();
  }

  /**
   * Stops and destroys the screen, as leaving it does.
   */
  void close() {
    controller.pause().stop().destroy();
    settle();
  }

  /**
   * The running instance of a service, created on first use as Android does on a start or bind.
   */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type) {
    Service service = services.get(type);
    if (service == null) {
      service = Robolectric.buildService(type, new Intent(app, type)).create().get();
      services.put(type, service);
    }
    return (T) service;
  }

  /**
   * Runs what is due: main-looper messages, started services and background tasks, until none is
   * left.
   */
  void settle() {
    for (int round = 0; round < 10_000; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent started = shadowOf(app).getNextStartedService();
      if (started != null) {
        deliver(started);
      } else if (backgroundTasks.get() > 0) {
        pause();
      } else {
        return;
      }
    }
    throw new AssertionError("the app did not settle");
  }

  /**
   * Settles until the condition holds, for at most ten seconds.
   */
  void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    settle();
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in time");
      }
      pause();
      settle();
    }
  }

  /**
   * Lets the main looper's clock run on by the given time, as playback does.
   */
  void advance(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    settle();
  }

  private void deliver(Intent intent) {
    for (Intent bind : bindIntents) {
      if (bind.filterEquals(intent)) {
        return;
      }
    }
    Class<?> type;
    try {
      type = Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    @SuppressWarnings("unchecked")
    Service service = service((Class<? extends Service>) type);
    service.onStartCommand(intent, 0, ++startId);
    if (service instanceof IntentService) {
      shadowOf(serviceLooper((IntentService) service)).idle();
      // An IntentService stops itself when its queue is empty; Android then destroys it.
      if (shadowOf(service).isStoppedBySelf()) {
        service.onDestroy();
        services.remove(type);
      }
    }
  }

  private static void setStatic(Class<?> type, String name) {
    try {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static Looper serviceLooper(IntentService service) {
    try {
      Field field = IntentService.class.getDeclaredField("mServiceLooper");
      field.setAccessible(true);
      return (Looper) field.get(service);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static void pause() {
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
