package material.manele.manele.dutacristian;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so a client that outlives the service
 * does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> service;

  public ServiceBinder(T service) {
    this.service = new WeakReference<>(service);
  }
}
