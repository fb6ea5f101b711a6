/*
 * Carries a service to local clients through onBind; serviceRef.get() returns null once the
 * service has been collected.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to its bound clients. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    final WeakReference<T> serviceRef;

    ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
