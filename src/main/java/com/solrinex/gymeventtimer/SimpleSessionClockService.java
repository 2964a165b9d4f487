package com.solrinex.gymeventtimer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class SimpleSessionClockService implements SessionClockService {

	/* Communication */
	private Handler activityHandler = null;
	
	private static final String TAG = "SessionClock";
	private static final boolean D = true;
	private int state;

	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	
	/* Data */
	private int seconds = 0;
	private int sessionTime = 0;
	private int currentSession = 0;
	private boolean shouldRun = false;
	
    private final Handler mHandler = new Handler();
    private final Runnable mUpdateClock = new Runnable() {
        @Override
        public void run() {
        	updateActivity();
        	if (shouldRun == true){
	        	tick();	
	            // Removing first keeps only one pending copy of the runnable, so repeated posts
	            // cannot make the clock tick faster.
	            mHandler.removeCallbacks(mUpdateClock);
	            mHandler.postDelayed(mUpdateClock, 1000);
        	}
        }
    };   

	public SimpleSessionClockService(Handler handler) {
		this.activityHandler = handler;
		reset();
		
		state = STATE_NONE;
	}

	@Override
	public void setTime(int length) {
		sessionTime = length;		
	}

	@Override
	public void start() {
		// Ignores start() while already running, so no second loop is posted.
		if (shouldRun == false){
			shouldRun = true;
			mHandler.removeCallbacks(mUpdateClock);
			mHandler.post(mUpdateClock);
		}
	}

	@Override
	public void stop() {
		mHandler.removeCallbacks(mUpdateClock);
		shouldRun = false;
	}

	@Override
	public void reset() {
		stop();
		// A new setTime() value takes effect only here or at the next session change.
		seconds = sessionTime;
		currentSession=1;
	
		// shouldRun is false after stop(), so this run only sends the reset values to the UI and
		// does not tick.
		mHandler.post(mUpdateClock);		

	}

	@Override
	public int CurrentSession() {
		return currentSession;
	}
		
	public void tick(){
		if (currentSession > 0){
			// A session shows sessionTime down to 0; the tick after reaching 0 starts the next
			// session, so sessionTime 3 gives 3, 2, 1, 0, then session 2 at 3.
			if (seconds > 0){
				seconds--;
			}else{
				// Start a new session
				currentSession++;
				seconds = sessionTime;
			}
		}else{
			shouldRun = false;
		}
		
		// After the sixth session ends, both counters drop to 0; the next tick sees currentSession
		// 0 and clears shouldRun, which ends the loop.
		if (currentSession > NUMBER_OF_SESSIONS){
			currentSession=0;
			seconds = 0;
		}
	}

	protected void updateActivity(){
		
		if (activityHandler != null){		
			// Notify UI on time change
			Message msg = activityHandler.obtainMessage(Constants.MESSAGE_TIME);
			Bundle bundle = new Bundle();
			bundle.putInt("SECONDS", seconds);
			bundle.putInt("SESSION", currentSession);
			msg.setData(bundle);
			activityHandler.sendMessage(msg);
		}
		
	}

	@Override
	public synchronized int getState() {
		return state;
	}


	@Override
	public void connect() {
		// Cancel any thread attempting to make a connection
		if (state == STATE_CONNECTING && mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;}

		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {
			mConnectedThread.cancel();   
			mConnectedThread = null;}

		// Start the thread that simulates connecting to the clock
		mConnectThread = new ConnectThread();
		mConnectThread.start();
		// State moves to STATE_CONNECTED only when the ConnectThread calls connected() after its
		// one-second delay.
		setState(STATE_CONNECTING);
	}


	private class ConnectedThread extends Thread {

		public ConnectedThread(){
			if (D) Log.d(TAG, "create ConnectedThread");
		}

		public void run() {
			Log.i(TAG, "BEGIN mConnectedThread");
			while(true){
				try {
					sleep(1000);
					Message msg = activityHandler.obtainMessage(Constants.MESSAGE_TIME);
					Bundle bundle = new Bundle();
					bundle.putInt("SECONDS", seconds);
					bundle.putInt("SESSION", currentSession);
					msg.setData(bundle);
					activityHandler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}

		public void cancel() {
		}
	}
	
	private class ConnectThread extends Thread {

		public ConnectThread(){
		}

		public void run() {
			Log.i(TAG, "BEGIN ConnectThread");
			setName("ConnectThread");

			// Simulate the connection delay, then report as connected
			try {
				sleep(1000);
				connected();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}

		public void cancel() {
		}
	}
	
	
	
	private synchronized void connected() {
		if (D) Log.d(TAG, "connected");

		// Cancel the thread that completed the connection
		if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}

		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {
			mConnectedThread.cancel(); 
			mConnectedThread = null; 
		}

		// Send the name of the connected device back to the UI Activity
		Message msg = activityHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString("DEVICE", "Simple Session Clock");
		msg.setData(bundle);
		activityHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}
	
	private synchronized void setState(int state) {
		if (D) Log.d(TAG, "setState() " + this.state + " -> " + state);
		this.state = state;
		// Give the new state to the Handler so the UI Activity can update
		activityHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

}
