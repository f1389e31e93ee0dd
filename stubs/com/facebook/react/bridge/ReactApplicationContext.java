package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

/** Stand-in for React Native's bridge (the host that loads these modules); only what the modules call. */
public class ReactApplicationContext extends ContextWrapper {
    private final RCTDeviceEventEmitter eventEmitter;

    /** base is the app's context; eventEmitter is the JS side's event listener. */
    public ReactApplicationContext(Context base, RCTDeviceEventEmitter eventEmitter) {
        super(base);
        this.eventEmitter = eventEmitter;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(eventEmitter);
    }
}
