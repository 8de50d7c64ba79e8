/*
 * Callers take serviceRef.get() and must handle null once the service has been collected.
 */
package com.ixnovia.hiebmotiva;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; the service is held weakly so a client cannot keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
