/*
 * Tests Wi-Fi joining by playing the system's side by hand. joinAp files a network request, and
 * the shadowed ConnectivityManager records it along with its callback. Each test then calls
 * onAvailable or onUnavailable itself. Results are read from Call objects, process binding from
 * getBoundNetworkForProcess, and registration from the shadow's callback set. isJoined is checked
 * against WifiManager's connection info.
 */
package net.dallevo.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import java.util.Set;

import net.dallevo.JsSide;
import net.dallevo.JsSide.Call;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DalleVoWifiModuleTest.RequestKeepingConnectivityManager.class)
public class DalleVoWifiModuleTest {
    /** Keeps the last network request, which Robolectric's own shadow doesn't show. */
    @Implements(ConnectivityManager.class)
    public static class RequestKeepingConnectivityManager extends ShadowConnectivityManager {
        /**
         * Static so tests can read it without the shadow instance. It is not reset between tests,
         * so it is read only right after a join.
         */
        static NetworkRequest lastRequest;

        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest request, NetworkCallback callback, int timeoutMs) {
            lastRequest = request;
            // Calling super keeps the callback registered in Robolectric's set, which callbacks()
            // reads.
            super.requestNetwork(request, callback, timeoutMs);
        }
    }

    private final JsSide js = new JsSide();
    /**
     * A network object for the tests to hand to the callbacks.
     */
    private final Network network = ShadowNetwork.newInstance(42);
    private ConnectivityManager cm;
    private DalleVoWifiModule module;

    @Before
    public void setUp() {
        cm = (ConnectivityManager) js.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        module = (DalleVoWifiModule) new DalleVoWifiPackage().createNativeModules(js.context).get(0);
    }

    private Set<NetworkCallback> callbacks() {
        return shadowOf(cm).getNetworkCallbacks();
    }

    private Call join(String ssid, String passphrase) {
        Call call = new Call();
        module.joinAp(ssid, passphrase, call);
        return call;
    }

    private Object isJoined(String ssid) {
        Call call = new Call();
        module.isJoined(ssid, call);
        return call.value;
    }

    @Test
    public void joinIsJoinedAndLeave() {
        Call join = join("Club", "fairway-42");
        NetworkRequest request = RequestKeepingConnectivityManager.lastRequest;
        assertTrue(request.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        // The request asks for Wi-Fi without the internet capability, and its specifier equals one
        // built from the same SSID and WPA2 passphrase.
        assertFalse(request.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        assertEquals(new WifiNetworkSpecifier.Builder().setSsid("Club").setWpa2Passphrase("fairway-42").build(),
                request.getNetworkSpecifier());
        // Standing in for the system, this resolves the join with true and binds the process to
        // the network.
        callbacks().iterator().next().onAvailable(network);
        assertEquals(true, join.value);
        assertEquals(network, cm.getBoundNetworkForProcess());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Club");
        shadowOf((WifiManager) js.context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // SSID matching is exact: a different case or an empty SSID gives false.
        assertEquals(true, isJoined("Club"));
        assertEquals(false, isJoined("club"));
        assertEquals(false, isJoined(""));

        Call leave = new Call();
        // leaveAp resolves true, unregisters the callback and unbinds the process.
        module.leaveAp("Club", leave);
        assertEquals(true, leave.value);
        assertTrue(callbacks().isEmpty());
        assertNull(cm.getBoundNetworkForProcess());
    }

    @Test
    public void emptySsidIsRejected() {
        // An empty SSID is rejected before any request is filed.
        assertEquals("bad_ssid", join("", "pw").code);
        assertTrue(callbacks().isEmpty());
    }

    @Test
    public void unavailableRejectsAndOnlyTheFirstAnswerCounts() {
        // A null passphrase still files a request.
        Call join = join("Club", null);
        NetworkCallback callback = callbacks().iterator().next();
        // Binding first makes the unbinding on failure visible.
        cm.bindProcessToNetwork(network);
        // onUnavailable settles the join as join_failed. The later onAvailable neither resolves it
        // nor binds again.
        callback.onUnavailable();
        callback.onAvailable(network);
        assertEquals("join_failed", join.code);
        assertNull(join.value);
        assertNull(cm.getBoundNetworkForProcess());
    }

    @Test
    public void aNewJoinOrDestroyReleasesTheEarlierRequest() {
        join("Club", null);
        NetworkCallback first = callbacks().iterator().next();
        // The second join unregisters the first callback, leaving exactly one.
        join("Range", null);
        assertEquals(1, callbacks().size());
        assertFalse(callbacks().contains(first));
        // Destroy unregisters the pending request.
        module.onCatalystInstanceDestroy();
        assertTrue(callbacks().isEmpty());
    }
}
