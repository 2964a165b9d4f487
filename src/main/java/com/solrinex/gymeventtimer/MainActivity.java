/*
 * Main screen that drives a remote session clock over Bluetooth. onStart makes sure Bluetooth is
 * on and creates the service, which reports back through mMessageHandler. onResume starts a
 * reconnect poll that retries every three seconds while the service is idle, using the device
 * address saved in preferences; onPause stops it. Once the device name arrives, the connecting
 * dialog is cleared and the event-time preference is sent. Start, stop, the reset menu item and
 * preference changes reach the service only while it reports STATE_CONNECTED, and onDestroy
 * disconnects and drops it.
 */
package com.solrinex.gymeventtimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity
{
    final Context c = this;
    SharedPreferences prefs;
    /**
     * Created in onStart or onActivityResult once Bluetooth is on, and set to null in onDestroy;
     * every use checks for null because it may not exist yet.
     */
    private BluetoothSessionClockService sessionClockService = null;

    private PreferenceChangeListener mPreferenceListener = null;

    // Object for intrinsic Bluetooth support
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Connecting dialog. While non-null, reconnect shows no second one; MESSAGE_DEVICE_NAME
     * handling clears it.
     */
    private ProgressDialog pd;

    /**
     * Touch listeners fire on every MotionEvent of a touch, so only ACTION_DOWN sends, once per
     * press. Returning false leaves the event to the button's own handling.
     */
    View.OnTouchListener mStartButtonListner = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN && sessionClockService != null
                    && sessionClockService.getState() == BluetoothSessionClockService.STATE_CONNECTED)
                sessionClockService.start();
            return false;
        }
    };

    /**
     * Mirrors the start listener: it sends stop only on touch-down while connected and leaves the
     * event to the button.
     */
    View.OnTouchListener mStopButtonListner = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN && sessionClockService != null
                    && sessionClockService.getState() == BluetoothSessionClockService.STATE_CONNECTED)
                sessionClockService.stop();
            return false;
        }
    };

    /**
     * Created on the main thread with the activity, so reconnect runs on the same thread as
     * mMessageHandler and the lifecycle methods.
     */
    Handler mReconnectHandler = new Handler();
    Runnable mReconnectRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run makes one attempt. The next run is scheduled 3000 ms later only while a
            // service exists, and any pending copy is removed first so at most one is queued. With
            // no service, polling stops until the next onResume.
            reconnect();
            if (sessionClockService != null)
            {
                mReconnectHandler.removeCallbacks(mReconnectRunnable);
                mReconnectHandler.postDelayed(mReconnectRunnable, 3000);
            }
        }
    };

    // The Handler that gets information back from the BluetoothSessionClockService
    Handler mMessageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle data = msg.getData();
            TextView tv;
            // Codes not listed, such as MESSAGE_STATE_CHANGE, fall through and are ignored.
            switch (msg.what)
            {
                case Constants.MESSAGE_TIME:
                    SessionClockView scv = (SessionClockView) findViewById(R.id.sessionClockView1);
                    // getInt returns 0 for a missing key, and session 0 hides the second markers.
                    scv.update(data.getInt(Constants.SECONDS), data.getInt(Constants.SESSION));
                    break;
                case Constants.MESSAGE_DEVICE_NAME:
                    // The finally block runs whether or not the dismissal throws, so the device
                    // name is shown and the time is sent either way. Clearing pd lets a later
                    // reconnect show a fresh dialog.
                    try
                    {
                        if (pd.isShowing())
                        {
                            pd.dismiss(); 
                        }
                        pd = null;
                    }
                    finally
                    {
                        tv = (TextView) findViewById(R.id.connectedDeviceTextView);
                        tv.setText(data.getString(Constants.DEVICE_NAME));
                        updateSessionClockTime();
                    }
                    break;
                case Constants.MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(Constants.TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(Constants.TAG, "+ onCreate");

        setContentView(R.layout.activity_main);

        findViewById(R.id.start_button).setOnTouchListener(mStartButtonListner);
        findViewById(R.id.stop_button).setOnTouchListener(mStopButtonListner);

        // The listener is only created here. onResume registers it and onDestroy unregisters it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPreferenceListener = new PreferenceChangeListener();

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null)
        {
            Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.i(Constants.TAG, "++ onStart");

        // If BT is not on, request that it be enabled.
        // Kill the application if the user doesn't enable Bluetooth
        if (!mBluetoothAdapter.isEnabled())
        {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, Constants.REQUEST_ENABLE_BT);
        }
        // Otherwise, setup the session
        else if (sessionClockService == null)
        {
            sessionClockService = new BluetoothSessionClockService(mMessageHandler);
        }
    }

    @Override
    public synchronized void onResume()
    {
        super.onResume();
        Log.i(Constants.TAG, "+++ onResume");

        prefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);

        mReconnectHandler.removeCallbacks(mReconnectRunnable);
        // Posting instead of calling directly runs the first attempt after onResume returns.
        // Removing first prevents a second poll chain when the activity resumes repeatedly.
        mReconnectHandler.post(mReconnectRunnable);
    }

    private void reconnect()
    {
        // Only STATE_NONE triggers an attempt, so polls do nothing while connecting or connected.
        if (sessionClockService != null && sessionClockService.getState() == BluetoothSessionClockService.STATE_NONE)
        {
            // The address is read on every attempt, so a changed preference is used on the next
            // retry. A missing or malformed address fails checkBluetoothAddress, and no attempt is
            // made.
            String addr = prefs.getString(getString(R.string.pref_bluetooth_addr), "");
            if (BluetoothAdapter.checkBluetoothAddress(addr))
            {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
                // The dialog is cancelable, but cancelling only hides it. pd stays set, so later
                // polls show no dialog until the device-name message clears it.
                if (pd == null)
                {
                    pd = ProgressDialog.show(this, getString(R.string.app_name), "Connecting to clock...", true,
                            true, new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                }
                            });
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
                sessionClockService.setBluetoothDevice(device);
                sessionClockService.connect();
            }
        }
    }

    @Override
    public synchronized void onPause()
    {
        super.onPause();
        Log.i(Constants.TAG, "++ onPause");
        // Stops the retry loop while the activity is not in the foreground; onResume restarts it.
        mReconnectHandler.removeCallbacks(mReconnectRunnable);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.i(Constants.TAG, "++ onStop");
    }

    @Override
    public void onDestroy()
    {
        Log.i(Constants.TAG, "+ onDestroy");

        // Unregister, disconnect and dismiss here, so no listener, connection or dialog outlives
        // the activity.
        prefs.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
        if (sessionClockService != null)
        {
            sessionClockService.disconnect();
            sessionClockService = null;
        }
        if (pd != null)
        {
            pd.dismiss();
        }

        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retValue = true;
        // Settings and reset report true as handled; any other item goes to the superclass.
        switch (item.getItemId())
        {
            case R.id.action_settings:

                openSettings();
                break;
            case R.id.action_reset:
                optionResetClock();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Asks for confirmation, then resends the event-time preference to the connected clock. Cancel
     * does nothing.
     */
    private void optionResetClock()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setMessage(R.string.reset_event_msg).setTitle(R.string.reset_event_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                updateSessionClockTime();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void openSettings()
    {
        Intent i = new Intent(this, SettingsActivity.class);

        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case Constants.REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode != Activity.RESULT_OK)
                {
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                else if (sessionClockService == null)
                {
                    sessionClockService = new BluetoothSessionClockService(mMessageHandler);
                }
                break;
        }
    }

    /**
     * Sent only while a service exists and is connected. The preference is whole seconds; the
     * fallback 3600 is one hour. Non-numeric text makes parseInt throw NumberFormatException.
     */
    private void updateSessionClockTime()
    {
        if (sessionClockService != null && sessionClockService.getState() == BluetoothSessionClockService.STATE_CONNECTED)
        {
            sessionClockService.setTime(Integer.parseInt(prefs.getString(Constants.PREF_EVENT_TIME, "3600")));
        }
    }

    /**
     * Only the event-time key triggers a resend, and updateSessionClockTime reads the new value
     * back from prefs.
     */
    private class PreferenceChangeListener implements android.content.SharedPreferences.OnSharedPreferenceChangeListener
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            if (key.equals(Constants.PREF_EVENT_TIME))
            {
                updateSessionClockTime();
            }
        }
    }
}
