package com.pelbelia.dot.android.sdk.interfaces;

import android.bluetooth.BluetoothGattCallback;

import androidx.annotation.RestrictTo;

/**
 * A compatible callback class of BluetoothGattCallback used for importing the OTA package.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class OtaBluetoothGattCallback extends BluetoothGattCallback {

    /**
     * onCheckOtaUpdates check Ota updates.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public abstract void onCheckOtaUpdates();

    /**
     * onDisconnect properly disconnect after doing firmware update or cancel pending dfu
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public abstract void onDisconnect();
}
