/*
 * Tests the DalleVoBeacon native module under Robolectric through its promises, the onStatusChange
 * and onServiceDiscovered events that JsSide collects, and the shadow advertiser and scanner. Each
 * test gets a fresh JsSide and a fresh module from DalleVoBeaconPackage, with the adapter on.
 * Advertising results come back through the main looper, so the advertise helper idles it before a
 * promise is read. Scan starts, rejections and scan events settle without idling. Scans are driven
 * by calling the callback the shadow scanner registered, and the background scan is checked
 * through its filters and settings.
 */
package net.dallevo.beacon;

import static net.dallevo.beacon.BleAir.ad;
import static net.dallevo.beacon.BleAir.hex;
import static net.dallevo.beacon.BleAir.scanResult;
import static net.dallevo.beacon.BleAir.uuids128;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.ParcelUuid;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.dallevo.JsSide;
import net.dallevo.JsSide.Call;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams;

@RunWith(RobolectricTestRunner.class)
public class DalleVoBeaconModuleTest {
    static final String PEER = "c10b1000-0000-0000-5eed-0123456789ab";
    /**
     * A second full 128-bit UUID. Together with PEER, it makes an advertisement too large to send.
     */
    static final String OTHER = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * The 16-bit UUID FEAA in base form. It serves as both the service UUID and the service data
     * key of an Eddystone frame.
     */
    private static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

    private final JsSide js = new JsSide();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private DalleVoBeaconModule module;

    @Before
    public void setUp() {
        // The adapter is turned on before the module is made. everyStartRejectsWithBluetoothOff
        // turns it off again.
        shadowOf(adapter).setEnabled(true);
        module = (DalleVoBeaconModule) new DalleVoBeaconPackage().createNativeModules(js.context).get(0);
    }

    private static ReadableArray list(String... items) {
        return Arguments.fromList(Arrays.asList(items));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothLeAdvertiser advertiser() {
        return adapter.getBluetoothLeAdvertiser();
    }

    private BluetoothLeScanner scanner() {
        return adapter.getBluetoothLeScanner();
    }

    /**
     * A null identity picks the plain advertise call. The idle lets the start callback settle the
     * promise before it is returned.
     */
    private Call advertise(ReadableArray uuids, String identity) {
        Call call = new Call();
        if (identity == null) module.startServiceAdvertising(uuids, call);
        else module.startServiceAdvertisingWithIdentity(uuids, identity, call);
        idle();
        return call;
    }

    /**
     * Feeds one result advertising the given UUIDs, manufacturer data 0A0B0C0D under company id
     * ffff, service data holding only the 16-bit UUID 0f18 with no payload, and the name Club-7.
     * The event is read right away, because emitting happens inside onScanResult.
     */
    private Map<String, Object> discover(ScanCallback callback, String... uuids) {
        callback.onScanResult(1, scanResult("AA:BB:CC:DD:EE:01", -61, uuids128(uuids),
                ad(0xFF, hex("ffff0A0B0C0D")), ad(0x16, hex("0f18")), ad(0x09, "Club-7".getBytes())));
        return js.lastEvent("onServiceDiscovered");
    }

    @Test
    public void packageHandsOutTheModuleAndNoViews() {
        assertEquals("DalleVoBeacon", module.getName());
        assertTrue(new DalleVoBeaconPackage().createViewManagers(js.context).isEmpty());
    }

    @Test
    public void serviceAdvertisingStartsAndStops() {
        Call start = advertise(list(PEER), null);
        assertEquals("started", start.value);
        assertEquals(Collections.singletonList(ParcelUuid.fromString(PEER)),
                shadowOf(advertiser()).getLastAdvertisingData().getServiceUuids());
        assertEquals("started", js.lastEvent("onStatusChange").get("state"));
        Call stop = new Call();
        module.stopServiceAdvertising(stop);
        assertEquals("stopped", stop.value);
        // A count of 0 shows the stop withdrew the advertisement, not just the status.
        assertEquals(0, shadowOf(advertiser()).getAdvertisementRequestCount());
        assertEquals("service-advertising", js.lastEvent("onStatusChange").get("role"));
        assertEquals("stopped", js.lastEvent("onStatusChange").get("state"));
    }

    @Test
    public void identityHashGoesOutAsManufacturerDataOnlyWhenSixteenHex() {
        assertEquals("started", advertise(list(PEER), "0123456789abcdef").value);
        AdvertiseData data = shadowOf(advertiser()).getLastAdvertisingData();
        // The 16 hex characters become 8 bytes of manufacturer data under company id 0xFFFF.
        assertArrayEquals(hex("0123456789abcdef"), data.getManufacturerSpecificData().get(0xFFFF));
        assertEquals(1, shadowOf(advertiser()).getAdvertisementRequestCount());

        assertEquals("started", advertise(list(PEER), "0123").value);
        // A 4-character identity still starts advertising but adds no manufacturer data.
        assertEquals(0, shadowOf(advertiser()).getLastAdvertisingData().getManufacturerSpecificData().size());
        assertEquals("the earlier advertise is replaced", 1, shadowOf(advertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void eddystoneUidFrameStartsAndStops() {
        Call start = new Call();
        // The spaces around the namespace and the uppercase instance are both accepted. The frame
        // is 00, e7, the 10 namespace bytes, then the 6 instance bytes, 18 bytes in all.
        module.startEddystoneAdvertise(" 00112233445566778899 ", "A1B2C3D4E5F6", start);
        idle();
        assertEquals("started", start.value);
        AdvertiseData data = shadowOf(advertiser()).getLastAdvertisingData();
        assertEquals(Collections.singletonList(EDDYSTONE), data.getServiceUuids());
        assertArrayEquals(hex("00e700112233445566778899a1b2c3d4e5f6"), data.getServiceData().get(EDDYSTONE));
        Call stop = new Call();
        module.stopEddystoneAdvertise(stop);
        assertEquals("stopped", stop.value);
        assertEquals(0, shadowOf(advertiser()).getAdvertisementRequestCount());
        assertEquals("eddystone-advertising", js.lastEvent("onStatusChange").get("role"));
    }

    @Test
    public void badInputIsRejected() {
        // An empty list rejects with NO_UUIDS. A list holding only invalid entries, null included,
        // rejects with INVALID_UUID, whether or not an identity is given.
        assertEquals("NO_UUIDS", advertise(list(), null).code);
        assertEquals("NO_UUIDS", advertise(list(), "0123456789abcdef").code);
        assertEquals("INVALID_UUID", advertise(list("nope", null), null).code);
        assertEquals("INVALID_UUID", advertise(list("nope"), "0123456789abcdef").code);
        assertEquals("invalid entries are skipped", "started", advertise(list("nope", PEER), null).value);
        // The namespace is 19 characters, then the instance has a g, then the namespace has an x.
        // Each is rejected with BAD_HEX without idling.
        for (String[] hexes : new String[][] {{"0011223344556677889", "a1b2c3d4e5f6"},
                {"00112233445566778899", "a1b2c3d4e5fg"}, {"0x112233445566778899", "a1b2c3d4e5f6"}}) {
            Call call = new Call();
            module.startEddystoneAdvertise(hexes[0], hexes[1], call);
            assertEquals("BAD_HEX", call.code);
        }
        Call badUuid = new Call();
        // The scanning starts use their own codes. An all-invalid list gives BAD_UUIDS here, where
        // advertising gave INVALID_UUID.
        module.startServiceScanning("not-a-uuid", 0, badUuid);
        assertEquals("BAD_UUID", badUuid.code);
        Call noUuids = new Call();
        module.startMultiServiceScanning(list(), 0, noUuids);
        assertEquals("NO_UUIDS", noUuids.code);
        Call badUuids = new Call();
        module.startMultiServiceScanning(list("nope"), 0, badUuids);
        assertEquals("BAD_UUIDS", badUuids.code);
        // None of the failed scan starts registered a scan.
        assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
    }

    @Test
    public void everyStartRejectsWithBluetoothOff() {
        shadowOf(adapter).setEnabled(false);
        // Six Calls, one for each start method, and each is rejected with BT_OFF.
        List<Call> calls = Arrays.asList(new Call(), new Call(), new Call(), new Call(), new Call(), new Call());
        module.startServiceAdvertising(list(PEER), calls.get(0));
        module.startServiceAdvertisingWithIdentity(list(PEER), "0123456789abcdef", calls.get(1));
        module.startEddystoneAdvertise("00112233445566778899", "a1b2c3d4e5f6", calls.get(2));
        module.startServiceScanning(PEER, 0, calls.get(3));
        module.startMultiServiceScanning(list(PEER), 0, calls.get(4));
        module.startBleBackgroundScan(calls.get(5));
        for (Call call : calls) assertEquals("BT_OFF", call.code);
    }

    @Test
    public void payloadTooLargeForOneAdvertisementFails() {
        // Two full 128-bit UUIDs do not fit. Android's AdvertiseCallback uses 1 for data too
        // large, and that number shows up both in the message and in the status event's errorCode.
        Call call = advertise(list(PEER, OTHER), null);
        assertEquals("SERVICE_ADVERTISE_FAILED", call.code);
        assertEquals("code=1", call.message);
        Map<String, Object> status = js.lastEvent("onStatusChange");
        assertEquals("failed", status.get("state"));
        assertEquals(1, status.get("errorCode"));
    }

    @Test
    public void singleServiceScanEmitsEachDiscovery() {
        Call call = new Call();
        // An uppercase UUID is accepted, and the filter equals the parsed lowercase one. Mode 2
        // gives LOW_LATENCY.
        module.startServiceScanning(PEER.toUpperCase(), 2, call);
        assertEquals("started", call.value);
        ScanParams scan = shadowOf(scanner()).getActiveScans().get(0);
        assertEquals(ParcelUuid.fromString(PEER), scan.scanFilters().get(0).getServiceUuid());
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());

        // The scan is for PEER, but the result advertises OTHER first, and OTHER is what gets
        // reported. Manufacturer data is the bytes after company id ffff in lowercase hex, so
        // 0A0B0C0D becomes 0a0b0c0d.
        Map<String, Object> found = discover(scan.scanCallback(), OTHER, PEER);
        assertEquals("first advertised UUID", OTHER, found.get("uuid"));
        assertEquals("AA:BB:CC:DD:EE:01", found.get("peripheralId"));
        assertEquals(-61, found.get("rssi"));
        assertEquals("Club-7", found.get("localName"));
        assertEquals("0a0b0c0d", found.get("manufacturerData"));
        ReadableArray services = (ReadableArray) found.get("services");
        assertEquals(OTHER, services.getString(0));
        assertEquals(PEER, services.getString(1));
        assertTrue("empty service data is left out",
                ((com.facebook.react.bridge.WritableMap) found.get("serviceData")).toHashMap().isEmpty());
        // When no UUID is advertised, the UUID that was scanned for is reported.
        assertEquals("requested UUID when none is advertised", PEER, discover(scan.scanCallback()).get("uuid"));

        Call stop = new Call();
        module.stopServiceScanning(stop);
        assertEquals("stopped", stop.value);
        assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
    }

    @Test
    public void multiServiceScanPrefersAnAcceptedUuidAndReplacesTheRunningScan() {
        // Mode -1 gives LOW_POWER.
        module.startServiceScanning(PEER, -1, new Call());
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER,
                shadowOf(scanner()).getActiveScans().get(0).scanSettings().getScanMode());
        Call call = new Call();
        // nope is skipped, which leaves 2 filters. Mode 5 gives LOW_LATENCY, and the earlier scan
        // is replaced, so only 1 stays active.
        module.startMultiServiceScanning(list(OTHER, "nope", PEER), 5, call);
        assertEquals("started", call.value);
        assertEquals(1, shadowOf(scanner()).getActiveScans().size());
        ScanParams scan = shadowOf(scanner()).getActiveScans().get(0);
        assertEquals(2, scan.scanFilters().size());
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
        // The result advertises the battery UUID first, but only PEER is accepted, so PEER is
        // reported.
        assertEquals(PEER, discover(scan.scanCallback(), "0000180f-0000-1000-8000-00805f9b34fb", PEER).get("uuid"));
        // With nothing advertised, OTHER, the first accepted UUID, is reported.
        assertEquals(OTHER, discover(scan.scanCallback()).get("uuid"));
    }

    @Test
    public void valuesPushedFromJsAreStoredAndEmptyOnesRemoved() {
        // The preferences file and keys that the module writes to.
        SharedPreferences prefs = js.context.getSharedPreferences("dallevo_beacon_prefs", Context.MODE_PRIVATE);
        Call call = new Call();
        module.setWakeToken("wake-1", call);
        module.setApiBaseUrl("http://127.0.0.1:8000", call);
        // One Call is reused for both setters, so this checks the value from setApiBaseUrl.
        assertEquals(true, call.value);
        assertEquals("wake-1", prefs.getString("wake_token", null));
        assertEquals("http://127.0.0.1:8000", prefs.getString("api_base_url", null));
        // An empty token and a null URL each remove their key instead of storing it.
        module.setWakeToken("", call);
        module.setApiBaseUrl(null, call);
        assertFalse(prefs.contains("wake_token"));
        assertFalse(prefs.contains("api_base_url"));
    }

    @Test
    public void backgroundScanRegistersAPendingIntentAndStops() {
        Call start = new Call();
        module.startBleBackgroundScan(start);
        assertEquals("started", start.value);
        ScanParams scan = shadowOf(scanner()).getActiveScans().get(0);
        // A null callback shows this scan delivers its results through a PendingIntent.
        assertNull(scan.scanCallback());
        // The filters must equal those built by the static buildBleBackgroundScanFilters.
        assertEquals(DalleVoBeaconModule.buildBleBackgroundScanFilters(), scan.scanFilters());
        assertEquals(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scan.scanSettings().getCallbackType());

        Call stop = new Call();
        module.stopBleBackgroundScan(stop);
        assertEquals("stopped", stop.value);
        // Stopping removes the PendingIntent scan too.
        assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
    }
}
