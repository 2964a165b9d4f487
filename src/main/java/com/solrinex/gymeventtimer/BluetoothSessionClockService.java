/*
 * Drives a Bluetooth session clock through two worker threads. connect() starts a ConnectThread
 * that opens the RFCOMM socket and hands it to connected(), which starts a ConnectedThread that
 * reads report lines until the stream ends. Commands go from the caller's thread straight to the
 * current ConnectedThread and are dropped while none exists. The thread fields and state share
 * this object's lock, and each callback first checks that its thread is still current, so a thread
 * replaced or cancelled by connect() or disconnect() changes nothing; results reach the activity
 * only as Handler messages.
 */
package com.solrinex.gymeventtimer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Session clock reached over one RFCOMM (serial port) socket. Commands go out as ASCII lines
 * ("TIME <seconds>", "START", "STOP", "RESET"); the clock reports "<session> <seconds>" lines each
 * time its display changes, with session 0 once the last session has finished.
 */
public class BluetoothSessionClockService implements SessionClockService {

	private static final String TAG = "SessionClock";
	private static final boolean D = true;
	// Serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/* Communication */
	private Handler activityHandler = null;
	/**
	 * Must be set before connect(); each ConnectThread keeps the device it was built with, while
	 * connected() reads this field for the name it sends to the activity.
	 */
	private BluetoothDevice device;
	private int state;

	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	/* Data */
	private int currentSession = 0;

	public BluetoothSessionClockService(Handler handler) {
		this.activityHandler = handler;
		// Assigned directly rather than through setState(), so no state message is sent before the
		// first connect().
		state = STATE_NONE;
	}

	public void setBluetoothDevice(BluetoothDevice device) {
		this.device = device;
	}

	@Override
	public void setTime(int time) {
		write("TIME " + time);
	}

	@Override
	public void start() {
		write("START");
	}

	@Override
	public void stop() {
		write("STOP");
	}

	@Override
	public void reset() {
		write("RESET");
	}

	@Override
	public int CurrentSession() {
		// Session of the last readable report, 0 until one arrives; disconnect() and a lost
		// connection leave it unchanged.
		return currentSession;
	}

	@Override
	public synchronized int getState() {
		return state;
	}

	@Override
	public synchronized void connect() {
		// Cancel any thread attempting or running a connection
		cancelThreads();

		// State moves to STATE_CONNECTED only when the ConnectThread has opened the socket.
		setState(STATE_CONNECTING);
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
	}

	/**
	 * Closes the socket and ends both threads.
	 */
	public synchronized void disconnect() {
		// Cancelling closes the sockets, which ends a blocked connect or read; that thread's
		// callback then finds it is no longer current and sends no toast.
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * Callers hold the lock; setting the fields to null is what marks the cancelled threads as
	 * stale for connected(), connectionFailed() and connectionLost().
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private void write(String command) {
		ConnectedThread connection;
		// Only the field is read under the lock; the socket write runs outside it, so a slow write
		// doesn't hold up connect(), disconnect() or the callbacks.
		synchronized (this) {
			connection = mConnectedThread;
		}
		if (connection != null) {
			connection.write(command);
		}
	}

	private synchronized void connected(ConnectThread thread, ConnectedThread connection) {
		if (D) Log.d(TAG, "connected");
		// A thread cancelled by connect() or disconnect() in the meantime leaves its socket closed.
		if (mConnectThread != thread) {
			connection.cancel();
			return;
		}
		mConnectThread = null;
		mConnectedThread = connection;
		mConnectedThread.start();

		// Connected before the name goes out: the activity sends the event time on that message.
		setState(STATE_CONNECTED);

		// Send the name of the connected device back to the UI Activity
		Message msg = activityHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(Constants.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		activityHandler.sendMessage(msg);
	}

	private synchronized void connectionFailed(ConnectThread thread) {
		// A stale thread sends no toast and no state, so a connection cancelled on purpose does
		// not show as a failure.
		if (mConnectThread == thread) {
			mConnectThread = null;
			sendToast("Unable to connect to the clock");
			setState(STATE_NONE);
		}
	}

	private synchronized void connectionLost(ConnectedThread thread) {
		if (mConnectedThread == thread) {
			mConnectedThread = null;
			thread.cancel();
			sendToast("Clock connection was lost");
			setState(STATE_NONE);
		}
	}

	private void sendToast(String text) {
		Message msg = activityHandler.obtainMessage(Constants.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(Constants.TOAST, text);
		msg.setData(bundle);
		activityHandler.sendMessage(msg);
	}

	/**
	 * Passes a "<session> <seconds>" report on to the UI Activity.
	 */
	private void report(String line) {
		// Trims, then splits on runs of spaces: " 2  45 " gives session 2 and 45 seconds, and
		// fields past the second are ignored; a line with one field or with non-digits throws, is
		// logged and skipped, and currentSession keeps its value.
		String[] fields = line.trim().split(" +");
		int session, seconds;
		try {
			session = Integer.parseInt(fields[0]);
			seconds = Integer.parseInt(fields[1]);
		} catch (RuntimeException e) {
			Log.w(TAG, "Unreadable report: " + line);
			return;
		}
		// Set before the message is posted, so the activity calling CurrentSession() while
		// handling it sees this report's session.
		currentSession = session;

		Message msg = activityHandler.obtainMessage(Constants.MESSAGE_TIME);
		Bundle bundle = new Bundle();
		bundle.putInt(Constants.SECONDS, seconds);
		bundle.putInt(Constants.SESSION, session);
		msg.setData(bundle);
		activityHandler.sendMessage(msg);
	}

	private synchronized void setState(int state) {
		if (D) Log.d(TAG, "setState() " + this.state + " -> " + state);
		// The message carries the new state in arg1, with -1 in arg2.
		this.state = state;
		// Give the new state to the Handler so the UI Activity can update
		activityHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private volatile BluetoothSocket socket;

		public ConnectThread(BluetoothDevice device) {
			this.device = device;
		}

		public void run() {
			Log.i(TAG, "BEGIN ConnectThread");
			setName("ConnectThread");

			ConnectedThread connection;
			try {
				// The blocking connect runs on this thread, outside the service lock; the volatile
				// socket lets cancel() on another thread close it and end the wait.
				socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
				connection = new ConnectedThread(socket);
			} catch (IOException e) {
				Log.e(TAG, "connect() failed", e);
				cancel();
				connectionFailed(this);
				return;
			}
			connected(this, connection);
		}

		public void cancel() {
			try {
				if (socket != null) socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private final BufferedReader in;
		private final OutputStream out;

		public ConnectedThread(BluetoothSocket socket) throws IOException {
			if (D) Log.d(TAG, "create ConnectedThread");
			this.socket = socket;
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			out = socket.getOutputStream();
		}

		public void run() {
			Log.i(TAG, "BEGIN mConnectedThread");
			setName("ConnectedThread");
			try {
				String line;
				while ((line = in.readLine()) != null) {
					report(line);
				}
			} catch (IOException e) {
				Log.e(TAG, "read failed", e);
			}
			// Reached on end of stream, a read error or cancel(); after a cancel by
			// cancelThreads() the field no longer matches, so no toast follows.
			connectionLost(this);
		}

		public void write(String command) {
			try {
				// Each command becomes one newline-ended ASCII line; a write error is only logged
				// and leaves the state as it is.
				out.write((command + "\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		public void cancel() {
			// Closing ends a blocked read on a device; the interrupt ends it on a piped stream.
			interrupt();
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connected socket failed", e);
			}
		}
	}
}
