// Stand-in: no ad service is part of this build. It keeps the ad calls compiling and shows no ad;
// the ad layout stays empty.
package com.cyritix.besthdmotorcyclesounds;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
  private AdLoader() {
  }

  public static void loadContentAd(Activity activity, LinearLayout layout) {
  }

  public static void reset() {
  }
}
