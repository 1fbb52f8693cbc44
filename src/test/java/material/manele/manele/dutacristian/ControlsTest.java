/*
 * Exercises three widgets on their own, outside any screen. It checks AspectRatioImageView's
 * measured size against its drawable and a named ancestor, ColumnGridLayoutManager's span count at
 * two screen configurations, and whether CustomCheckboxPreference lets its title wrap. Each test
 * builds its view directly and measures or binds it.
 */
package material.manele.manele.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private AspectRatioImageView image(String constraints, int width, int height) {
    // Each view gets an attribute set built in code: the constraint flags under test, the recycler
    // id as the ancestor to look for, and a width ratio of 0.5.
    AttributeSet attrs = Robolectric.buildAttributeSet()
      .addAttribute(R.attr.constraints, constraints)
      .addAttribute(R.attr.parentId, "@id/recycler")
      .addAttribute(R.attr.widthRatio, "0.5")
      .build();
    AspectRatioImageView view = new AspectRatioImageView(context, attrs);
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(width);
    drawable.setIntrinsicHeight(height);
    view.setImageDrawable(drawable);
    return view;
  }

  private static void measure(View view, int width, int height) {
    // AT_MOST specs let the view choose any size up to the given limits, so the measured values
    // come from the view's own rules.
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
      View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
  }

  @Test
  public void aspectRatioImageViewFitsItsDrawable() {
    AspectRatioImageView both = image("width|height", 200, 100);
    // A 200×100 drawable in a 300×300 limit grows to 300 wide, and keeping 2:1 gives 150 high.
    measure(both, 300, 300);
    assertEquals(300, both.getMeasuredWidth());
    assertEquals(150, both.getMeasuredHeight());

    AspectRatioImageView widthOnly = image("width", 100, 50);
    // With only width constrained, the 100×50 drawable fills the 300 px width and takes 150 px of
    // height from its 2:1 ratio; the 1000 px height limit does not bind.
    measure(widthOnly, 300, 1000);
    assertEquals(150, widthOnly.getMeasuredHeight());

    // The named ancestor, 400 px wide, caps the width at half of it.
    AspectRatioImageView capped = image("width|height", 200, 100);
    FrameLayout ancestor = new FrameLayout(context);
    ancestor.setId(R.id.recycler);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    ancestor.addView(capped);
    measure(capped, 300, 300);
    // Half of the ancestor's 400 px caps the width at 200, and the 2:1 ratio then gives 100 high,
    // below the 300 px limit.
    assertEquals(200, capped.getMeasuredWidth());
    assertEquals(100, capped.getMeasuredHeight());
  }

  private static int spanCountIn2000PxList() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    RecyclerView list = new RecyclerView(activity);
    // 3 is the preferred column count that the manager starts from.
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
    list.setLayoutManager(manager);
    FrameLayout root = new FrameLayout(activity);
    // The list is fixed at 2000 px wide, so the span count depends only on the screen
    // configuration under test.
    root.addView(list, new FrameLayout.LayoutParams(2000, 600));
    activity.setContentView(root);
    // Idling the main looper runs the layout pass, which is where the manager sets its span count.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    return manager.getSpanCount();
  }

  @Test
  @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
  public void columnGridOnLargeScreenMatchesToolbarColumns() {
    // Toolbar 1200 px over 3 columns wants 400 px columns: 5 columns of a 2000 px list.
    assertEquals(5, spanCountIn2000PxList());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-normal-mdpi")
  public void columnGridOnSmallScreenKeepsPreferredCount() {
    // On a normal-size 360dp screen, the preferred count of 3 is kept even though the list is 2000
    // px wide.
    assertEquals(3, spanCountIn2000PxList());
  }

  @Test
  public void checkboxPreferenceTitleSpansLines() {
    // The preference overlay theme supplies the attributes that the preference's layout needs when
    // it is inflated.
    Context themed = new android.view.ContextThemeWrapper(context,
      android.support.v7.preference.R.style.PreferenceThemeOverlay);
    CustomCheckboxPreference preference = new CustomCheckboxPreference(themed);
    preference.setTitle("A title long enough to need a second line");
    View row = LayoutInflater.from(themed).inflate(preference.getLayoutResource(), null);
    TextView title = row.findViewById(android.R.id.title);
    // Forcing one line first means the test only passes if onBindViewHolder itself allows more
    // lines.
    title.setSingleLine(true);

    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

    assertTrue(title.getMaxLines() > 1);
  }
}
