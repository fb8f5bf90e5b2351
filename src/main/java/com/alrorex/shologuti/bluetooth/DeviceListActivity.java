/*
 * Fills a list with bonded devices at start and adds devices a scan reports through the broadcast
 * receiver. Every row is added together with its device, so a row's position is also its index in
 * devices. The scan button stays disabled until discovery finishes. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.alrorex.shologuti.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alrorex.shologuti.R;

import java.util.ArrayList;

/**
 * Lists the paired devices and those found by a scan. A tap on one returns RESULT_OK with its
 * address and name.
 */
public class DeviceListActivity extends Activity {
	/**
	 * Extra keys under which the chosen device's address and name are returned.
	 */
	public static String DEVICE_ADDRESS = "device_address";
	public static String DEVICE_NAME = "device_name";

	private BluetoothAdapter bluetoothAdapter;
	private ArrayAdapter<String> listAdapter;
	/**
	 * Kept parallel to listAdapter: addDevice appends to both, so a tapped position picks its
	 * device here.
	 */
	private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A device already listed, such as a bonded one the scan finds again, is not added
				// twice.
				if (device != null && !devices.contains(device))
					addDevice(device);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				// Re-enables the button that the scan click disabled.
				findViewById(R.id.button_scan).setEnabled(true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		// The default result, so leaving without a tap returns RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		setTitle("Select a device");

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.devices);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Discovery is stopped before the result is returned.
				bluetoothAdapter.cancelDiscovery();
				BluetoothDevice device = devices.get(position);
				Intent intent = new Intent();
				intent.putExtra(DEVICE_ADDRESS, device.getAddress());
				intent.putExtra(DEVICE_NAME, device.getName());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				if (bluetoothAdapter.isDiscovering())
					bluetoothAdapter.cancelDiscovery();
				bluetoothAdapter.startDiscovery();
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);

		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
			addDevice(device);
	}

	private void addDevice(BluetoothDevice device) {
		devices.add(device);
		listAdapter.add(device.getName() + "\n" + device.getAddress());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bluetoothAdapter != null)
			bluetoothAdapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}
}
