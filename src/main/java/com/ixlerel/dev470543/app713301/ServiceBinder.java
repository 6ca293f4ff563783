/*
 * Wraps a service in a Binder so a bound client can reach it. get() on the weak reference returns
 * null once the service has been collected.
 */
package com.ixlerel.dev470543.app713301;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so a client holding the binder does not
 * keep a destroyed service alive.
 */
public final class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
