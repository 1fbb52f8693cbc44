package material.manele.manele.dutacristian;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  /**
   * The resource an attribute of the theme points at, or 0 when the theme does not set it.
   */
  public static int getAttributeResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  /**
   * A context themed with the given style, to read that style's attributes.
   */
  public static Context resolveStyle(Context context, int styleRes) {
    return new ContextThemeWrapper(context, styleRes);
  }

  /**
   * The primary text colour of the styled context.
   */
  public static int getForegroundColor(Context styled) {
    return getAttributeColor(styled, android.R.attr.textColorPrimary);
  }

  /**
   * The colour at the style's disabled alpha, as used for options that are off.
   */
  public static int getDimmedColor(Context styled, int color) {
    TypedArray a = styled.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
    float alpha = a.getFloat(0, 0.5f);
    a.recycle();
    return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
      Color.blue(color));
  }

  /**
   * The colour an attribute of the theme resolves to, or 0 when it has none.
   */
  public static int getAttributeColor(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[]{attr});
    int color = a.getColor(0, 0);
    a.recycle();
    return color;
  }
}
