/*
 * Opens the preferences screen built from R.xml.preferences; the framework saves each edited value
 * to the default SharedPreferences, where other screens read it.
 */
package com.solrinex.gymeventtimer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows res/xml/preferences.xml: the event time (pref_event_time) and the clock's Bluetooth address
 * (pref_bluetooth_addr), both saved to the default SharedPreferences that MainActivity reads.
 */
public class SettingsActivity extends PreferenceActivity
{
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
