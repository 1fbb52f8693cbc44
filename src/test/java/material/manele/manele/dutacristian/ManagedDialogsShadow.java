package material.manele.manele.dutacristian;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs for the host (named in robolectric.properties): Robolectric's
 * activity shadow prepares a dialog only when it creates it, does not dismiss a removed one and
 * leaves it out of the saved state.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
  @Implementation
  protected boolean showDialog(int id, Bundle args) {
    return reflector(Framework.class, realActivity).showDialog(id, args);
  }

  @Implementation
  protected void removeDialog(int id) {
    reflector(Framework.class, realActivity).removeDialog(id);
  }

  @ForType(Activity.class)
  interface Framework {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void removeDialog(int id);
  }
}
