/*
 * Drives the beacon module's two manifest receivers under Robolectric. setUp starts a background
 * BLE scan, and each test either fires that scan's PendingIntent with scan results or sends a boot
 * broadcast. A local wake API server records each POST the receivers make. Broadcasts are followed
 * by idling the main looper, so receivers finish before assertions. nextWake then waits on the
 * server, since posts are made off the test thread. setUp sets the base URL and token before
 * starting the scan, so results delivered in a test can be posted at once.
 */
package net.dallevo.beacon;

import static net.dallevo.beacon.BleAir.ad;
import static net.dallevo.beacon.BleAir.hex;
import static net.dallevo.beacon.BleAir.scanResult;
import static net.dallevo.beacon.BleAir.uuids128;
import static net.dallevo.beacon.DalleVoBeaconModuleTest.PEER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;

import net.dallevo.JsSide;
import net.dallevo.JsSide.Call;
import net.dallevo.api.BeaconWakeApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams;

/** The two receivers, reached by broadcast through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class DalleVoReceiversTest {
    private static final String TOKEN = "wake-9";
    /**
     * Advertisement whose service data the tests expect back as namespace 00112233445566778899 and
     * instance a1b2c3d4e5f6; the second test uses a shortened copy of the same data.
     */
    private static final byte[] EDDYSTONE_UID = ad(0x16, hex("aafe00e700112233445566778899a1b2c3d4e5f6"));

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private DalleVoBeaconModule module;
    private BeaconWakeApiServer api;

    @Before
    public void setUp() throws Exception {
        // Bluetooth must be on for the scan in setUp to start; the last test turns it off to show
        // that boot then arms nothing.
        shadowOf(adapter).setEnabled(true);
        // The module is obtained through its package, as the host would load it, with the test JS
        // context.
        module = (DalleVoBeaconModule) new DalleVoBeaconPackage().createNativeModules(new JsSide().context).get(0);
        api = new BeaconWakeApiServer(TOKEN);
        module.setApiBaseUrl(api.baseUrl(), new Call());
        module.setWakeToken(TOKEN, new Call());
        // Starting the scan registers the PendingIntent that activeScan and deliver use.
        module.startBleBackgroundScan(new Call());
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private ScanParams activeScan() {
        // One scan is expected to be active, so index 0 is the module's; this throws if the scan
        // was stopped and not rearmed.
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
    }

    /** The Bluetooth stack delivering results through the background scan's PendingIntent. */
    private void deliver(ScanResult... results) throws Exception {
        // Results go in as an ArrayList under the platform's EXTRA_LIST_SCAN_RESULT key, the form
        // used for batched results.
        activeScan().pendingIntent().send(app, 0, new Intent().putParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(Arrays.asList(results))));
        // Idling runs the receiver on the main looper before the test starts waiting for posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject nextWake() throws Exception {
        // Waits up to 5000 ms; a null body means no wake came, and callers then fail on null
        // rather than pass.
        String body = api.nextBody(5000);
        return body == null ? null : new JSONObject(body);
    }

    @Test
    public void scanResultsArePostedAsBeaconWakes() throws Exception {
        deliver(scanResult("AA:BB:CC:DD:EE:02", -70, ad(0x03, hex("aafe")), EDDYSTONE_UID),
                scanResult("AA:BB:CC:DD:EE:03", -64, uuids128(PEER)));
        // Each POST goes out on its own thread, so they may arrive in either order.
        JSONObject first = nextWake();
        JSONObject second = nextWake();
        // Only the Eddystone wake has a namespace key, so it tells the two bodies apart whatever
        // their arrival order.
        JSONObject eddystone = first.has("namespace") ? first : second;
        JSONObject peer = first.has("namespace") ? second : first;
        assertEquals("00112233445566778899", eddystone.getString("namespace"));
        assertEquals("a1b2c3d4e5f6", eddystone.getString("instance"));
        assertEquals("android-cold-wake", eddystone.getString("source"));
        // Exactly three keys, so nothing else is added to an Eddystone wake.
        assertEquals(3, eddystone.length());
        assertEquals("5eed0123456789ab", peer.getString("peer_hash"));
        // The peer wake carries one key besides peer_hash.
        assertEquals(2, peer.length());
    }

    @Test
    public void oneWakePerResultWithEddystoneFirstAndShortFramesSkipped() throws Exception {
        // This one result carries both PEER and a full Eddystone frame, and the Eddystone wake is
        // expected from it.
        deliver(scanResult("AA:BB:CC:DD:EE:04", -60, uuids128(PEER), EDDYSTONE_UID));
        assertEquals("00112233445566778899", nextWake().getString("namespace"));
        // Upper-case PEER still yields the same lower-case hash. The 13-byte service data, shorter
        // than the 20 bytes of EDDYSTONE_UID, gives no Eddystone wake, so the peer wake is posted
        // instead.
        deliver(scanResult("AA:BB:CC:DD:EE:05", -60, uuids128(PEER.toUpperCase()),
                ad(0x16, hex("aafe00e7001122334455667788"))));
        assertEquals("5eed0123456789ab", nextWake().getString("peer_hash"));
        // A UUID whose last two groups spell the expected hash, but which is not PEER, posts
        // nothing.
        deliver(scanResult("AA:BB:CC:DD:EE:06", -60, uuids128("c10b1000-0000-0001-5eed-0123456789ab")));
        // The short 700 ms wait also shows that no second wake was left over from the first two
        // results.
        assertNull(api.nextBody(700));
    }

    @Test
    public void aSingleResultUnderTheExtraIsHandled() throws Exception {
        // A lone ScanResult is put as a Parcelable, not a list, under the same key.
        activeScan().pendingIntent().send(app, 0, new Intent().putExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                scanResult("AA:BB:CC:DD:EE:07", -60, uuids128(PEER))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5eed0123456789ab", nextWake().getString("peer_hash"));
    }

    @Test
    public void nothingIsPostedWithoutBaseUrlOrTokenOrForAnotherAction() throws Exception {
        // An empty token, then an empty base URL, then a foreign action each post nothing; one
        // bounded wait at the end checks all three.
        module.setWakeToken("", new Call());
        deliver(scanResult("AA:BB:CC:DD:EE:08", -60, uuids128(PEER)));
        module.setWakeToken(TOKEN, new Call());
        module.setApiBaseUrl("", new Call());
        deliver(scanResult("AA:BB:CC:DD:EE:09", -60, uuids128(PEER)));
        module.setApiBaseUrl(api.baseUrl(), new Call());
        // An explicit intent reaches the scan receiver despite its action, so only the receiver's
        // own action check keeps it from posting.
        app.sendBroadcast(new Intent("net.dallevo.beacon.OTHER", null, app, DalleVoBLEScanReceiver.class)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                        new ArrayList<>(Arrays.asList(scanResult("AA:BB:CC:DD:EE:0A", -60, uuids128(PEER))))));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(api.nextBody(700));
    }

    @Test
    public void bootRearmsTheBackgroundScan() {
        // Stopping first means any scan active afterwards was armed by the boot receiver.
        module.stopBleBackgroundScan(new Call());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The rearmed scan uses the module's own filters and a PendingIntent carrying the scan
        // receiver's action.
        assertEquals(DalleVoBeaconModule.buildBleBackgroundScanFilters(), activeScan().scanFilters());
        assertEquals(DalleVoBLEScanReceiver.ACTION_SCAN_RESULT,
                shadowOf(activeScan().pendingIntent()).getSavedIntent().getAction());
        // The package-replaced broadcast also rearms, and a count of one shows that a single scan
        // results.
        module.stopBleBackgroundScan(new Call());
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void bootArmsNothingForAnotherActionOrWithBluetoothOff() {
        // After the setUp scan is stopped, neither the locked-boot action nor BOOT_COMPLETED with
        // Bluetooth off may leave a scan.
        module.stopBleBackgroundScan(new Call());
        // The manifest's filter keeps other actions away, so this one is handed over directly.
        new DalleVoBootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }
}
