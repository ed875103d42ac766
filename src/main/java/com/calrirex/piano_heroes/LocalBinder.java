package com.calrirex.piano_heroes;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients bound in the same process, giving them the service itself
 */
public class LocalBinder<T> extends Binder
{
    /**
     * the service, weakly held so a client keeping the binder does not keep a destroyed service
     */
    private final WeakReference<T> service;

    public LocalBinder(T service)
    {
        this.service = new WeakReference<>(service);
    }

    /**
     * the bound service, or null once it is gone
     */
    public T getService()
    {
        return service.get();
    }
}
