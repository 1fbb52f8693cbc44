package material.manele.manele.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the screen as the launcher does, lets the playlist manager expand the sample
 * playlist, and writes a picture of the window to target/Audio477282.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Audio477282StartTest {

  @Test
  public void startShowsToolbarControlsAndExpandedPlaylist() throws Exception {
    AndroidHost host = new AndroidHost();
    Audio477282 screen = host.launch(null);

    Toolbar toolbar = screen.findViewById(R.id.toolbar);
    assertEquals(screen.getString(R.string.Audio477282_activity_title), toolbar.getTitle().toString());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());
    RecyclerView list = screen.findViewById(R.id.recycler);
    // The .m3u entry of the five is expanded into its two tracks.
    assertEquals(6, list.getAdapter().getItemCount());

    View window = screen.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new android.graphics.Canvas(picture));
    File file = new File("target/Audio477282.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    assertTrue(file.length() > 0);
  }
}
