package com.mivorio.dev540217.app741831;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service. Held weakly, so a client does not keep a destroyed
 * service alive.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
