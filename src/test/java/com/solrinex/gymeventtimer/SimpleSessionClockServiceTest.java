/*
 * Checks SimpleSessionClockService, which needs no device: after connect() it reaches
 * STATE_CONNECTED on its own thread and names itself, and once started at one second per session
 * it counts sessions 1 to 6 down, ending at session 0 with 0 seconds. Messages are collected by a
 * Handler on the main looper, and time moves only through the paused looper's idleFor().
 */
package com.solrinex.gymeventtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleSessionClockServiceTest {
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the looper recycles the Message once handleMessage() returns.
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };

    /**
     * Returns the latest collected message with that what, or null if none.
     */
    private Message last(int what) {
        Message found = null;
        for (Message m : messages) if (m.what == what) found = m;
        return found;
    }

    @Test
    public void connectsThenCountsSixSessionsDown() throws Exception {
        SimpleSessionClockService service = new SimpleSessionClockService(handler);
        service.connect();
        long end = System.currentTimeMillis() + 5000;
        // Polled in real time because connecting completes on another thread; the messages it
        // posted are then handled by idle().
        while (service.getState() != SessionClockService.STATE_CONNECTED) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Simple Session Clock", last(Constants.MESSAGE_DEVICE_NAME).getData().getString(Constants.DEVICE_NAME));

        messages.clear();
        service.setTime(1);
        service.reset();
        service.start();
        // One tick a second: after 1 s session 1 has just reached 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, last(Constants.MESSAGE_TIME).getData().getInt(Constants.SESSION));
        assertEquals(0, last(Constants.MESSAGE_TIME).getData().getInt(Constants.SECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        List<Integer> sessions = new ArrayList<>();
        for (Message m : messages) {
            int session = m.getData().getInt(Constants.SESSION);
            // Keeps one entry per run of equal sessions, so 1, 1, 2, 2 becomes 1, 2.
            if (sessions.isEmpty() || sessions.get(sessions.size() - 1) != session) sessions.add(session);
        }
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 0), sessions);
        assertEquals(0, last(Constants.MESSAGE_TIME).getData().getInt(Constants.SECONDS));
        assertEquals(0, service.CurrentSession());
    }
}
