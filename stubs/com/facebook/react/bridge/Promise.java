package com.facebook.react.bridge;

/** Stand-in for React Native's bridge (the host that loads these modules); only what the modules call. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
