/*
 * Binder that holds one Service reference for clients in the same process.
 */
package com.tornemex.quran;

import android.app.Service;
import android.os.Binder;

/**
 * Binder returned by the app's local services. A bound client gets the service instance itself
 * through getService, since client and service run in the same process.
 */
final class ServiceBinder extends Binder {
    /**
     * Set once in the constructor, so getService always returns this same instance.
     */
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    /**
     * The service that returned this binder from onBind.
     */
    Service getService() {
        return service;
    }
}
