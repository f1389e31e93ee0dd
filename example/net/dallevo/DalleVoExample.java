/*
 * Runs each native module once under Robolectric and prints every promise result and JS event to
 * standard output, so the output reads as the JS side would see it. run turns the shadow Bluetooth
 * adapter on and then drives beacon, local server, Wi-Fi and wallet crypto in that order. It ends
 * by printing the SDK version and round-tripping one pane through PaneDto$$serializer. All modules
 * share reactContext, whose emitter prints events, and promise() labels each call's printed
 * outcome, so lines appear in call order. The OS side is played through shadow callbacks, a
 * PendingIntent and a broadcast, and idle() runs work posted to the main looper before the next
 * step.
 */
package net.dallevo;

import static net.dallevo.beacon.BleAir.ad;
import static net.dallevo.beacon.BleAir.hex;
import static net.dallevo.beacon.BleAir.scanResult;
import static net.dallevo.beacon.BleAir.uuids128;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.pelleza.internal.workflow.panes.data.PaneDto;
import com.pelleza.internal.workflow.panes.data.PaneDto$$serializer;

import expo.modules.kotlin.modules.ModuleDefinitionData;
import expo.modules.plaidlinksdk.PlaidSdkVersion;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import kotlinx.serialization.json.Json;

import net.dallevo.api.BeaconWakeApiServer;
import net.dallevo.beacon.DalleVoBeaconModule;
import net.dallevo.beacon.DalleVoBeaconPackage;
import net.dallevo.localserver.DalleVoLocalServerModule;
import net.dallevo.localserver.DalleVoLocalServerPackage;
import net.dallevo.walletcrypto.DalleVoWalletCryptoModule;
import net.dallevo.wifi.DalleVoWifiModule;
import net.dallevo.wifi.DalleVoWifiPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part for every job: Robolectric plays Android (the device's Bluetooth and network
 * stood in by its shadows), this class plays the JS side and the OS, and prints what the JS side
 * would see. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class DalleVoExample {
    /**
     * Handed both to the local API server and to the beacon module, so the module holds the same
     * token the server is built with.
     */
    private static final String WAKE_TOKEN = "wake-7f3a";
    private static final String PEER_UUID = "c10b1000-0000-0000-5eed-0123456789ab";
    /**
     * Written in the Bluetooth base UUID form, unlike PEER_UUID, which is a full custom 128-bit
     * UUID.
     */
    private static final String BATTERY_UUID = "0000180f-0000-1000-8000-00805f9b34fb";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each event a module emits is printed with its name and payload.
     */
    private final ReactApplicationContext reactContext = new ReactApplicationContext(
            app, (eventName, data) -> System.out.println("    JS event " + eventName + " " + data));

    @Test
    public void run() throws Exception {
        // Must come before beacon(). With the adapter off, every start call rejects with BT_OFF,
        // as the module test checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        beacon();
        localServer();
        wifi();
        walletCrypto();
        System.out.println("PlaidSdkVersion() -> " + new PlaidSdkVersion().invoke());
        // Keys are snake_case. headless_o_auth and events are empty objects, the only shape their
        // element-less serializers accept, and error_json is absent, so it takes its default.
        String json = "{\"id\":\"pane-1\",\"short_description\":\"Connect your bank\",\"pane_node_id\":\"node-9\","
                + "\"headless_o_auth\":{},\"sink\":{\"public_token\":\"public-sandbox-1\",\"metadata_json\":\"{}\","
                + "\"events\":{},\"result\":{\"callback\":\"done\",\"metadata\":{\"institution\":"
                + "{\"name\":\"First Bank\",\"institution_id\":\"ins_1\"}}}}}";
        // Json.Default leaves out default values when encoding, so the re-encoded line shows only
        // the keys whose values differ from their defaults.
        PaneDto pane = Json.Default.decodeFromString(PaneDto$$serializer.INSTANCE, json);
        System.out.println("pane decoded -> " + pane);
        System.out.println("pane encoded -> " + Json.Default.encodeToString(PaneDto$$serializer.INSTANCE, pane));
    }

    private void beacon() throws Exception {
        System.out.println("== DalleVoBeacon");
        // Index 0 is the beacon module, which the cast requires.
        DalleVoBeaconModule beacon =
                (DalleVoBeaconModule) new DalleVoBeaconPackage().createNativeModules(reactContext).get(0);
        BeaconWakeApiServer api = new BeaconWakeApiServer(WAKE_TOKEN);
        // The base URL and wake token are set before the background scan starts, so results
        // delivered later can be posted to this server.
        beacon.setApiBaseUrl(api.baseUrl(), promise("setApiBaseUrl(" + api.baseUrl() + ")"));
        beacon.setWakeToken(WAKE_TOKEN, promise("setWakeToken"));

        // The module test shows that two full 128-bit UUIDs are rejected as too large for one
        // advertisement. Here the second UUID is in base form instead.
        beacon.startServiceAdvertising(Arguments.fromList(Arrays.asList(PEER_UUID, BATTERY_UUID)),
                promise("startServiceAdvertising([peer, battery])"));
        // Lets the advertise start callback run, which settles the promise and emits the status
        // event before stopping.
        idle();
        beacon.stopServiceAdvertising(promise("stopServiceAdvertising"));
        // A 16-hex-character identity, the only length the module test shows going out as
        // manufacturer data under company id 0xFFFF.
        beacon.startServiceAdvertisingWithIdentity(Arguments.fromList(Arrays.asList(PEER_UUID)),
                "0123456789abcdef", promise("startServiceAdvertisingWithIdentity"));
        idle();
        beacon.stopServiceAdvertising(promise("stopServiceAdvertising"));
        // A 20-hex-character namespace and a 12-hex-character instance. The module test shows the
        // advertised frame is 00, e7, the 10 namespace bytes, then the 6 instance bytes.
        beacon.startEddystoneAdvertise("00112233445566778899", "a1b2c3d4e5f6", promise("startEddystoneAdvertise"));
        idle();
        beacon.stopEddystoneAdvertise(promise("stopEddystoneAdvertise"));

        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // AD type 0x09 carries the complete local name. The 0xFF manufacturer data starts with
        // company id ffff, and the module test shows only the bytes after it being reported, here
        // 0123456789abcdef.
        ScanResult peer = scanResult("AA:BB:CC:DD:EE:01", -58, uuids128(PEER_UUID),
                ad(0x09, "Club-7".getBytes(StandardCharsets.UTF_8)), ad(0xFF, hex("ffff0123456789abcdef")));
        // Mode 2 maps to SCAN_MODE_LOW_LATENCY, as the module test asserts.
        beacon.startServiceScanning(PEER_UUID, 2, promise("startServiceScanning(peer, low latency)"));
        // Plays the Bluetooth stack delivering one match. next() takes the only callback
        // registered, and 1 is CALLBACK_TYPE_ALL_MATCHES.
        shadowOf(scanner).getScanCallbacks().iterator().next().onScanResult(1, peer);
        beacon.startMultiServiceScanning(Arguments.fromList(Arrays.asList(BATTERY_UUID, PEER_UUID)), 1,
                promise("startMultiServiceScanning([battery, peer], balanced)"));
        // The multi-service scan replaced the single one, so next() now reaches the new scan's
        // callback. PEER is the only advertised UUID that is accepted, so it is the one reported.
        shadowOf(scanner).getScanCallbacks().iterator().next().onScanResult(1, peer);
        beacon.stopServiceScanning(promise("stopServiceScanning"));

        beacon.startBleBackgroundScan(promise("startBleBackgroundScan"));
        ArrayList<ScanResult> batch = new ArrayList<>();
        // A second advertiser sending an Eddystone UID frame. Type 0x03 lists 16-bit UUID aafe
        // (FEAA, least significant byte first), and the 0x16 service data after aafe holds the
        // same 18-byte frame that startEddystoneAdvertise builds from the arguments used above.
        batch.add(scanResult("AA:BB:CC:DD:EE:02", -70, ad(0x03, hex("aafe")),
                ad(0x16, hex("aafe00e700112233445566778899a1b2c3d4e5f6"))));
        batch.add(peer);
        System.out.println("Bluetooth stack delivers 2 results to the background scan's PendingIntent");
        // The background scan has no callback, only a PendingIntent. Sending it with
        // EXTRA_LIST_SCAN_RESULT is how the results reach the module, and get(0) is the scan that
        // startBleBackgroundScan registered.
        shadowOf(scanner).getActiveScans().get(0).pendingIntent().send(app, 0,
                new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, batch));
        // Runs the receiver that handles the sent intent.
        idle();
        // Expects exactly one posted body per delivered result, two here, waiting with 5000 passed
        // to nextBody each time.
        for (int i = 0; i < 2; i++) {
            System.out.println("API received POST /api/v1/location/beacon-wake/ " + api.nextBody(5000));
        }
        beacon.stopBleBackgroundScan(promise("stopBleBackgroundScan"));
        System.out.println("active background scans: " + shadowOf(scanner).getActiveScans().size());
        // After the stop, the boot broadcast is sent and the looper idled. get(0) in the next
        // print throws unless that broadcast left an active scan.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        System.out.println("after BOOT_COMPLETED, active background scans: " + shadowOf(scanner).getActiveScans().size()
                + ", filters " + shadowOf(scanner).getActiveScans().get(0).scanFilters());
        api.stop();
    }

    private void localServer() throws Exception {
        System.out.println("== DalleVoLocalServer");
        DalleVoLocalServerModule server =
                (DalleVoLocalServerModule) new DalleVoLocalServerPackage().createNativeModules(reactContext).get(0);
        int port;
        // Binding port 0 makes the OS pick a free port. Closing the socket releases it before
        // start uses it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server.start(port, promise("start(" + port + ")"));
        // One POST with a JSON body to the events path and one GET to another path, so the two
        // printed responses can be compared.
        request("POST", "http://127.0.0.1:" + port + "/api/wearables/zepp/events/", "{\"steps\":4200}");
        request("GET", "http://127.0.0.1:" + port + "/api/other/", null);
        // isRunning is asked before and after stop, so both states get printed.
        server.isRunning(promise("isRunning"));
        server.stop(promise("stop"));
        server.isRunning(promise("isRunning"));
    }

    private void wifi() {
        System.out.println("== DalleVoWifi");
        DalleVoWifiModule wifi = (DalleVoWifiModule) new DalleVoWifiPackage().createNativeModules(reactContext).get(0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // joinAp registers a network request. The OS answer is played on the next line by calling
        // the registered callback directly.
        wifi.joinAp("Club", "fairway-42", promise("joinAp(Club)"));
        System.out.println("OS answers the network request: available");
        // next() assumes joinAp registered exactly one callback. 42 is just the shadow network's
        // id.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(42));
        System.out.println("process bound to network " + cm.getBoundNetworkForProcess());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Club");
        // The connection info reports SSID Club, which isJoined then checks against.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        wifi.isJoined("Club", promise("isJoined(Club)"));
        wifi.leaveAp("Club", promise("leaveAp(Club)"));
        // Printed again so the process binding before and after leaveAp can be compared.
        System.out.println("process bound to network " + cm.getBoundNetworkForProcess());
    }

    private void walletCrypto() throws Exception {
        System.out.println("== DalleVoWalletCrypto");
        ModuleDefinitionData crypto = new DalleVoWalletCryptoModule().definition();
        // generate returns a map holding an id and a Base64 X.509 public key. The same id is later
        // passed to decrypt and discard.
        Map<?, ?> key = (Map<?, ?>) crypto.call("generate");
        System.out.println("generate -> id " + key.get("id") + ", publicKey " + key.get("publicKey"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // Both the OAEP digest and MGF1 are set to SHA-256, because the JCE default for
        // OAEPPadding is SHA-1. If the hash differs from the one the decrypting side uses,
        // decryption fails.
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode((String) key.get("publicKey"), Base64.NO_WRAP))),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] sealed = cipher.doFinal("wallet export key".getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 on one line. decrypt answers with Base64 plaintext, which is
        // decoded only for printing.
        String opened = (String) crypto.call("decrypt", key.get("id"), Base64.encodeToString(sealed, Base64.NO_WRAP));
        System.out.println("decrypt -> " + opened + " = \""
                + new String(Base64.decode(opened, Base64.NO_WRAP), StandardCharsets.UTF_8) + "\"");
        System.out.println("discard -> " + crypto.call("discard", key.get("id")));
        // Called after discard, once the key is no longer used.
        crypto.destroy();
    }

    /**
     * Sends one request and prints its status and body. A body is written, with a JSON content
     * type, only when one is given.
     */
    private static void request(String method, String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        // HttpURLConnection throws from getInputStream for status 400 and up, so those responses
        // are read from the error stream.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        in.transferTo(answer);
        conn.disconnect();
        System.out.println(method + " " + url + " -> " + code + " " + answer);
    }

    /**
     * Each call settles by printing under its label. The three-argument reject drops the throwable
     * and prints like the two-argument one.
     */
    private static Promise promise(String call) {
        return new Promise() {
            @Override public void resolve(Object value) {
                System.out.println(call + " -> " + value);
            }

            @Override public void reject(String code, String message) {
                System.out.println(call + " -> rejected " + code + ": " + message);
            }

            @Override public void reject(String code, String message, Throwable throwable) {
                reject(code, message);
            }
        };
    }

    private static void idle() {
        // Runs every task queued on the main looper, so results posted there are printed before
        // the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
