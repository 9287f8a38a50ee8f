package com.mivorio.dev519296.app769511;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak so the binder never keeps a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> ref;

    public ServiceBinder(T service) {
        this.ref = new WeakReference<>(service);
    }
}
