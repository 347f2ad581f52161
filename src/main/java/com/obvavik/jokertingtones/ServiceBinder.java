package com.obvavik.jokertingtones;

import android.os.Binder;

/**
 * The Binder a service returns from onBind; a bound client in the same process gets the service from it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
