/*
 * Registers DalleVoBeaconModule as this package's only React Native native module and supplies no
 * view managers.
 */
package net.dallevo.beacon;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * DalleVoBeaconModule を RN bridge に登録するパッケージ。
 */
public class DalleVoBeaconPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module instance is created for each call and bound to the given context.
        return Collections.singletonList(new DalleVoBeaconModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
