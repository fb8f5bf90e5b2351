package com.alrorex.shologuti.bluetooth;

import android.app.Activity;

// SKELETON: to be written for real
public class DeviceListActivity extends Activity {
	public static String DEVICE_ADDRESS = "device_address";
	public static String DEVICE_NAME = "device_name";
}
