package com.facebook.react.bridge;

/** Stand-in for React Native's bridge (the host that loads these modules); only what the modules call. */
public interface NativeModule {
    String getName();
}
