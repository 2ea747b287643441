package com.cyritix.besthdmotorcyclesounds;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The theme's colorPrimary. */
  public static int getThemeColor(Context context) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
    return value.data;
  }

  /** The app's label, for texts that name no track. */
  public static String getLabel(Context context, int color) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
