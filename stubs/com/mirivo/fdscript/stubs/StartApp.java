package com.mirivo.fdscript.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.ListAdapter;

import com.mirivo.fdscript.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

/**
 * The start that the README runs: under Robolectric, pairs a Bluetooth device named for the
 * printer stand-in, attaches the stand-in to the socket's streams, launches the launcher and
 * prints what its list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static final String NAME = "Printer stand-in";

    /** Pairs the stand-in and returns the Bluetooth socket that the app will use. */
    public static BluetoothSocket pairStandIn() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(device)));

        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        new PrinterStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        return socket;
    }

    @Test
    public void start() throws IOException {
        pairStandIn();
        ListAdapter list = Robolectric.setupActivity(DeviceListActivity.class).getListAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItem(i));
        }
    }
}
