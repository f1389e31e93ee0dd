package com.facebook.react.modules.core;

/** Stand-in for React Native's bridge (the host that loads these modules); only what the modules call. */
public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {}

    /** Implemented by the JS side, which receives every event that a module emits. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
