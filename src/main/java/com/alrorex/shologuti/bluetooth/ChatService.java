package com.alrorex.shologuti.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

// SKELETON: to be written for real
public class ChatService {
	public ChatService(Context context, Handler handler) {
	}

	public synchronized int getState() {
		return 0;
	}

	public synchronized void start() {
	}

	public synchronized void stop() {
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
	}

	public void write(byte[] out) {
	}
}
