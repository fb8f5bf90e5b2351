/*
 * The state field is guarded by this object's monitor, and each change through setState posts
 * MESSAGE_STATE_CHANGE with the new state as arg1. start runs two accept threads and connect runs
 * a ConnectThread. Whichever of them gets a socket first calls connected(), which stops every
 * other thread and leaves one ConnectedThread. That thread reads until the link fails. A failure
 * goes through fail(), which sets STATE_NONE without a state-change message.
 */
package com.alrorex.shologuti.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alrorex.helper.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth link between two devices: it listens for an incoming RFCOMM connection (secure and
 * insecure), connects to a device, and once connected reads in its own thread. Everything is
 * reported to the handler with PlayBluetoothActivity's MESSAGE_* codes.
 */
public class ChatService {
	private String TAG = "@ChatService";

	// Name and app UUID of the service record, one per mode
	private static final String NAME_SECURE = "SholoGutiSecure";
	private static final String NAME_INSECURE = "SholoGutiInsecure";
	private static final UUID UUID_SECURE = UUID.fromString("5c4f9a62-3d1e-4b8a-9f27-6e0d8c1b2a41");
	private static final UUID UUID_INSECURE = UUID.fromString("8e2d7b14-6a3c-4f59-b0e8-1d9c4a7f3e52");

	// 0 none, 1 listening, 2 connecting, 3 connected
	static final int STATE_NONE = 0, STATE_LISTEN = 1, STATE_CONNECTING = 2, STATE_CONNECTED = 3;

	private final BluetoothAdapter adapter;
	private final Handler handler;
	private AcceptThread secureAcceptThread, insecureAcceptThread;
	private ConnectThread connectThread;
	/**
	 * Volatile because ConnectedThread.run compares itself to this field without holding the lock.
	 */
	private volatile ConnectedThread connectedThread;
	private int state;

	public ChatService(Context context, Handler handler) {
		adapter = BluetoothAdapter.getDefaultAdapter();
		this.handler = handler;
		state = STATE_NONE;
	}

	private synchronized void setState(int state) {
		this.state = state;
		handler.obtainMessage(PlayBluetoothActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return state;
	}

	/** Listens for a device that connects to this one. */
	public synchronized void start() {
		// Any pending connect or open link is closed first. Accept threads that already run are
		// kept, so a second start adds no listener.
		cancelConnecting();
		if (secureAcceptThread == null) {
			secureAcceptThread = new AcceptThread(true);
			secureAcceptThread.start();
		}
		if (insecureAcceptThread == null) {
			insecureAcceptThread = new AcceptThread(false);
			insecureAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// The accept threads keep running, so an incoming connection can still win while this
		// attempt is pending.
		cancelConnecting();
		connectThread = new ConnectThread(device, secure);
		connectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * All other threads are stopped before the reader starts, so at most one link exists. The
	 * device name is posted before STATE_CONNECTED.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancelConnecting();
		cancelAccepting();
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();

		Message msg = handler.obtainMessage(PlayBluetoothActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(PlayBluetoothActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		handler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelConnecting();
		cancelAccepting();
		setState(STATE_NONE);
	}

	/**
	 * Nulling connectedThread here means its reader, failing after the socket closes, no longer
	 * sees itself as current and reports no loss.
	 */
	private void cancelConnecting() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	private void cancelAccepting() {
		if (secureAcceptThread != null) {
			secureAcceptThread.cancel();
			secureAcceptThread = null;
		}
		if (insecureAcceptThread != null) {
			insecureAcceptThread.cancel();
			insecureAcceptThread = null;
		}
	}

	/** Writes to the connected device; nothing happens while not connected. */
	public void write(byte[] out) {
		// The thread is picked under the lock but written outside it, so a slow write does not
		// block setState or stop.
		ConnectedThread r;
		synchronized (this) {
			if (state != STATE_CONNECTED)
				return;
			r = connectedThread;
		}
		r.write(out);
	}

	/**
	 * Only the given code and its TOAST text reach the handler; no MESSAGE_STATE_CHANGE is sent
	 * for the drop to STATE_NONE.
	 */
	private void fail(int what, String text) {
		synchronized (this) {
			state = STATE_NONE;
		}
		Message msg = handler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(PlayBluetoothActivity.TOAST, text);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket serverSocket;

		/**
		 * If listening fails, serverSocket stays null and run exits at once.
		 */
		AcceptThread(boolean secure) {
			BluetoothServerSocket tmp = null;
			try {
				tmp = secure ? adapter.listenUsingRfcommWithServiceRecord(NAME_SECURE, UUID_SECURE)
						: adapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, UUID_INSECURE);
			} catch (IOException e) {
				Util.shared().printLog(TAG, "listen() failed: " + e);
			}
			serverSocket = tmp;
		}

		public void run() {
			BluetoothSocket socket;
			// accept() blocks; cancel closes the server socket, which makes accept throw and ends
			// the loop.
			while (ChatService.this.getState() != STATE_CONNECTED && serverSocket != null) {
				try {
					socket = serverSocket.accept();
				} catch (IOException e) {
					break;
				}
				synchronized (ChatService.this) {
					// A socket accepted while already connected is closed. After connected(),
					// which also closes this thread's server socket, the loop ends because the
					// state is STATE_CONNECTED.
					if (state == STATE_LISTEN || state == STATE_CONNECTING) {
						connected(socket, socket.getRemoteDevice());
					} else {
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		void cancel() {
			try {
				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException e) {
			}
			interrupt();
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket socket;
		private final BluetoothDevice device;

		ConnectThread(BluetoothDevice device, boolean secure) {
			this.device = device;
			BluetoothSocket tmp = null;
			try {
				tmp = secure ? device.createRfcommSocketToServiceRecord(UUID_SECURE)
						: device.createInsecureRfcommSocketToServiceRecord(UUID_INSECURE);
			} catch (IOException e) {
				Util.shared().printLog(TAG, "create() failed: " + e);
			}
			socket = tmp;
		}

		public void run() {
			// A running discovery slows a connection attempt, so it is stopped first.
			adapter.cancelDiscovery();
			try {
				socket.connect();
			} catch (Exception e) {
				try {
					socket.close();
				} catch (Exception e2) {
				}
				fail(PlayBluetoothActivity.MESSAGE_CONNECTION_FAILED, "Unable to connect device");
				return;
			}
			// connectThread is cleared before connected(), so its cancelConnecting does not close
			// the socket just opened.
			synchronized (ChatService.this) {
				connectThread = null;
			}
			connected(socket, device);
		}

		void cancel() {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private InputStream in;
		private OutputStream out;

		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
			} catch (IOException e) {
				Util.shared().printLog(TAG, "streams not created: " + e);
			}
		}

		public void run() {
			// The buffer is reused, so each message gets its own copy: a read of 12 bytes posts
			// arg1 12 and a 12-byte array. A read returns up to 1024 bytes of whatever has
			// arrived.
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = in.read(buffer);
					if (bytes < 0)
						throw new IOException("end of stream");
					handler.obtainMessage(PlayBluetoothActivity.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				} catch (IOException e) {
					// a link closed by stop() is not reported as lost
					if (connectedThread == this)
						fail(PlayBluetoothActivity.MESSAGE_CONNECTION_LOST, "Device connection was lost");
					break;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				out.write(buffer);
				out.flush();
				// The sent bytes are echoed to the handler as MESSAGE_WRITE.
				handler.obtainMessage(PlayBluetoothActivity.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Util.shared().printLog(TAG, "write failed: " + e);
			}
		}

		void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
			}
			// Closing the socket is what unblocks the reader's read().
			interrupt();
		}
	}
}
