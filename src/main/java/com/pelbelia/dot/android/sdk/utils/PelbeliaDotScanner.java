/*
 * Wraps the platform Bluetooth LE scanner to find devices that advertise the name "Pelbelia DOT"
 * and reports each match, with its signal strength, to a PelbeliaDotScannerCallback. The
 * constructor resolves the adapter and LE scanner once, startScan and stopScan fetch the scanner
 * again if it was unavailable, and onScanResult is where the system delivers results. The scan
 * mode field is only read inside startScan, so setScanMode must be called before startScan to take
 * effect. The scanner instance itself is the registered ScanCallback, so the same instance must be
 * used to stop the scan it started.
 */
package com.pelbelia.dot.android.sdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.RestrictTo;

import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotScannerCallback;

import java.util.ArrayList;
import java.util.List;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;
import static com.pelbelia.dot.android.sdk.utils.PelbeliaDotDebugger.DEBUG;
import static com.pelbelia.dot.android.sdk.utils.PelbeliaDotDebugger.TAG;

/**
 * The scanner class used to help scan Pelbelia DOTs.
 */
public class PelbeliaDotScanner extends ScanCallback {
    private static final int PELBELIA_COMPANY_ID = 0x0886;
    /**
     * Used as the system-side ScanFilter, so advertisements with any other name never reach
     * onScanResult.
     */
    private static final String PELBELIA_DOT_DEVICE_NAME = "Pelbelia DOT";


    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;
    private PelbeliaDotScannerCallback mScannerCb;

    /**
     * Stays LOW_POWER unless setScanMode changes it; a running scan keeps the mode it was started
     * with.
     */
    private int mScanMode = ScanSettings.SCAN_MODE_LOW_POWER;

    /**
     * Instantiates a new scanner.
     *
     * @param context The TAG context.
     * @param cb      The TAG scanner callback
     */
    public PelbeliaDotScanner(Context context, PelbeliaDotScannerCallback cb) {
        // Each early return leaves the fields null, so startScan and stopScan then return false
        // because mBluetoothAdapter is null.
        if (context == null) {
            if (DEBUG) Log.i(TAG, "PelbeliaDotScanner() - Context is null");
            return;
        }

        if (cb == null) {
            if (DEBUG) Log.i(TAG, "PelbeliaDotScanner() - PelbeliaDotScannerCb is null");
            return;
        }

        mScannerCb = cb;

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {
            if (DEBUG) Log.i(TAG, "PelbeliaDotScanner() - BluetoothManager is null");
            return;
        }

        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            if (DEBUG) Log.i(TAG, "PelbeliaDotScanner() - BluetoothAdapter is null");
            return;
        }

        // This can be null while Bluetooth is off, which is why startScan and stopScan fetch it
        // again.
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * Set the system scanning mode.
     *
     * @param scanMode One of ScanSettings.SCAN_MODE_LOW_POWER, SCAN_MODE_BALANCED and SCAN_MODE_LOW_LATENCY.
     */
    public void setScanMode(int scanMode) {
        // Relies on the platform constants LOW_POWER, BALANCED and LOW_LATENCY being 0, 1 and 2;
        // for example OPPORTUNISTIC (-1) or 5 both fall back to LOW_POWER instead of being
        // rejected.
        if (scanMode < ScanSettings.SCAN_MODE_LOW_POWER || scanMode > ScanSettings.SCAN_MODE_LOW_LATENCY) {
            mScanMode = ScanSettings.SCAN_MODE_LOW_POWER;
        } else {
            mScanMode = scanMode;
        }
    }

    /**
     * Start scanning.
     *
     * @return True Success, false failed.
     */
    public boolean startScan() {
        // A disabled adapter fails fast here rather than starting a scan that cannot run.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            if (DEBUG) Log.i(TAG, "startScan() - BluetoothAdapter is not enabled");
            return false;
        }

        if (mScanner != null) {
            ScanFilter filter = new ScanFilter.Builder().setDeviceName(PELBELIA_DOT_DEVICE_NAME).build();
            List<ScanFilter> scanFilter = new ArrayList<>();
            scanFilter.add(filter);

            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(mScanMode).build();
            // Passing this registers the instance as the ScanCallback, so matches arrive in
            // onScanResult.
            mScanner.startScan(scanFilter, scanSettings, this);
        } else {
            // Retried here because the scanner may have been unavailable when the constructor ran.
            mScanner = mBluetoothAdapter.getBluetoothLeScanner();

            if (mScanner == null) {
                if (DEBUG) Log.i(TAG, "startScan() - Scanner is null");
                return false;
            }

            ScanFilter filter = new ScanFilter.Builder().setDeviceName(PELBELIA_DOT_DEVICE_NAME).build();
            List<ScanFilter> scanFilter = new ArrayList<>();
            scanFilter.add(filter);

            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(mScanMode).build();
            mScanner.startScan(scanFilter, scanSettings, this);
        }

        return true;
    }

    /**
     * Stop scanning.
     *
     * @return True Success, false failed.
     */
    public boolean stopScan() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            if (DEBUG) Log.i(TAG, "stopScan() - BluetoothAdapter is not enabled");
            return false;
        }

        if (mScanner != null) {
            // Stops only the scan registered with this same callback instance.
            mScanner.stopScan(this);
        } else {
            mScanner = mBluetoothAdapter.getBluetoothLeScanner();

            if (mScanner == null) {
                if (DEBUG) Log.i(TAG, "stopScan() - Scanner is null");
                return false;
            }

            mScanner.stopScan(this);
        }

        return true;
    }

    /**
     * The callback method.
     * Check the scan record of each device and callback to the applications.
     *
     * @param callbackType Specify the type of result being reported. Will be one of the CALLBACK_TYPE_* constants
     * @param result       The scan result.
     */
    @RestrictTo(LIBRARY)
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // get advertising data
        ScanRecord scanRecord = result.getScanRecord();

        // Results without advertising data cannot be checked for name or manufacturer data, so
        // they are dropped.
        if (scanRecord == null) return;

        BluetoothDevice device = result.getDevice();
        String address = result.getDevice().getAddress();
        String name = scanRecord.getDeviceName();
        SparseArray<byte[]> manufacturer = scanRecord.getManufacturerSpecificData();
        // Both a name and manufacturer-specific data are required; a device missing either is
        // never reported.
        if (name == null || manufacturer == null) return;

        int rssi = result.getRssi();

        // SparseArray.indexOfKey returns a negative index when the key is absent, which selects
        // the fallback branch.
        int idx = manufacturer.indexOfKey(PELBELIA_COMPANY_ID);

        if (idx >= 0) {
            if (manufacturer.keyAt(idx) == PELBELIA_COMPANY_ID && mScannerCb != null) {
                if (DEBUG)
                    Log.i(TAG, "onScanResult() - name = " + name + ", address = " + address + ", rssi " + rssi);

                mScannerCb.onPelbeliaDotScanned(device, rssi);
            }
        } else {
            // Fall back to manufacturer data with company id 0.
            idx = manufacturer.indexOfKey(0);

            if (idx >= 0 && manufacturer.keyAt(idx) == 0 && mScannerCb != null) {
                if (DEBUG)
                    Log.i(TAG, "onScanResult() - name = " + name + ", address = " + address + ", rssi " + rssi);

                mScannerCb.onPelbeliaDotScanned(device, rssi);
            }
        }
    }
}
