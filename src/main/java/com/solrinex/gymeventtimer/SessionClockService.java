package com.solrinex.gymeventtimer;

/**
 * Interface that defines what features a Session Clock service needs to provide
 */
public interface SessionClockService
{
    /**
     * Sessions are numbered 1 to NUMBER_OF_SESSIONS. SessionClockView draws one segment per
     * session and treats 0 as no session.
     */
    public static final int NUMBER_OF_SESSIONS = 6;
    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;         // we're doing nothing
    public static final int STATE_LISTEN = 1;       // now listening for incoming connections
    public static final int STATE_CONNECTING = 2;   // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;    // now connected to a remote device

    /**
     * Method to return the current session
     * 
     * @return Current session
     */
    public int CurrentSession();
    
    /**
     * Set the preset time to be used by each event on the Session Clocks
     * 
     * @param time Time (s)
     */
    public void setTime(int time);

    /**
     * Command to begin or unpause the countdown on the Session Clock associated with the current 
     * session
     */
    public void start();

    /**
     * Command to stop or pause the countdown on the Session Clock
     */
    public void stop();

    /**
     * Reset the state of all of the Session Clocks
     */
    public void reset();

    /**
     * Connect to the Session Clock
     */
    public void connect();

    /**
     * Returns one of the STATE_ values. MainActivity sends commands only in STATE_CONNECTED and
     * reconnects only from STATE_NONE.
     */
    public int getState();
}
