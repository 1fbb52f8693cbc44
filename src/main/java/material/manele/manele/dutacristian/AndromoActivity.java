package material.manele.manele.dutacristian;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar and the toolbar's colours, and
 * the Up button when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  private int toolbarColor = -1;
  private int menuItemColor = -1;

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  /**
   * True when the screen colours the status bar with its toolbar colour.
   */
  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  /**
   * Sets the screen's layout; called from onCreate.
   */
  protected abstract void setContentView();

  /**
   * Called once the toolbar is set up, with its colour (-1 without a toolbar) and the colour of
   * its menu items.
   */
  protected void onToolbarSwatchReady(int toolbarColor, int menuItemColor) {
  }

  /**
   * Hook for screens that load ads late; ads are served by AdManager.
   */
  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();

    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        toolbarColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
          menuItemColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveStyle(this, toolbarTheme));
        }
        if (getHandleCustomWindowColor()) {
          getWindow().setStatusBarColor(toolbarColor);
        }
      }
    }
  }

  /**
   * The toolbar's colours are handed on once the screen's own onCreate has built its views.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    onToolbarSwatchReady(toolbarColor, menuItemColor);
  }

  protected void setToolbarTitle(int titleRes) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(titleRes);
    } else {
      setTitle(titleRes);
    }
  }

  /**
   * Finishes the options menu a screen has inflated. With tintIcons, each item's icon takes the
   * toolbar's menu item colour.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
    if (tintIcons && menuItemColor != -1) {
      for (int i = 0; i < menu.size(); i++) {
        MenuItem item = menu.getItem(i);
        if (item.getIcon() != null) {
          item.getIcon().mutate().setTint(menuItemColor);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Tells whether one of a screen's parent screens is a class of this app that it can go Up to.
   */
  public static class ParentChecker {

    public boolean isReachable(Activity activity, String packagePrefix) {
      if (!(activity instanceof AndromoActivity)) {
        return false;
      }
      String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
      for (String name : parents) {
        if (name.startsWith(packagePrefix) && !name.equals(activity.getClass().getName())) {
          try {
            Class.forName(name);
            return true;
          } catch (ClassNotFoundException e) {
            // Not part of this build, so not reachable.
          }
        }
      }
      return false;
    }
  }
}
