/*
 * Lets JavaScript join a Wi-Fi access point through an app-scoped network request on Android 10
 * and later, route all process traffic over it, and later release it. joinAp first tears down any
 * previous request, then builds a specifier and request and registers a callback. Whichever of
 * onAvailable, onUnavailable or a request exception happens first settles the promise. leaveAp and
 * React instance destroy unregister that callback and unbind the process. Two atomic references
 * hold the live callback and network, shared between the JS-facing methods and the connectivity
 * callbacks. isJoined works separately, comparing the device's current Wi-Fi SSID.
 */
package net.dallevo.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.concurrent.atomic.AtomicReference;

/**
 * DalleVoWifi
 *
 * 暴露 RN bridge：joinAp(ssid, password) / leaveAp(ssid) / isJoined(ssid)
 *
 * 实现细节：
 *  - Android 10+ 用 WifiNetworkSpecifier + ConnectivityManager.requestNetwork
 *  - Android <10 不支持 specifier 入会，返回 unsupported
 *  - 状态机 onAvailable / onUnavailable → 用 promise.resolve/reject 一次性回复
 *  - 销毁时 unregister NetworkCallback，不留 specifier 残留
 */
public class DalleVoWifiModule extends ReactContextBaseJavaModule {

    private static final String TAG = "DalleVoWifi";
    /**
     * Passed to requestNetwork as its timeout: if no matching network appears within 25 seconds,
     * the system calls onUnavailable and the join is rejected.
     */
    private static final long JOIN_TIMEOUT_MS = 25000L;

    private final ReactApplicationContext context;
    private final ConnectivityManager cm;
    /**
     * Holds the callback of the current request, so teardownInternal unregisters exactly that one.
     */
    private final AtomicReference<ConnectivityManager.NetworkCallback> activeCallback =
        new AtomicReference<>(null);
    /**
     * Set when a join succeeds; cleared on failure or teardown.
     */
    private final AtomicReference<Network> activeNetwork =
        new AtomicReference<>(null);

    public DalleVoWifiModule(ReactApplicationContext ctx) {
        super(ctx);
        this.context = ctx;
        this.cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public String getName() {
        return "DalleVoWifi";
    }

    @ReactMethod
    public void joinAp(String ssid, String passphrase, Promise promise) {
        // Checked first because WifiNetworkSpecifier does not exist before API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            promise.reject("unsupported", "WifiNetworkSpecifier requires Android 10 (API 29)");
            return;
        }
        if (ssid == null || ssid.isEmpty()) {
            promise.reject("bad_ssid", "ssid is empty");
            return;
        }

        // 已有 active callback 要先释放（防切 ap 时旧 callback 残留触发 onAvailable）
        teardownInternal();

        // 构造 specifier；password 空 → open AP；有 → WPA2-PSK
        WifiNetworkSpecifier.Builder specBuilder = new WifiNetworkSpecifier.Builder()
            .setSsid(ssid);
        if (passphrase != null && !passphrase.isEmpty()) {
            specBuilder.setWpa2Passphrase(passphrase);
        }
        WifiNetworkSpecifier spec = specBuilder.build();

        // Removing the internet capability means an access point with no upstream internet still
        // satisfies the request.
        NetworkRequest req = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(spec)
            .build();

        // promise 一次性 settle
        final boolean[] settled = {false};

        // The one-element array gives this anonymous class a mutable flag. Locking on it lets only
        // the first of onAvailable, onUnavailable or the requestNetwork exception settle the
        // promise; later arrivals return early.
        ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network net) {
                synchronized (settled) {
                    if (settled[0]) return;
                    settled[0] = true;
                }
                activeNetwork.set(net);
                // 把整个进程流量绑到这个 Network
                cm.bindProcessToNetwork(net);
                Log.i(TAG, "joinAp onAvailable, ssid=" + ssid);
                promise.resolve(true);
            }

            @Override
            public void onUnavailable() {
                synchronized (settled) {
                    if (settled[0]) return;
                    settled[0] = true;
                }
                Log.w(TAG, "joinAp onUnavailable (user denied or no signal)");
                promise.reject("join_failed", "User declined or network unavailable");
                // Only the network and the process binding are cleared; the callback stays in
                // activeCallback until the next joinAp or leaveAp unregisters it.
                clearActive();
            }

            // Only logs: the promise is already settled, and the process binding and stored
            // network remain until leaveAp or the next joinAp.
            @Override
            public void onLost(Network net) {
                Log.w(TAG, "joinAp onLost");
            }
        };

        // Stored before the request is made, so teardown can find the callback once it is
        // registered.
        activeCallback.set(cb);
        try {
            cm.requestNetwork(req, cb, (int) JOIN_TIMEOUT_MS);
        } catch (Exception e) {
            // The guard covers a callback that already settled the promise before the exception
            // reached here.
            synchronized (settled) {
                if (settled[0]) return;
                settled[0] = true;
            }
            clearActive();
            promise.reject("request_failed", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void leaveAp(String ssid, Promise promise) {
        // 忽略 ssid 参数，解绑并 release
        teardownInternal();
        // Resolves true even when no join was active.
        promise.resolve(true);
    }

    @ReactMethod
    public void isJoined(String ssid, Promise promise) {
        if (ssid == null || ssid.isEmpty()) {
            promise.resolve(false);
            return;
        }
        WifiManager wm = (WifiManager) context.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            promise.resolve(false);
            return;
        }
        WifiInfo info = wm.getConnectionInfo();
        if (info == null) {
            promise.resolve(false);
            return;
        }
        String current = info.getSSID();
        // WifiInfo.getSSID 会带双引号：`"MyWifi"`
        if (current != null && current.startsWith("\"") && current.endsWith("\"")) {
            // Example: "Lab-AP" with its surrounding quotes becomes Lab-AP; a value without both
            // quotes is compared unchanged.
            current = current.substring(1, current.length() - 1);
        }
        promise.resolve(ssid.equals(current));
    }

    private void teardownInternal() {
        // getAndSet swaps the reference atomically, so a given callback is handed to unregister by
        // only one caller.
        ConnectivityManager.NetworkCallback cb = activeCallback.getAndSet(null);
        if (cb != null) {
            try {
                // ConnectivityManager throws IllegalArgumentException for a callback that is not
                // registered, for example one already released or one whose request threw.
                cm.unregisterNetworkCallback(cb);
            } catch (IllegalArgumentException e) {
                // 已注销，忽略
            }
        }
        clearActive();
    }

    private void clearActive() {
        activeNetwork.set(null);
        try {
            // Passing null removes the process binding set in onAvailable, returning traffic to
            // the default network; it runs on every teardown, even when no join succeeded.
            cm.bindProcessToNetwork(null);
        } catch (Exception ignore) {}
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        teardownInternal();
    }
}
