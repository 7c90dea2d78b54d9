/*
 * Wraps a service in a binder for clients in the same process, which read it back through
 * serviceRef and must check for null.
 */
package com.braratra.bestbirdringtone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service only weakly, so a
 * connection that outlives the service does not keep it alive; serviceRef.get() then gives null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
