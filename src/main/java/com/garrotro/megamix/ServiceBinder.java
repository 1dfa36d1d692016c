package com.garrotro.megamix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service's onBind. Clients in the same process read the service
 * from the field; the weak reference keeps the binder from holding a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
