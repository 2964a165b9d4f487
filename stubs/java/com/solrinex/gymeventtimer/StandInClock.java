/*
 * STAND-IN for the external Bluetooth session clock (a device, not part of the app). It lives in
 * Robolectric's Bluetooth shadow: paired under a name and an address, it takes the app's RFCOMM
 * connection, reads the app's command lines ("TIME <seconds>", "START", "STOP", "RESET") and writes
 * a "<session> <seconds>" line each time its display changes (session 0 once all six have ended).
 * Its count moves one second per tick(), so the caller's clock drives it.
 */
package com.solrinex.gymeventtimer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class StandInClock {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int SESSIONS = 6;

    /** Every line that passed, in order: "app: <command>" or "clock: <report>". */
    public final List<String> lines = new ArrayList<>();

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private final StringBuilder pending = new StringBuilder();
    private int preset, session, seconds;
    private boolean running;

    /** Pairs the clock with the adapter and switches it on. */
    public StandInClock(String name, String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        switchOn();
    }

    /** Waits for a connection on a new socket (the shadow hands every device one shared socket). */
    public void switchOn() throws IOException {
        ShadowBluetoothDevice.reset();
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        pending.setLength(0);
    }

    /** Drops the link: the app's read ends, and connecting fails until switchOn(). */
    public void switchOff() throws IOException {
        shadowOf(socket).getInputStreamFeeder().close();
        socket.close();
    }

    /** Takes the command lines that the app has written so far. */
    public void poll() throws IOException {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        while (sink.available() > 0) {
            char c = (char) sink.read();
            if (c == '\n') {
                command(pending.toString());
                pending.setLength(0);
            } else {
                pending.append(c);
            }
        }
    }

    /** One second of the clock: takes the commands, then counts down while running. */
    public void tick() throws IOException {
        poll();
        if (!running) return;
        if (seconds > 0) {
            seconds--;
        } else if (session < SESSIONS) {
            session++;
            seconds = preset;
        } else {
            session = 0;
            running = false;
        }
        report();
    }

    private void command(String line) throws IOException {
        lines.add("app: " + line);
        String[] words = line.split(" ");
        switch (words[0]) {
            case "TIME":
                preset = Integer.parseInt(words[1]);
                // a new preset restarts at session 1, as RESET does
            case "RESET":
                running = false;
                session = 1;
                seconds = preset;
                report();
                break;
            case "START":
                running = session > 0;
                break;
            case "STOP":
                running = false;
                break;
        }
    }

    private void report() throws IOException {
        if (!socket.isConnected()) return;
        String line = session + " " + seconds;
        lines.add("clock: " + line);
        PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        feeder.flush();
    }
}
