package com.solrinex.gymeventtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * The label the activity shows once connected; awaitConnection() waits for it.
     */
    private static final String NAME = "Session Clock";

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private SharedPreferences prefs;
    private StandInClock clock;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Bluetooth starts on; the enable-request tests turn it off again before launch.
        shadowOf(adapter).setEnabled(true);
        clock = new StandInClock(NAME, ADDRESS);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes at once, so the activity reads the address and the event time of 30 when
        // it launches.
        prefs.edit().putString("pref_bluetooth_addr", ADDRESS).putString(Constants.PREF_EVENT_TIME, "30").commit();
    }

    @After
    public void tearDown() {
        // Skips tests that never built a controller or whose activity already finished, such as
        // the refusal case.
        if (controller != null && !activity.isFinishing()) controller.pause().stop().destroy();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void launchConnected() throws Exception {
        launch();
        awaitConnection();
    }

    private void awaitConnection() throws Exception {
        // Connected here means two things: the label shows the clock's name and the clock has
        // received the TIME 30 sent on connect; clearing the log afterwards lets tests look at the
        // first line that follows.
        await(() -> NAME.equals(label()));
        await(() -> poll().contains("app: TIME 30"));
        clock.lines.clear();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.connectedDeviceTextView)).getText().toString();
    }

    private List<String> poll() {
        try {
            // Checked exceptions become AssertionError so poll() can be called inside await()
            // conditions.
            clock.poll();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return clock.lines;
    }

    /** Pumps the main looper until the app's own threads have brought about the condition. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Timed on the wall clock because the service threads run in real time; idle() only runs
        // tasks already due and does not move the paused looper's clock.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private void touch(int id) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A DOWN then an UP at the same moment reaches the view as one tap; the idle() after
            // the loop runs whatever the tap posted.
            activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsClockFaceButtonsLabelAndMenu() {
        launch();
        SessionClockView face = activity.findViewById(R.id.sessionClockView1);
        // The face starts at "0:00", read from its private time field.
        assertEquals("0:00", ReflectionHelpers.getField(face, "time"));
        assertEquals("Start", ((TextView) activity.findViewById(R.id.start_button)).getText().toString());
        assertEquals("Stop", ((TextView) activity.findViewById(R.id.stop_button)).getText().toString());
        assertNotNull(activity.findViewById(R.id.connectedDeviceTextView));
        assertEquals("Settings", shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings).getTitle());
        assertEquals("Reset", shadowOf(activity).getOptionsMenu().findItem(R.id.action_reset).getTitle());
    }

    @Test
    public void launchWithoutAdapterToastsAndFinishes() {
        // With Bluetooth unsupported, Robolectric's default adapter is null; only create() is run,
        // and the activity must already be finishing after it.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffRequestsEnableAndRefusalFinishes() {
        shadowOf(adapter).setEnabled(false);
        launch();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(Constants.REQUEST_ENABLE_BT, request.requestCode);
        // Refusing the enable request must give the same toast and finish as having no adapter.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothEnabledOnRequestConnects() throws Exception {
        shadowOf(adapter).setEnabled(false);
        launch();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With no service yet, Start, Stop and Reset do nothing.
        touch(R.id.start_button);
        touch(R.id.stop_button);
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(adapter).setEnabled(true);
        // The request's dialog pauses the activity; the result comes before it resumes.
        controller.pause();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        controller.resume();
        awaitConnection();
        touch(R.id.start_button);
        // START being the first line after TIME 30 shows that the Start, Stop and Reset pressed
        // before connecting wrote nothing.
        assertEquals("app: START", poll().get(0));
    }

    @Test
    public void connectsToStoredClockAndSendsEventTime() throws Exception {
        launch();
        // A progress dialog is shown while connecting and must be dismissed once the label shows
        // the clock's name.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        await(() -> NAME.equals(label()));
        assertFalse(progress.isShowing());
        await(() -> poll().size() == 2);
        assertEquals(Arrays.asList("app: TIME 30", "clock: 1 30"), clock.lines);
    }

    @Test
    public void startAndStopTouchesCommandTheClock() throws Exception {
        launchConnected();
        touch(R.id.start_button);
        assertTrue(poll().contains("app: START"));
        clock.lines.clear();
        touch(R.id.stop_button);
        assertTrue(poll().contains("app: STOP"));
        assertFalse(clock.lines.contains("app: START"));
    }

    @Test
    public void clockReportsReachTheClockFace() throws Exception {
        launchConnected();
        SessionClockView face = activity.findViewById(R.id.sessionClockView1);
        await(() -> ReflectionHelpers.<Integer>getField(face, "currentSession") == 1);
        touch(R.id.start_button);
        // The first tick takes START; ticks 1 to 30 count 30 down to 0, and tick 31 moves to
        // session 2 at the 30 s preset, shown as "0:30".
        for (int i = 0; i < 31; i++) clock.tick();
        await(() -> ReflectionHelpers.<Integer>getField(face, "currentSession") == 2);
        await(() -> "0:30".equals(ReflectionHelpers.getField(face, "time")));
        assertEquals(30, (int) ReflectionHelpers.<Integer>getField(face, "seconds"));
    }

    @Test
    public void menuResetResendsEventTimeOnOkOnly() throws Exception {
        launchConnected();
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.reset_event_msg), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel sends nothing to the clock.
        assertTrue(poll().isEmpty());

        shadowOf(activity).clickMenuItem(R.id.action_reset);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK resends the stored event time.
        assertEquals("app: TIME 30", poll().get(0));
    }

    @Test
    public void failedConnectToastsAndPollingConnectsAgain() throws Exception {
        clock.switchOff();
        launch();
        await(() -> "Unable to connect to the clock".equals(ShadowToast.getTextOfLatestToast()));
        clock.switchOn();
        // Three seconds of looper time must bring the activity's next connect attempt, which
        // reaches the socket made by switchOn().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitConnection();
    }

    @Test
    public void lostConnectionToastsAndPollingConnectsAgain() throws Exception {
        launchConnected();
        // Closing the feeder ends the app's read, which the service reports as a lost connection.
        clock.switchOff();
        await(() -> "Clock connection was lost".equals(ShadowToast.getTextOfLatestToast()));
        clock.switchOn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitConnection();
    }

    @Test
    public void settingsSetTheClockAddressAndTheEventTime() throws Exception {
        // Without a stored address the activity has no clock to connect to at launch.
        prefs.edit().remove("pref_bluetooth_addr").commit();
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        ((EditTextPreference) settings.findPreference(activity.getString(R.string.pref_bluetooth_addr))).setText(ADDRESS);
        // Saving the address in settings must lead to a connection within three seconds of looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitConnection();

        ((ListPreference) settings.findPreference(Constants.PREF_EVENT_TIME)).setValue("300");
        shadowOf(Looper.getMainLooper()).idle();
        // A new event time reaches the connected clock at once, without a reset.
        assertEquals("app: TIME 300", poll().get(0));
    }
}
