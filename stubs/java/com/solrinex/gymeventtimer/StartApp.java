/*
 * THE START (not a test, and not run by `mvn test`): runs MainActivity under Robolectric, the app's
 * host here, with Bluetooth on and the stand-in clock (StandInClock) paired and stored as the clock
 * address. It pumps the main looper while the clock ticks, prints the device label and each line
 * between app and clock, and writes a PNG screenshot. Run: mvn -B test -Dtest=StartApp
 */
package com.solrinex.gymeventtimer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private static final int SECONDS = 10;

    @Test
    public void run() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInClock clock = new StandInClock("Session Clock", ADDRESS);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_bluetooth_addr), ADDRESS).commit();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView label = activity.findViewById(R.id.connectedDeviceTextView);
        String shown = "";
        int printed = 0;
        for (int second = 0; second <= SECONDS; second++) {
            clock.tick();
            // The app reads the clock on its own thread: give it a moment before each pump.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            clock.poll();
            if (!label.getText().toString().equals(shown)) {
                shown = label.getText().toString();
                System.out.println("device label: " + shown);
            }
            for (; printed < clock.lines.size(); printed++) {
                System.out.println(clock.lines.get(printed));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
        controller.pause().stop().destroy();
    }
}
