package com.cyritix.besthdmotorcyclesounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; weak, so a leaked connection does not keep it alive. */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}
