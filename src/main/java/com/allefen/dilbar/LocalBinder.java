package com.allefen.dilbar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both local services (AudioService, AudioCacheService) return from onBind. Clients
 * cast it and read the service from serviceRef; get() returns null once the service is gone.
 */
public class LocalBinder<T> extends Binder {

    /**
     * Weak, so holding the binder does not by itself keep the service object from being collected.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
