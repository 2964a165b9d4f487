package com.solrinex.gymeventtimer;

/**
 * Interface that defines what features External Session Clock Display needs to provide
 */
public interface SessionClock
{
    /**
     * Method to set the time the session clock should display for the current session
     * 
     * @param time Time in seconds
     */
    public void setTime(int time);

    /**
     * Method to set the current session the timer is to use
     * 
     * @param session Session number
     */
    public void setSession(int session);

    /**
     * Method to update the time and session the Session clock display is to use
     * 
     * @param time Time in seconds
     * @param session Session number
     */
    public void update(int time, int session);
}
