package material.manele.manele.dutacristian;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset from the
 * playlist's folder, or a remote file) into the matching public folder of external storage, adds
 * it to the media store and hands its content URI to RingtoneManager. Sends the local broadcast
 * RINGTONE_SET when done, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
  private static final String EXTRA_AUDIO_ITEM = "material.manele.manele.dutacristian.SetRingtoneService.AUDIO_ITEM";
  private static final String EXTRA_AUDIO_FOLDER = "material.manele.manele.dutacristian.SetRingtoneService.AUDIO_FOLDER";
  private static final String EXTRA_RINGTONE_TYPE = "material.manele.manele.dutacristian.SetRingtoneService.RINGTONE_TYPE";
  private static final String BROADCAST_RINGTONE_SET = "material.manele.manele.dutacristian.SetRingtoneService.RINGTONE_SET";
  private static final String BROADCAST_ERROR = "material.manele.manele.dutacristian.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super(SetRingtoneService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

    boolean done;
    try {
      done = item != null && setSound(item, folder, ringtoneType);
    } catch (IOException e) {
      done = false;
    }

    LocalBroadcastManager.getInstance(this).sendBroadcast(
      new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
  }

  /**
   * False when the type is not one of RingtoneManager's three or the media store takes no entry.
   */
  private boolean setSound(AudioItem item, String folder, int ringtoneType) throws IOException {
    String directory;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        directory = Environment.DIRECTORY_RINGTONES;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        break;
      case RingtoneManager.TYPE_ALARM:
        directory = Environment.DIRECTORY_ALARMS;
        break;
      default:
        return false;
    }

    String name = Uri.parse(item.uri).getLastPathSegment();
    if (name == null) {
      return false;
    }

    File dir = Environment.getExternalStoragePublicDirectory(directory);
    dir.mkdirs();
    File file = new File(dir, name);
    copyTrack(item, folder, file);

    String path = file.getAbsolutePath();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.SIZE, file.length());
    values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

    // An entry left from setting the same file before is replaced.
    ContentResolver resolver = getContentResolver();
    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
    resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    Uri soundUri = resolver.insert(contentUri, values);
    if (soundUri == null) {
      return false;
    }

    RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
    return true;
  }

  /**
   * An asset is read from the playlist's folder, a remote file over HTTP. A partly written copy is
   * deleted.
   */
  private void copyTrack(AudioItem item, String folder, File file) throws IOException {
    InputStream in;
    if (item.isAsset()) {
      String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
      in = getAssets().open(path);
    } else {
      in = new URL(item.uri).openStream();
    }

    try {
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
    } catch (IOException e) {
      file.delete();
      throw e;
    } finally {
      in.close();
    }
  }
}
