package com.cyritix.besthdmotorcyclesounds;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the subclass's content, sets its Toolbar as the action bar
 * and offers Up navigation only when a parent screen exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether any parent screen named by the activity exists in this build. */
  public static class ParentChecker {
    public boolean isReachable(AndromoActivity activity, String theme) {
      for (String className : activity.getParentClassNamesArray()) {
        try {
          Class.forName(className);
          return true;
        } catch (ClassNotFoundException e) {
          // not part of this build
        }
      }
      return false;
    }
  }

  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  protected abstract void onToolbarSwatchReady(int color, int bodyTextColor);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
      onToolbarSwatchReady(ThemeUtils.getThemeColor(this), -1);
    }
  }

  protected void setToolbarTitle(int titleId) {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(titleId);
    } else {
      setTitle(titleId);
    }
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
    return super.onCreateOptionsMenu(menu) && showMenu;
  }

  /** Called when ads may load after the content is shown. */
  public void onDelayedAdLoad() {
  }
}
