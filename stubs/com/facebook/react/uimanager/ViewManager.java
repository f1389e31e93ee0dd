package com.facebook.react.uimanager;

/** Stand-in for React Native's bridge (the host that loads these modules); only what the modules call. */
public abstract class ViewManager {
}
