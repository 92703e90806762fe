package com.pelbelia.dot.android.sdk.interfaces;

import android.bluetooth.BluetoothGattCallback;

import androidx.annotation.RestrictTo;

import com.pelbelia.dataprocessor.XsDataPacket;
import com.pelbelia.dot.android.sdk.events.PelbeliaDotData;

/**
 * A compatible callback class of BluetoothGattCallback used for importing the MFM package.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class MfmBluetoothGattCallback extends BluetoothGattCallback {

    /**
     * Processes XsDataPacket and PelbeliaDotData information from MFM packages.
     *
     * @param xsDataPacket An XsDataPacket object which include necessary information of matching.
     * @param pelbeliaDotData An PelbeliaDotData object which stuff with processed data.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public abstract void onProcessMfm(XsDataPacket xsDataPacket, PelbeliaDotData pelbeliaDotData);
}
