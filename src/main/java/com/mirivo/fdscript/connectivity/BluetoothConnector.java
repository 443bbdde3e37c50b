/*
 * Base connector for a Bluetooth link. It keeps the adapter and remote device for subclasses. Two
 * connectors count as equal when they target an equal device.
 */
package com.mirivo.fdscript.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

public abstract class BluetoothConnector extends AbstractConnector {

    private BluetoothAdapter mBtAdapter;
    private BluetoothDevice mBtDevice;

    public BluetoothConnector(Context context, BluetoothAdapter btAdapter, BluetoothDevice btDevice) {
        super(context);
        mBtAdapter = btAdapter;
        mBtDevice = btDevice;
    }
    
    public BluetoothDevice getBluetoothDevice() {
        return mBtDevice;
    }
    
    public BluetoothAdapter getBluetoothAdapter() {
        return mBtAdapter;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof BluetoothConnector) {
            // mBtDevice must be non-null here, or this comparison throws NullPointerException.
            return mBtDevice.equals(((BluetoothConnector)o).mBtDevice);
        }
        
        return false;
    }
}
