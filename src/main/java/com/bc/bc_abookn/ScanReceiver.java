/*
 * Turns each background Bluetooth LE scan broadcast into the push service's own onLeScan callback,
 * passing the device, the signal strength and the raw advertisement bytes. Results then follow the
 * same path as the older scan.
 */
package com.bc.bc_abookn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanResult;

/**
 * Receives the background scan's results (API 26 and up) and hands each one to the push service's
 * beacon check, as the older scan path does.
 */
public class ScanReceiver extends BroadcastReceiver {

    /** The push service whose beacon check takes the results; set when it starts a background scan. */
    static CustomFirebaseMessagingService service;

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no service set there is no callback to take the results, so the broadcast is
        // dropped.
        if (service == null) {
            return;
        }
        try {
            for (ScanResult result : Xidsys_App.getRxBleClient(context).getBackgroundScanner().onScanResultReceived(intent)) {
                service.mLeScanCallback.onLeScan(result.getBleDevice().getBluetoothDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        } catch (BleScanException e) {
            // A failed scan is only logged; none of that broadcast's results reach the callback.
            Log.e("ScanReceiver", "scan failed", e);
        }
    }
}
