package com.facebook.react.bridge;

/** Stand-in for React Native's bridge (the host that loads these modules); only what the modules call. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    protected ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    /** The host calls this when the React instance goes away. */
    public void onCatalystInstanceDestroy() {
    }
}
