// Stand-in: no analytics service is part of this build. Events are only written to the log.
package com.cyritix.besthdmotorcyclesounds;

import android.util.Log;

public final class Analytics {
  private Analytics() {
  }

  public static void logEvent(String category, String action, String label) {
    Log.d("Analytics", category + "/" + action + "/" + label);
  }
}
