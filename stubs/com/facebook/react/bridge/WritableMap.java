package com.facebook.react.bridge;

import java.util.HashMap;

/** Stand-in for React Native's bridge (the host that loads these modules); only what the modules call. */
public interface WritableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    void putArray(String key, ReadableArray value);

    void putMap(String key, WritableMap value);

    /** The JS side reads the values back through this. */
    HashMap<String, Object> toHashMap();
}
