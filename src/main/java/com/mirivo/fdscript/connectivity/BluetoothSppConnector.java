/*
 * Opens an RFCOMM socket to the device given to the constructor, using SPP_UUID as the service
 * record. It then serves that socket's streams and close to callers. connect() must come first:
 * until then mSocket is null.
 */
package com.mirivo.fdscript.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Connects to its device over an RFCOMM socket with the serial port profile.
 */
public class BluetoothSppConnector extends BluetoothConnector {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket mSocket;

    public BluetoothSppConnector(Context context, BluetoothAdapter btAdapter, BluetoothDevice btDevice) {
        super(context, btAdapter, btDevice);
    }

    public void connect() throws IOException {
        // Discovery is cancelled first, since a running discovery slows connection attempts.
        getBluetoothAdapter().cancelDiscovery();
        mSocket = getBluetoothDevice().createRfcommSocketToServiceRecord(SPP_UUID);
        // Blocks until the socket is connected, or throws IOException.
        mSocket.connect();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        mSocket.close();
    }
}
