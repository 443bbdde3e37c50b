/*
 * Shows the bonded Bluetooth devices by name and connects the one tapped. Because names are built
 * from mDevices in the same order, a list position indexes both. A tap runs three steps in order:
 * it connects through BluetoothSppConnector, hands the connector to FiscalPrinterManager, then
 * starts ScriptActivity. An IOException from any of these becomes a toast, and the list stays
 * open.
 */
package com.mirivo.fdscript;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.mirivo.fdscript.connectivity.BluetoothSppConnector;
import com.mirivo.fdscript.fiscalprinter.FiscalPrinterManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The start: lists the paired Bluetooth devices. Tapping one connects the printer and opens the
 * script screen.
 */
public class DeviceListActivity extends ListActivity
{
	private BluetoothAdapter mBtAdapter;
	private ArrayList<BluetoothDevice> mDevices;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// The bonded set is copied into a list so that its order is fixed once and matches the
		// adapter rows.
		mDevices = new ArrayList<BluetoothDevice>(mBtAdapter.getBondedDevices());

		ArrayList<String> names = new ArrayList<String>();
		for (BluetoothDevice device : mDevices) {
			names.add(device.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// A new connector is made per tap. If connect throws, init and startActivity are both
		// skipped.
		BluetoothSppConnector connector = new BluetoothSppConnector(this, mBtAdapter, mDevices.get(position));
		try {
			connector.connect();
			FiscalPrinterManager.init(connector);
			startActivity(new Intent(this, ScriptActivity.class));
		} catch (IOException e) {
			Toast.makeText(this, "IOException: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
