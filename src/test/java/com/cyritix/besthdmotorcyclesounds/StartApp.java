/*
 * Builds the Audio59792 activity on a 360 by 640 dp screen with native graphics. It prints the
 * toolbar title and each laid-out row's title and description, then draws the window into
 * target/screenshot.png. main runs the class through JUnit and exits with 1 if any failure
 * occurred.
 */
package com.cyritix.besthdmotorcyclesounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the launcher activity under Robolectric (the host), prints what the screen shows and
 * writes target/screenshot.png. Run with: mvn -B -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(StartApp.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    // Robolectric leaves its main thread running, so the JVM is ended here.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    // Host is installed before the build and run after setup, so the rows are loaded before they
    // are read.
    Host.install(1000);
    Audio59792 activity = Robolectric.buildActivity(Audio59792.class).setup().get();
    Host.run();
    System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // Only rows laid out as children are printed, which may be fewer than the list holds.
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.title)).getText()
          + " - " + ((TextView) row.findViewById(R.id.description)).getText());
    }
    View screen = activity.getWindow().getDecorView();
    // Sized from the decor view, which setup has already laid out.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
      // PNG is lossless, so the quality of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/screenshot.png");
  }
}
