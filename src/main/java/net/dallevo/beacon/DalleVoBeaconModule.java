/*
 * Exposes Android Bluetooth LE advertising and scanning to React Native JavaScript as
 * promise-returning methods, plus two preference setters. Each start method checks that the
 * adapter exists and is enabled, fetches the advertiser or scanner into a field on first use,
 * stops the earlier session held in the matching callback field, builds settings and data, then
 * starts. The callback fields are the shared state the stop methods depend on, because the
 * platform stops a session by the same callback object it was started with. Advertising promises
 * settle inside the callback, while foreground scans resolve as soon as startScan returns. Scan
 * hits and status changes reach JavaScript as device events through buildDiscoveryMap, emitStatus
 * and emit. The background scan is keyed by a PendingIntent instead of a callback field, so
 * stopping it rebuilds an equal intent to find it.
 */
package net.dallevo.beacon;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Native BLE module for the Club Logic beacon: service advertising, Eddystone
 * advertising and service scanning.
 *
 * Starting an advertise or scan first stops any leftover one of the same kind.
 * Status-change events are emitted so JS can update its active flag.
 */
public class DalleVoBeaconModule extends ReactContextBaseJavaModule {
    /**
     * Log tag for scan failures and for event emits that throw.
     */
    private static final String TAG = "DalleVoBeacon";

    /**
     * Used for SharedPreferences, for building PendingIntents and for looking up the JS event
     * emitter; it is assigned once in the constructor.
     */
    private final ReactApplicationContext context;

    /**
     * Stays null when the system has no Bluetooth service; every start method checks it first and
     * rejects with BT_OFF.
     */
    private BluetoothAdapter adapter;
    /**
     * Fetched on the first advertise request and reused afterwards; service and Eddystone
     * advertising share this one instance.
     */
    private BluetoothLeAdvertiser advertiser;
    /**
     * Fetched on the first scan request and shared by the foreground scans and the PendingIntent
     * background scan.
     */
    private BluetoothLeScanner scanner;

    /**
     * Holds the live service advertise session, or null. Both service-advertising methods write
     * it, so starting either one replaces a session started by the other.
     */
    private AdvertiseCallback serviceAdvertiseCallback;
    /**
     * Kept apart from the service callback, so Eddystone and service advertising can run at the
     * same time and be stopped independently.
     */
    private AdvertiseCallback eddystoneAdvertiseCallback;
    /**
     * Shared by single-UUID and multi-UUID scanning, so only one foreground service scan runs at a
     * time.
     */
    private ScanCallback serviceScanCallback;

    /**
     * Serves as the advertised service UUID, as the key for the Eddystone frame's service data,
     * and as the first background scan filter.
     */
    private static final ParcelUuid EDDYSTONE_SERVICE_UUID =
            ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");

    // SharedPreferences storage for values pushed from JS.
    private static final String PREFS_NAME = "dallevo_beacon_prefs";
    /**
     * Preference keys written by setWakeToken and setApiBaseUrl; nothing in this class reads them
     * back.
     */
    private static final String KEY_WAKE_TOKEN = "wake_token";
    private static final String KEY_API_BASE_URL = "api_base_url";

    /**
     * Only resolves the adapter; the advertiser and scanner are fetched later, by the first call
     * that needs them, after its enabled check has passed.
     */
    public DalleVoBeaconModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        BluetoothManager bm = (BluetoothManager)
                reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service leaves adapter null rather than throwing, so the module
        // still loads and each call rejects instead.
        if (bm != null) adapter = bm.getAdapter();
    }

    @Override
    public String getName() {
        // Name under which React Native registers this module for JavaScript.
        return "DalleVoBeacon";
    }

    // ============================================================
    //  Service advertising
    // ============================================================

    @ReactMethod
    public void startServiceAdvertising(ReadableArray uuids, Promise promise) {
        // Checked on every call, not only at construction, because Bluetooth can be switched off
        // between calls.
        if (adapter == null || !adapter.isEnabled()) {
            promise.reject("BT_OFF", "Bluetooth adapter is not available or off");
            return;
        }
        if (advertiser == null) {
            // Kept once obtained; a null result leaves the field null, so the next call tries
            // again.
            advertiser = adapter.getBluetoothLeAdvertiser();
        }
        if (advertiser == null) {
            promise.reject("NO_ADVERTISER", "Device does not support BLE advertising");
            return;
        }
        // An empty array is rejected before anything is stopped, so a bad call leaves the current
        // advertising running.
        if (uuids == null || uuids.size() == 0) {
            promise.reject("NO_UUIDS", "At least one UUID is required");
            return;
        }

        // Stop any prior service advertising first.
        if (serviceAdvertiseCallback != null) {
            // An exception while stopping the earlier session is ignored so it cannot block the
            // new start; the field is cleared either way.
            try { advertiser.stopAdvertising(serviceAdvertiseCallback); } catch (Exception ignored) {}
            serviceAdvertiseCallback = null;
        }

        // Only the service UUIDs go into the payload; the device name and TX power level are left
        // out.
        AdvertiseData.Builder builder = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false);

        // Counts UUIDs that parsed. Null and malformed entries are skipped one by one, so ["bad",
        // a valid UUID] advertises just the valid one.
        int count = 0;
        for (int i = 0; i < uuids.size(); i++) {
            String s = uuids.getString(i);
            if (s == null) continue;
            try {
                UUID u = UUID.fromString(s);
                builder.addServiceUuid(new ParcelUuid(u));
                count++;
            } catch (Exception ex) {
                // ignore invalid UUID entries
            }
        }
        // Reached when every entry was null or malformed, e.g. ["x", null]; the earlier session
        // was already stopped above, so nothing is advertising after this rejection.
        if (count == 0) {
            promise.reject("INVALID_UUID", "No valid UUIDs in array");
            return;
        }

        // Low-power mode, medium TX power and non-connectable: scanners can see the UUIDs but
        // cannot connect.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(false)
                .build();

        AdvertiseData data = builder.build();

        // The promise settles here rather than after startAdvertising, because the platform
        // reports the outcome asynchronously. Keeping this callback in the field is what later
        // lets stopServiceAdvertising stop this session.
        serviceAdvertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                emitStatus("service-advertising", "started");
                promise.resolve("started");
            }

            @Override
            public void onStartFailure(int errorCode) {
                // The failure event adds errorCode to the role and state pair, which emitStatus
                // cannot carry, so JS can clear its active flag and see the platform code.
                WritableMap p = Arguments.createMap();
                p.putString("role", "service-advertising");
                p.putString("state", "failed");
                p.putInt("errorCode", errorCode);
                emit("onStatusChange", p);
                promise.reject("SERVICE_ADVERTISE_FAILED", "code=" + errorCode);
            }
        };

        // Only a missing runtime permission is turned into a rejection here; success or failure
        // otherwise arrives through the callback above.
        try {
            advertiser.startAdvertising(settings, data, serviceAdvertiseCallback);
        } catch (SecurityException se) {
            promise.reject("NO_BT_PERMISSION", "BLUETOOTH_ADVERTISE permission not granted", se);
        }
    }

    /**
     * Service advertising that also stamps an identity hash (8 bytes / 16 hex
     * chars) into manufacturer data, alongside the advertised service UUIDs.
     */
    @ReactMethod
    public void startServiceAdvertisingWithIdentity(
            ReadableArray uuids, String identityHashHex, Promise promise) {
        // Same checks, stop step and UUID parsing as startServiceAdvertising; only the
        // manufacturer-data step below differs.
        if (adapter == null || !adapter.isEnabled()) {
            promise.reject("BT_OFF", "Bluetooth adapter is not available or off");
            return;
        }
        if (advertiser == null) {
            advertiser = adapter.getBluetoothLeAdvertiser();
        }
        if (advertiser == null) {
            promise.reject("NO_ADVERTISER", "Device does not support BLE advertising");
            return;
        }
        if (uuids == null || uuids.size() == 0) {
            promise.reject("NO_UUIDS", "At least one UUID is required");
            return;
        }

        // Stop any prior service advertising first.
        if (serviceAdvertiseCallback != null) {
            // Writes the same field as startServiceAdvertising, so this replaces either kind of
            // service advertising.
            try { advertiser.stopAdvertising(serviceAdvertiseCallback); } catch (Exception ignored) {}
            serviceAdvertiseCallback = null;
        }

        AdvertiseData.Builder builder = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false);

        int count = 0;
        for (int i = 0; i < uuids.size(); i++) {
            String s = uuids.getString(i);
            if (s == null) continue;
            try {
                UUID u = UUID.fromString(s);
                builder.addServiceUuid(new ParcelUuid(u));
                count++;
            } catch (Exception ex) {
                // ignore invalid UUID entries
            }
        }
        if (count == 0) {
            promise.reject("INVALID_UUID", "No valid UUIDs in array");
            return;
        }

        // Parse the identity hash hex (16 hex chars -> 8 bytes) and stamp it as
        // manufacturer-specific data. Company ID 0xFFFF is the test/private ID.
        if (identityHashHex != null && identityHashHex.length() == 16) {
            // Any other length, or null, skips stamping silently and advertises the UUIDs only.
            try {
                byte[] idBytes = new byte[8];
                for (int i = 0; i < 8; i++) {
                    // Two hex characters per byte: for i = 2 the pair is characters 4 and 5.
                    String hex = identityHashHex.substring(i * 2, i * 2 + 2);
                    // parseInt with radix 16 yields 0..255 and the cast keeps the low 8 bits, so
                    // "ff" becomes byte -1.
                    idBytes[i] = (byte) Integer.parseInt(hex, 16);
                }
                // A non-hex pair throws before this line runs, so a partly parsed ID is never
                // added.
                builder.addManufacturerData(0xFFFF, idBytes);
            } catch (Exception ex) {
                // Identity stamping is best-effort; never fail the advertise.
            }
        }

        // Same settings as plain service advertising.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(false)
                .build();

        AdvertiseData data = builder.build();

        // Failure events use the role service-advertising, as the plain method does, so events
        // alone do not show which of the two methods failed.
        serviceAdvertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                emitStatus("service-advertising", "started");
                promise.resolve("started");
            }

            @Override
            public void onStartFailure(int errorCode) {
                WritableMap p = Arguments.createMap();
                p.putString("role", "service-advertising");
                p.putString("state", "failed");
                p.putInt("errorCode", errorCode);
                emit("onStatusChange", p);
                promise.reject("SERVICE_ADVERTISE_FAILED", "code=" + errorCode);
            }
        };

        try {
            advertiser.startAdvertising(settings, data, serviceAdvertiseCallback);
        } catch (SecurityException se) {
            promise.reject("NO_BT_PERMISSION", "BLUETOOTH_ADVERTISE permission not granted", se);
        }
    }

    @ReactMethod
    public void stopServiceAdvertising(Promise promise) {
        // Emits stopped and resolves even when nothing was running, so JS can call it at any time
        // to reset its flag.
        if (advertiser != null && serviceAdvertiseCallback != null) {
            try { advertiser.stopAdvertising(serviceAdvertiseCallback); } catch (Exception ignored) {}
            serviceAdvertiseCallback = null;
        }
        emitStatus("service-advertising", "stopped");
        promise.resolve("stopped");
    }

    // ============================================================
    //  Eddystone advertise (broadcasts the namespace + instance)
    // ============================================================

    @ReactMethod
    public void startEddystoneAdvertise(String namespace, String instance, Promise promise) {
        if (adapter == null || !adapter.isEnabled()) {
            promise.reject("BT_OFF", "Bluetooth adapter is not available or off");
            return;
        }
        if (advertiser == null) {
            advertiser = adapter.getBluetoothLeAdvertiser();
        }
        if (advertiser == null) {
            promise.reject("NO_ADVERTISER", "Device does not support BLE advertising");
            return;
        }

        // hexToBytes requires exactly 20 hex characters for the namespace and 12 for the instance;
        // a null from either rejects before any running Eddystone session is touched.
        byte[] nsBytes = hexToBytes(namespace, 10);
        byte[] instBytes = hexToBytes(instance, 6);
        if (nsBytes == null || instBytes == null) {
            promise.reject("BAD_HEX", "namespace must be 20 hex chars and instance 12 hex chars");
            return;
        }

        // Eddystone-UID frame:
        //   [0]   0x00 frame type
        //   [1]   0xE7 TX power at 0m
        //   [2..11]  namespace (10 bytes)
        //   [12..17] instance  (6 bytes)
        byte[] frame = new byte[18];
        frame[0] = 0x00;
        // This is a fixed byte and does not follow the advertise TX power level chosen below.
        frame[1] = (byte) 0xE7;
        // Namespace fills bytes 2..11 and instance bytes 12..17, covering all 18; hexToBytes has
        // already guaranteed both lengths, so neither copy can run past its array.
        System.arraycopy(nsBytes, 0, frame, 2, 10);
        System.arraycopy(instBytes, 0, frame, 12, 6);

        // Stop any prior Eddystone advertising first.
        if (eddystoneAdvertiseCallback != null) {
            // Same stop-before-start step as service advertising, but on the Eddystone field only.
            try { advertiser.stopAdvertising(eddystoneAdvertiseCallback); } catch (Exception ignored) {}
            eddystoneAdvertiseCallback = null;
        }

        // The payload is fixed: the Eddystone service UUID plus its 18-byte frame as service data.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(EDDYSTONE_SERVICE_UUID)
                .addServiceData(EDDYSTONE_SERVICE_UUID, frame)
                .build();

        // TX power is LOW here against MEDIUM for service advertising; mode and non-connectable
        // match.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW)
                .setConnectable(false)
                .build();

        // Same settle-in-callback pattern as service advertising, with its own role and rejection
        // code.
        eddystoneAdvertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                emitStatus("eddystone-advertising", "started");
                promise.resolve("started");
            }

            @Override
            public void onStartFailure(int errorCode) {
                WritableMap p = Arguments.createMap();
                p.putString("role", "eddystone-advertising");
                p.putString("state", "failed");
                p.putInt("errorCode", errorCode);
                emit("onStatusChange", p);
                promise.reject("EDDYSTONE_ADVERTISE_FAILED", "code=" + errorCode);
            }
        };

        try {
            advertiser.startAdvertising(settings, data, eddystoneAdvertiseCallback);
        } catch (SecurityException se) {
            promise.reject("NO_BT_PERMISSION", "BLUETOOTH_ADVERTISE permission not granted", se);
        }
    }

    @ReactMethod
    public void stopEddystoneAdvertise(Promise promise) {
        // Emits stopped and resolves even when no Eddystone session exists.
        if (advertiser != null && eddystoneAdvertiseCallback != null) {
            try { advertiser.stopAdvertising(eddystoneAdvertiseCallback); } catch (Exception ignored) {}
            eddystoneAdvertiseCallback = null;
        }
        emitStatus("eddystone-advertising", "stopped");
        promise.resolve("stopped");
    }

    /**
     * Returns null for null input, a wrong length after trimming, or any non-hex character; case
     * does not matter. Example: "0A1b" with expectedBytes 2 becomes "0a1b", giving hi 0 lo 10 ->
     * 0x0A and hi 1 lo 11 -> 0x1B.
     */
    private static byte[] hexToBytes(String hex, int expectedBytes) {
        if (hex == null) return null;
        // Trimming tolerates surrounding whitespace, but inner spaces or dashes still fail the
        // length or digit check.
        String clean = hex.trim().toLowerCase();
        if (clean.length() != expectedBytes * 2) return null;
        byte[] out = new byte[expectedBytes];
        for (int i = 0; i < expectedBytes; i++) {
            // Character.digit returns -1 for a non-hex character, which the next check turns into
            // a null result.
            int hi = Character.digit(clean.charAt(i * 2), 16);
            int lo = Character.digit(clean.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) return null;
            // High nibble shifted left 4 and OR-ed with the low one: hi 15, lo 15 gives 255, cast
            // to byte -1.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    // ============================================================
    //  Service scanning
    // ============================================================

    @ReactMethod
    public void startServiceScanning(String uuid, int scanMode, Promise promise) {
        if (adapter == null || !adapter.isEnabled()) {
            promise.reject("BT_OFF", "Bluetooth adapter is not available or off");
            return;
        }
        if (scanner == null) {
            scanner = adapter.getBluetoothLeScanner();
        }
        if (scanner == null) {
            promise.reject("NO_SCANNER", "Device does not support BLE scanning");
            return;
        }

        // Parsed before the old scan is stopped, so a bad UUID leaves the current scan running; a
        // null uuid throws inside UUID.fromString and is rejected here too.
        final ParcelUuid targetUuid;
        try {
            targetUuid = new ParcelUuid(UUID.fromString(uuid));
        } catch (Exception e) {
            promise.reject("BAD_UUID", "Invalid UUID: " + uuid, e);
            return;
        }

        // Stop any existing service scan first.
        if (serviceScanCallback != null) {
            try { scanner.stopScan(serviceScanCallback); } catch (Exception ignored) {}
            serviceScanCallback = null;
        }

        // Negative selects low power; anything above SCAN_MODE_LOW_LATENCY is clamped to it. With
        // the platform values low power 0, balanced 1, low latency 2, a scanMode of 5 becomes 2
        // and -1 becomes 0.
        int mode = scanMode >= 0 ? scanMode : ScanSettings.SCAN_MODE_LOW_POWER;
        if (mode > ScanSettings.SCAN_MODE_LOW_LATENCY) {
            mode = ScanSettings.SCAN_MODE_LOW_LATENCY;
        }

        ScanSettings settings = new ScanSettings.Builder().setScanMode(mode).build();
        // The filter makes the platform deliver only advertisements that list this service UUID.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(targetUuid).build();

        // Lowercased once, so the fallback uuid in each event has the same lowercase form
        // buildDiscoveryMap gives advertised UUIDs.
        final String lowerUuid = uuid.toLowerCase();

        // Each match is forwarded as an onServiceDiscovered event with no deduplication, so
        // repeated advertisements from one device produce repeated events.
        serviceScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result == null) return;
                WritableMap out = buildDiscoveryMap(result, lowerUuid, null);
                emit("onServiceDiscovered", out);
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A scan failure only emits a failed status; the promise has already resolved by
                // then.
                Log.w(TAG, "service scan failed errorCode=" + errorCode);
                WritableMap p = Arguments.createMap();
                p.putString("role", "service-scan");
                p.putString("state", "failed");
                p.putInt("errorCode", errorCode);
                emit("onStatusChange", p);
            }
        };

        // Unlike advertising, the promise resolves as soon as startScan returns, because scan
        // failures come later through onScanFailed.
        try {
            scanner.startScan(Collections.singletonList(filter), settings, serviceScanCallback);
        } catch (SecurityException se) {
            promise.reject("NO_BT_PERMISSION", "BLUETOOTH_SCAN permission not granted", se);
            return;
        }
        emitStatus("service-scan", "started");
        promise.resolve("started");
    }

    @ReactMethod
    public void stopServiceScanning(Promise promise) {
        // Like the advertise stops, emits stopped and resolves even when no scan was running.
        if (scanner != null && serviceScanCallback != null) {
            try { scanner.stopScan(serviceScanCallback); } catch (Exception ignored) {}
            serviceScanCallback = null;
        }
        emitStatus("service-scan", "stopped");
        promise.resolve("stopped");
    }

    @ReactMethod
    public void startMultiServiceScanning(ReadableArray uuids, int scanMode, Promise promise) {
        if (adapter == null || !adapter.isEnabled()) {
            promise.reject("BT_OFF", "Bluetooth adapter is not available or off");
            return;
        }
        if (scanner == null) {
            scanner = adapter.getBluetoothLeScanner();
        }
        if (scanner == null) {
            promise.reject("NO_SCANNER", "Device does not support BLE scanning");
            return;
        }
        if (uuids == null || uuids.size() == 0) {
            promise.reject("NO_UUIDS", "At least one UUID is required");
            return;
        }

        // One filter per valid UUID; the platform matches an advertisement against any of them.
        // lowerUuids keeps the same entries in lowercase for resolving which one matched.
        List<ScanFilter> filters = new ArrayList<>();
        final List<String> lowerUuids = new ArrayList<>();
        for (int i = 0; i < uuids.size(); i++) {
            String raw = uuids.getString(i);
            if (raw == null) continue;
            try {
                ParcelUuid pu = new ParcelUuid(UUID.fromString(raw));
                filters.add(new ScanFilter.Builder().setServiceUuid(pu).build());
                lowerUuids.add(raw.toLowerCase());
            } catch (Exception ignored) {
                // skip invalid entries
            }
        }
        // Reached when every entry was null or malformed; the running scan is untouched because
        // the stop comes after this check.
        if (filters.isEmpty()) {
            promise.reject("BAD_UUIDS", "No valid UUIDs in the array");
            return;
        }

        // Same field as startServiceScanning, so a multi-UUID scan replaces a single-UUID one and
        // the other way round.
        if (serviceScanCallback != null) {
            try { scanner.stopScan(serviceScanCallback); } catch (Exception ignored) {}
            serviceScanCallback = null;
        }

        int mode = scanMode >= 0 ? scanMode : ScanSettings.SCAN_MODE_LOW_POWER;
        if (mode > ScanSettings.SCAN_MODE_LOW_LATENCY) {
            mode = ScanSettings.SCAN_MODE_LOW_LATENCY;
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(mode).build();

        serviceScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result == null) return;
                // The first accepted UUID is only the fallback when the advertisement lists no
                // service UUIDs; buildDiscoveryMap prefers an advertised UUID found in lowerUuids.
                WritableMap out = buildDiscoveryMap(result,
                        lowerUuids.isEmpty() ? "" : lowerUuids.get(0), lowerUuids);
                emit("onServiceDiscovered", out);
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.w(TAG, "multi-service scan failed errorCode=" + errorCode);
                WritableMap p = Arguments.createMap();
                p.putString("role", "service-scan");
                p.putString("state", "failed");
                p.putInt("errorCode", errorCode);
                emit("onStatusChange", p);
            }
        };

        try {
            scanner.startScan(filters, settings, serviceScanCallback);
        } catch (SecurityException se) {
            promise.reject("NO_BT_PERMISSION", "BLUETOOTH_SCAN permission not granted", se);
            return;
        }
        emitStatus("service-scan", "started");
        promise.resolve("started");
    }

    // ============================================================
    //  Persisted values pushed from JS
    // ============================================================

    @ReactMethod
    public void setWakeToken(String token, Promise promise) {
        // Writes to a private preferences file; null or an empty string removes the key instead of
        // storing an empty value.
        try {
            android.content.SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor e = prefs.edit();
            if (token != null && !token.isEmpty()) {
                e.putString(KEY_WAKE_TOKEN, token);
            } else {
                e.remove(KEY_WAKE_TOKEN);
            }
            // apply() commits to memory at once and writes to disk asynchronously, so the promise
            // resolves before the disk write finishes.
            e.apply();
            promise.resolve(true);
        } catch (Exception ex) {
            // Any exception while opening or editing the preferences becomes a rejection carrying
            // its message.
            promise.reject("WAKE_TOKEN_SET_FAILED", ex.getMessage(), ex);
        }
    }

    @ReactMethod
    public void setApiBaseUrl(String baseUrl, Promise promise) {
        // Same pattern as setWakeToken, under its own key in the same preferences file.
        try {
            android.content.SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor e = prefs.edit();
            if (baseUrl != null && !baseUrl.isEmpty()) {
                e.putString(KEY_API_BASE_URL, baseUrl);
            } else {
                e.remove(KEY_API_BASE_URL);
            }
            e.apply();
            promise.resolve(true);
        } catch (Exception ex) {
            promise.reject("API_BASE_URL_SET_FAILED", ex.getMessage(), ex);
        }
    }

    // ============================================================
    //  Background BLE scan: a PendingIntent-based scan whose matches
    //  are delivered as net.dallevo.beacon.BLE_SCAN_RESULT broadcasts
    //  to DalleVoBLEScanReceiver.
    // ============================================================

    @ReactMethod
    public void startBleBackgroundScan(Promise promise) {
        // The whole body sits in one try, so unexpected runtime exceptions reject with
        // BLE_BG_SCAN_FAILED instead of reaching the bridge.
        try {
            if (adapter == null || !adapter.isEnabled()) {
                promise.reject("BT_OFF", "Bluetooth adapter is not available or off");
                return;
            }
            if (scanner == null) {
                scanner = adapter.getBluetoothLeScanner();
            }
            if (scanner == null) {
                promise.reject("NO_SCANNER", "Device does not support BLE scanning");
                return;
            }

            // Two filters, and an advertisement matching either one is delivered.
            List<ScanFilter> filters = buildBleBackgroundScanFilters();

            // CALLBACK_TYPE_ALL_MATCHES delivers every matching advertisement, not only first
            // sightings.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .build();

            // Component, action and request code 0 identify this scan; stopBleBackgroundScan has
            // to build an equal intent to find the same PendingIntent.
            Intent intent = new Intent(context, DalleVoBLEScanReceiver.class);
            intent.setAction(DalleVoBLEScanReceiver.ACTION_SCAN_RESULT);
            int piFlags;
            // From Android 12 a PendingIntent must declare its mutability; it is mutable so the
            // system can add scan results as extras when it fires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent, so a repeated
                // start keeps a single identity.
                piFlags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, piFlags);

            // No field records this scan; the PendingIntent is its only handle. A non-zero code
            // still resolves, e.g. 2 gives "started-code=2", so JS has to inspect the string.
            int code = scanner.startScan(filters, settings, pi);
            // startScan returns 0 on success, a non-zero error code otherwise.
            promise.resolve(code == 0 ? "started" : ("started-code=" + code));
        } catch (SecurityException se) {
            // Caught before the generic handler so a missing permission gets its own code.
            promise.reject("NO_BT_PERMISSION", "BLUETOOTH_SCAN permission not granted", se);
        } catch (Exception e) {
            promise.reject("BLE_BG_SCAN_FAILED", e.getMessage(), e);
        }
    }

    // The ScanFilter set the background BLE scan registers with startScan(...).
    static List<ScanFilter> buildBleBackgroundScanFilters() {
        // Filter 1: Eddystone (0xFEAA).
        ScanFilter eddystoneFilter = new ScanFilter.Builder()
                .setServiceUuid(EDDYSTONE_SERVICE_UUID)
                .build();

        // Filter 2: service UUIDs whose top 64 bits match c10b1000-0000-0000.
        ParcelUuid prefixUuid = new ParcelUuid(UUID.fromString("c10b1000-0000-0000-0000-000000000000"));
        // The mask compares the first 64 bits and ignores the last 64, so
        // c10b1000-0000-0000-1234-56789abcdef0 matches the prefix whatever its last two groups
        // hold.
        ParcelUuid prefixMask = new ParcelUuid(UUID.fromString("ffffffff-ffff-ffff-0000-000000000000"));
        ScanFilter prefixFilter = new ScanFilter.Builder()
                .setServiceUuid(prefixUuid, prefixMask)
                .build();

        // Static and package-private, so it can be called without a module instance; each call
        // builds new filter objects.
        List<ScanFilter> filters = new ArrayList<>(2);
        filters.add(eddystoneFilter);
        filters.add(prefixFilter);
        return filters;
    }

    @ReactMethod
    public void stopBleBackgroundScan(Promise promise) {
        try {
            // Fetches a scanner if needed, because no field tracks the background scan and only
            // the PendingIntent does; adapter may still be null.
            if (scanner == null) {
                if (adapter != null) scanner = adapter.getBluetoothLeScanner();
            }
            if (scanner == null) {
                // Resolves rather than rejects, so JS gets no-scanner as a normal outcome.
                promise.resolve("no-scanner");
                return;
            }
            Intent intent = new Intent(context, DalleVoBLEScanReceiver.class);
            intent.setAction(DalleVoBLEScanReceiver.ACTION_SCAN_RESULT);
            int piFlags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // FLAG_NO_CREATE returns the existing PendingIntent or null, so stopping never
                // creates one; the intent and request code 0 must equal those of the start call
                // for the lookup to succeed.
                piFlags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE;
            } else {
                piFlags = PendingIntent.FLAG_NO_CREATE;
            }
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, piFlags);
            // Null means no matching PendingIntent exists; stopped is resolved anyway.
            if (pi != null) {
                scanner.stopScan(pi);
            }
            promise.resolve("stopped");
        } catch (Exception e) {
            promise.reject("BLE_BG_SCAN_STOP_FAILED", e.getMessage(), e);
        }
    }

    // ============================================================
    //  Helpers
    // ============================================================

    private WritableMap buildDiscoveryMap(ScanResult result, String fallbackUuid, List<String> acceptedLower) {
        // Advertised UUIDs are lowercased so they compare equal to the lowercased UUIDs that came
        // from JS.
        List<String> serviceUuidsList = new ArrayList<>();
        if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
            for (ParcelUuid pu : result.getScanRecord().getServiceUuids()) {
                if (pu != null) serviceUuidsList.add(pu.toString().toLowerCase());
            }
        }

        // The first advertised UUID wins, else the fallback; with an accept list, the first
        // advertised UUID in that list wins. Example: advertised [a, b] with accepted [b, c] gives
        // b; advertised [] gives the fallback.
        String resolvedUuid = !serviceUuidsList.isEmpty() ? serviceUuidsList.get(0) : fallbackUuid;
        if (acceptedLower != null && !acceptedLower.isEmpty()) {
            for (String candidate : serviceUuidsList) {
                if (acceptedLower.contains(candidate)) {
                    resolvedUuid = candidate;
                    break;
                }
            }
        }

        // A missing scan record or name gives an empty string, so localName is always a string.
        String localName = (result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null)
                ? result.getScanRecord().getDeviceName() : "";

        String mfrHex = "";
        if (result.getScanRecord() != null) {
            // Only manufacturer data under 0xFFFF is read, the same ID
            // startServiceAdvertisingWithIdentity writes its 8 bytes under.
            byte[] mfrData = result.getScanRecord().getManufacturerSpecificData(0xFFFF);
            if (mfrData != null && mfrData.length > 0) {
                StringBuilder mfrB = new StringBuilder(mfrData.length * 2);
                // Each byte becomes two lowercase hex digits; %02x formats a byte by its unsigned
                // value, so (byte) -1 gives "ff".
                for (byte b : mfrData) mfrB.append(String.format("%02x", b));
                mfrHex = mfrB.toString();
            }
        }

        WritableMap serviceDataMap = Arguments.createMap();
        if (result.getScanRecord() != null && result.getScanRecord().getServiceData() != null) {
            for (Map.Entry<ParcelUuid, byte[]> entry : result.getScanRecord().getServiceData().entrySet()) {
                ParcelUuid key = entry.getKey();
                byte[] value = entry.getValue();
                // Entries with a null key or an empty value are dropped, so serviceData never
                // holds empty strings.
                if (key == null || value == null || value.length == 0) continue;
                StringBuilder valB = new StringBuilder(value.length * 2);
                for (byte b : value) valB.append(String.format("%02x", b));
                // Keys are the full lowercase UUID string, e.g.
                // 0000feaa-0000-1000-8000-00805f9b34fb for Eddystone data.
                serviceDataMap.putString(key.toString().toLowerCase(), valB.toString());
            }
        }

        WritableMap out = Arguments.createMap();
        out.putString("uuid", resolvedUuid);
        out.putArray("services", Arguments.fromList(serviceUuidsList));
        // peripheralId is the device's Bluetooth address, or an empty string when the result
        // carries no device.
        out.putString("peripheralId", result.getDevice() != null ? result.getDevice().getAddress() : "");
        out.putInt("rssi", result.getRssi());
        out.putString("localName", localName);
        out.putString("manufacturerData", mfrHex);
        out.putMap("serviceData", serviceDataMap);
        return out;
    }

    /**
     * Started and stopped events carry only role and state; failure events are built inline
     * because they add errorCode.
     */
    private void emitStatus(String role, String state) {
        WritableMap p = Arguments.createMap();
        p.putString("role", role);
        p.putString("state", state);
        emit("onStatusChange", p);
    }

    /**
     * Every event goes through RCTDeviceEventEmitter; an exception is logged and dropped so it
     * never propagates out of an advertise or scan callback.
     */
    private void emit(String eventName, WritableMap params) {
        try {
            context.getJSModule(
                    com.facebook.react.modules.core.DeviceEventManagerModule
                            .RCTDeviceEventEmitter.class
            ).emit(eventName, params);
        } catch (Exception e) {
            Log.w(TAG, "emit(" + eventName + ") failed: " + e.getMessage());
        }
    }

    // Required boilerplate for native event emitters.
    @ReactMethod public void addListener(String eventName) {}
    /**
     * Both bodies are empty, so events are emitted whether or not any JS listener is registered.
     */
    @ReactMethod public void removeListeners(Integer count) {}
}
