/*
 * Turns BLE scan-result broadcasts into wake reports sent to a server. onReceive accepts only
 * intents whose action is ACTION_SCAN_RESULT and passes each ScanResult to processResult.
 * processResult looks for an Eddystone-UID frame first, then for a service UUID with the
 * c10b1000-0000-0000- prefix, and calls postBeaconWake at most once per result. postBeaconWake
 * reads the base URL and token from SharedPreferences and sends the JSON POST on a separate
 * thread. DalleVoBootReceiver registers the scan PendingIntent with this action, so the two action
 * strings must stay equal.
 */
package net.dallevo.beacon;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * BLE scanner から PendingIntent 経由でスキャン結果を受け取るレシーバ。
 *
 * <p>本レシーバは以下の 2 経路をハンドルする:</p>
 *
 * <ol>
 *   <li>Eddystone-UID (0xFEAA の Service Data, Frame = 0x00) —
 *       layout = <code>[frame(1)][calib(1)][ns(10 bytes hex)][inst(6 bytes hex)]</code></li>
 *   <li>DalleVo 独自 Service UUID
 *       (<code>c10b1000-0000-0000-NNNNNNNNNNNN</code>) —
 *       UUID の下位 16 桁 hex を peer_hash として送信</li>
 * </ol>
 *
 * <p>検出した情報は以下の SharedPreferences の値を使って
 * <code>/api/v1/location/beacon-wake/</code> に POST する:</p>
 *
 * <ul>
 *   <li><code>dallevo_beacon_prefs.api_base_url</code></li>
 *   <li><code>dallevo_beacon_prefs.wake_token</code></li>
 * </ul>
 */
public class DalleVoBLEScanReceiver extends BroadcastReceiver {

    private static final String TAG = "DalleVoBLEScan";

    /** スキャン用 PendingIntent の action。 */
    static final String ACTION_SCAN_RESULT = "net.dallevo.beacon.BLE_SCAN_RESULT";

    /** Eddystone の 16-bit Service UUID (0xFEAA)。 */
    private static final String FEAA_UUID = "0000feaa-0000-1000-8000-00805f9b34fb";

    /**
     * Each result in the list is handled in its own try block, so an exception from one result is
     * logged and the remaining results are still processed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!ACTION_SCAN_RESULT.equals(action)) return;

        // スキャン結果は ScanResult のリストとして配信される。
        ArrayList<ScanResult> list = intent.getParcelableArrayListExtra(
            BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        // When the list extra is missing or empty, a single ScanResult is read under the same
        // extra key instead, and only that one is processed.
        if (list == null || list.isEmpty()) {
            ScanResult single = intent.getParcelableExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            if (single != null) processResult(context, single);
            return;
        }
        for (ScanResult result : list) {
            try {
                processResult(context, result);
            } catch (Exception e) {
                Log.w(TAG, "process failed: " + e.getMessage());
            }
        }
    }

    /**
     * The early returns mean one result produces at most one POST, and an Eddystone-UID match
     * always takes priority over the UUID path.
     */
    private void processResult(Context context, ScanResult result) {
        if (result == null) return;
        ScanRecord record = result.getScanRecord();
        if (record == null) return;

        // (1) Eddystone の Service Data を解析
        Map<ParcelUuid, byte[]> serviceData = record.getServiceData();
        if (serviceData != null) {
            for (Map.Entry<ParcelUuid, byte[]> entry : serviceData.entrySet()) {
                ParcelUuid uuid = entry.getKey();
                byte[] data = entry.getValue();
                if (uuid == null || data == null) continue;
                String uuidStr = uuid.toString();
                // The minimum of 18 bytes is frame(1) + calib(1) + namespace(10) + instance(6).
                // Shorter data and non-UID frames fall through to the next entry.
                if (FEAA_UUID.equalsIgnoreCase(uuidStr) && data.length >= 18) {
                    int frame = data[0] & 0xFF;
                    if (frame == 0x00) {
                        // Eddystone-UID
                        String ns = bytesToHex(data, 2, 10);
                        String inst = bytesToHex(data, 12, 6);
                        postBeaconWake(context, ns, inst, null);
                        // Returning here also skips the service-UUID path below for this result.
                        return;
                    }
                }
            }
        }

        // (2) DalleVo 独自 Service UUID (c10b1000-...-NNNNNNNNNNNN) を解析
        List<ParcelUuid> serviceUuids = record.getServiceUuids();
        if (serviceUuids == null) return;
        for (ParcelUuid puuid : serviceUuids) {
            if (puuid == null) continue;
            // Lowercasing keeps the prefix test and the extracted hex independent of how the UUID
            // string is cased.
            String u = puuid.toString().toLowerCase();
            if (u.startsWith("c10b1000-0000-0000-")) {
                String hex = u.replace("-", "");
                // Removing the four hyphens from a 36-character UUID leaves 32 hex digits. For
                // example, c10b1000-0000-0000-abcd-0123456789ef becomes abcd0123456789ef after
                // substring(16).
                if (hex.length() == 32) {
                    String deviceIdSuffix = hex.substring(16);
                    postBeaconWake(context, null, null, deviceIdSuffix);
                    return;
                }
            }
        }
    }

    /**
     * Callers pass either the ns/inst pair or peerHash, with the other argument or arguments null.
     * Nothing is sent if either preference is missing or empty.
     */
    private void postBeaconWake(Context context, String ns, String inst, String peerHash) {
        SharedPreferences prefs =
            context.getSharedPreferences("dallevo_beacon_prefs", Context.MODE_PRIVATE);
        String apiBase = prefs.getString("api_base_url", null);
        String wakeToken = prefs.getString("wake_token", null);
        if (apiBase == null || apiBase.isEmpty() || wakeToken == null || wakeToken.isEmpty()) {
            Log.i(TAG, "skip beacon-wake: api_base or wake_token missing");
            return;
        }

        // The request runs on a new thread, so onReceive does not wait for network I/O.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(apiBase + "/api/v1/location/beacon-wake/");
                conn = (HttpURLConnection) url.openConnection();
                // The 5-second connect and read timeouts limit how long the worker thread can
                // block.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "DeviceWake " + wakeToken);

                // Keys are added only for non-null values. For example, an Eddystone match sends
                // namespace, instance and source, with no peer_hash.
                JSONObject body = new JSONObject();
                if (ns != null) body.put("namespace", ns);
                if (inst != null) body.put("instance", inst);
                if (peerHash != null) body.put("peer_hash", peerHash);
                body.put("source", "android-cold-wake");

                // The output stream is closed by try-with-resources before getResponseCode reads
                // the reply.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes());
                }
                // The status code is only logged and is not checked or retried.
                int code = conn.getResponseCode();
                Log.i(TAG, "beacon-wake POST code=" + code
                    + " ns=" + ns + " inst=" + inst + " peer_hash=" + peerHash);
            } catch (Exception e) {
                Log.w(TAG, "beacon-wake POST failed: " + e.getMessage());
            } finally {
                // Running disconnect in finally releases the connection on both the success and
                // failure paths.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Each byte becomes two lowercase hex digits. Masking with 0xFF avoids sign extension, so byte
     * -1 gives "ff". The 18-byte length check guarantees that offset+len stays in range for both
     * calls.
     */
    private static String bytesToHex(byte[] arr, int offset, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02x", arr[offset + i] & 0xFF));
        }
        return sb.toString();
    }
}
