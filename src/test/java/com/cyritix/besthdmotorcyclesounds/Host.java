package com.cyritix.besthdmotorcyclesounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

/**
 * Does the host's part that Robolectric leaves out: runs the services the app starts and binds.
 * One instance per service class lives until it stops itself while never bound; bindService and
 * startService both reach that instance. Call {@link #install} before the app binds anything.
 */
public final class Host {
  private static final Map<Class<?>, Service> services = new HashMap<>();
  private static final Map<Service, Integer> lastStartIds = new HashMap<>();
  private static final Set<Class<?>> boundClasses = new HashSet<>();
  /** Bind intents, which Robolectric also lists among the started services. */
  private static final List<Intent.FilterComparison> binds = new ArrayList<>();

  private Host() {}

  /** Every media source plays for durationMs; bindService gets the binder of the live service. */
  public static void install(int durationMs) throws ReflectiveOperationException {
    services.clear();
    lastStartIds.clear();
    boundClasses.clear();
    binds.clear();
    // Each test is a new process: no receiver of an earlier test's services hears this one.
    Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
    broadcasts.setAccessible(true);
    broadcasts.set(null, null);
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    // ShadowInstrumentation looks up the binder for each bindService in this map; the
    // replacement first registers the binder of the live service (created on first use).
    ShadowInstrumentation instrumentation =
        Shadow.extract(InstrumentationRegistry.getInstrumentation());
    Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
    field.setAccessible(true);
    field.set(instrumentation, new HashMap<Intent.FilterComparison, Object>() {
      @Override
      public Object getOrDefault(Object key, Object fallback) {
        Intent intent = ((Intent.FilterComparison) key).getIntent();
        Service service = service(intent);
        if (service != null) {
          binds.add((Intent.FilterComparison) key);
          boundClasses.add(service.getClass());
          if (!containsKey(key)) {
            shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), service.onBind(intent));
          }
        }
        return super.getOrDefault(key, fallback);
      }
    });
  }

  /** The live instance of a service class, or null. */
  public static <T extends Service> T get(Class<T> serviceClass) {
    return serviceClass.cast(services.get(serviceClass));
  }

  /**
   * Runs every started service intent, in order, until none is left and the main looper and the
   * services' worker loopers are idle.
   */
  public static void run() {
    idle();
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
        != null) {
      if (!binds.remove(new Intent.FilterComparison(intent))) {
        Service service = service(intent);
        if (service != null) {
          int startId = lastStartIds.merge(service, 1, Integer::sum);
          service.onStartCommand(intent, 0, startId);
          idle();
          stopIfDone(service, startId);
        }
      }
      idle();
    }
  }

  /** The live instance for the intent's component, created on first use; null if not a service. */
  private static Service service(Intent intent) {
    if (intent.getComponent() == null) {
      return null;
    }
    Class<?> cls;
    try {
      cls = Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      return null;
    }
    if (!Service.class.isAssignableFrom(cls)) {
      return null;
    }
    Service service = services.get(cls);
    if (service == null) {
      service = Robolectric.buildService(cls.asSubclass(Service.class), intent).get();
      service.onCreate();
      services.put(cls, service);
    }
    return service;
  }

  /** Destroys a service that stopped itself after its latest start and was never bound. */
  private static void stopIfDone(Service service, int startId) {
    ShadowService shadow = shadowOf(service);
    if (!boundClasses.contains(service.getClass()) && shadow.isStoppedBySelf()
        && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == startId)) {
      services.remove(service.getClass());
      lastStartIds.remove(service);
      service.onDestroy();
    }
  }

  /** Idles the services' worker loopers and the main looper until all are idle. */
  private static void idle() {
    boolean busy = true;
    for (int pass = 0; busy && pass < 100; pass++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
          shadowOf(looper).idle();
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
      busy = false;
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        busy |= looper.getThread().isAlive() && !shadowOf(looper).isIdle();
      }
    }
  }
}
