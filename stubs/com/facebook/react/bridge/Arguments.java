/*
 * Backs maps and arrays with HashMap and ArrayList, not React Native's native-backed classes, so
 * tests read them as ordinary collections.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Stand-in for React Native's bridge (the host that loads these modules); only what the modules call. */
public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new MapArgument();
    }

    public static ReadableArray fromList(List<?> list) {
        return new ArrayArgument(list);
    }

    private static final class MapArgument extends HashMap<String, Object> implements WritableMap {
        @Override public void putString(String key, String value) { put(key, value); }
        @Override public void putInt(String key, int value) { put(key, value); }
        @Override public void putBoolean(String key, boolean value) { put(key, value); }
        @Override public void putArray(String key, ReadableArray value) { put(key, value); }
        @Override public void putMap(String key, WritableMap value) { put(key, value); }
        @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(this); }
    }

    private static final class ArrayArgument extends ArrayList<Object> implements ReadableArray {
        ArrayArgument(List<?> list) { super(list); }
        @Override public String getString(int index) { return (String) get(index); }
    }
}
