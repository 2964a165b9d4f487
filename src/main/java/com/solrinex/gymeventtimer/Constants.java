/*
 * Shared constants: a log tag, the message codes and bundle keys that carry data from the clock
 * service to MainActivity's handler, the Bluetooth-enable request code, and the event-time
 * preference key.
 */
package com.solrinex.gymeventtimer;

public class Constants {
	//Debugging tag
    public static final String TAG = "SessionClock";
    
	//Message types sent to the mMessageHandler
    public static final int MESSAGE_TIME = 0;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 2;
    public static final int MESSAGE_TOAST = 3;
    public static final int MESSAGE_READ = 4;
    public static final int MESSAGE_COMMS_LOST = 6;
    public static final int MESSAGE_COMMS_FAILED = 7;
    public static final int MESSAGE_EVENT_TIME = 8;
    public static final int MESSAGE_EVENT = 9;
    
    // Key names used in the message data bundles
    public static final String DEVICE_NAME = "DEVICE";
    public static final String TOAST = "TOAST";
    /**
     * MainActivity reads SECONDS and SESSION with MESSAGE_TIME, and DEVICE_NAME and TOAST with
     * their same-named messages.
     */
    public static final String SECONDS = "SECONDS";
    public static final String HOURS = "HOURS";
    public static final String MINUTES = "MINUTES";
    public static final String SESSION = "SESSION";
    
    public final static int MAX_EVENTS = 6;
    
    /**
     * Passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int REQUEST_ENABLE_BT = 0;
    
	//Event time preference
    public static final String DEFAULT_EVENT_TIME = "30";
    public static final String PREF_EVENT_TIME = "pref_event_time";
}
