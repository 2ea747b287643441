/*
 * A Runnable that removes dialog 3 on Audio59792 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.cyritix.besthdmotorcyclesounds;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audio59792 audio;

  TrackInfoErrorTask(Audio59792 owner)
  {
    audio = owner;
  }

  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
