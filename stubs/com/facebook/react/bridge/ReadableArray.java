package com.facebook.react.bridge;

/** Stand-in for React Native's bridge (the host that loads these modules); only what the modules call. */
public interface ReadableArray {
    int size();

    String getString(int index);
}
