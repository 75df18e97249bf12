/*
 * Wraps a service in a binder; clients call service.get(), which returns null once the service has
 * been garbage collected.
 */
package com.ixlerel.dev739608.app942202;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: the bound client reads the service through a weak reference, so the
 * binder never keeps a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
