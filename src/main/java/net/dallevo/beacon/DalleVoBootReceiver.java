/*
 * On boot completion or app update, re-registers a low-power BLE scan whose matches are delivered
 * to DalleVoBLEScanReceiver through a broadcast PendingIntent. The scan filters come from
 * DalleVoBeaconModule. Registration is skipped when Bluetooth is off or no LE scanner exists, and
 * failures are logged, never thrown.
 */
package net.dallevo.beacon;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

/**
 * 端末再起動・アプリ更新後にバックグラウンド BLE スキャンを再登録するための Receiver。
 */
public class DalleVoBootReceiver extends BroadcastReceiver {

    private static final String TAG = "DalleVoBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action makes this a no-op.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return;
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
            && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;

        try {
            BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
            if (adapter == null || !adapter.isEnabled()) {
                Log.i(TAG, "skip re-arm: bluetooth off");
                return;
            }
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                Log.i(TAG, "skip re-arm: no scanner");
                return;
            }

            // Because the filters come from DalleVoBeaconModule, this path scans for whatever that
            // helper defines.
            List<ScanFilter> filters = DalleVoBeaconModule.buildBleBackgroundScanFilters();
            ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();

            // The action must equal ACTION_SCAN_RESULT, or DalleVoBLEScanReceiver.onReceive
            // ignores the delivery.
            Intent scanIntent = new Intent(context, DalleVoBLEScanReceiver.class);
            scanIntent.setAction(DalleVoBLEScanReceiver.ACTION_SCAN_RESULT);
            // From Android 12 (S) onward, the PendingIntent must declare its mutability. It is
            // made mutable so the system can add scan results to its extras.
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingFlags |= PendingIntent.FLAG_MUTABLE;
            }
            // The same request code and intent combined with FLAG_UPDATE_CURRENT reuse one
            // PendingIntent on repeated re-arming.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, scanIntent, pendingFlags);

            // The returned status is only logged. A value of 0 means the scan started.
            int scanCode = scanner.startScan(filters, settings, pi);
            Log.i(TAG, "BLE PendingIntent scan re-armed after " + action
                + " (code=" + scanCode + ")");
        } catch (SecurityException se) {
            Log.w(TAG, "re-arm denied (BLUETOOTH_SCAN missing?): " + se.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "re-arm failed: " + e.getMessage());
        }
    }
}
