package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.List;

import com.velrerix.Phone;

/**
 * Two phones exchange cocktails over BlueCove's emulated radio: the test's JVM is one phone and
 * hosts the radio, main() below is the other phone in its own JVM. Each tells the other by a file
 * in the second phone's home when it is ready (waiting for a connection) or done.
 */
public class BluetoothPeer {

    static String port;

    /** Starts this JVM's radio on a free port, for the second phone to join. */
    static void radio() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed again so the emulated
        // radio's RMI registry can bind it.
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        port = String.valueOf(s.getLocalPort());
        s.close();
        radio(port, true);
        // Starts the stack now, so the registry is up before the second phone tries to join it.
        javax.bluetooth.LocalDevice.getLocalDevice();
    }

    static void radio(String port, boolean host) {
        // what the phone reports (MicroEmulator tells them only to MIDlets loaded from a jar)
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        // The host JVM runs the registry itself; the second phone looks it up on localhost at the
        // same port.
        System.setProperty(host ? "bluecove.emu.rmiRegistry" : "bluecove.emu.rmiRegistryHost", host ? "true" : "localhost");
    }

    static Phone phone(File home) throws Exception {
        Phone phone = StartTest.start(home, Phone.SUITE_JAD);
        alert(phone, 16);
        phone.press("OK");
        StartTest.waitForList(phone);
        return phone;
    }

    /** The second phone, over its own home, doing one job; its exit code lands in code[0]. */
    static Thread peer(final String job, final File home, final int[] code) {
        // Stays -1 if the child never returns a code, so the tests' check for 0 fails.
        code[0] = -1;
        Thread t = new Thread(() -> {
            try {
                // radio() must have set port before this call. main reads home, job and port from
                // these arguments in this order.
                code[0] = Phone.runInChild(BluetoothPeer.class.getName(), home.getPath(), job, port);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.start();
        return t;
    }

    static void state(Phone phone, final int s) throws Exception {
        phone.waitFor(() -> AppController.state == s, 60000);
    }

    /** Waits for the alert whose commands act in state s; returns its text. */
    static String alert(final Phone phone, final int s) throws Exception {
        // Checks both, since the state can change before the alert is shown.
        phone.waitFor(() -> AppController.state == s && phone.current() == AppController.alerts, 60000);
        return Phone.text(phone.current());
    }

    static void flag(File home, String name) throws Exception {
        new File(home, name).createNewFile();
    }

    /**
     * These files are the only handshake between the two JVMs; waits up to 60 s.
     */
    static void await(Phone phone, final File home, final String name) throws Exception {
        phone.waitFor(() -> new File(home, name).exists(), 60000);
    }

    /** Main list, Bluetooth, then row 0 (send) or 1 (receive). */
    static void menu(Phone phone, int row) throws Exception {
        phone.press("Bluetooth");
        state(phone, 68);
        phone.select(row);
    }

    /** Sends: searches, connects to the one phone found; its answer comes next. */
    static void connect(Phone phone, File peerHome) throws Exception {
        // The receiver must be waiting before the search starts, or it would not be found.
        await(phone, peerHome, "ready");
        menu(phone, 0);
        state(phone, 71);
        phone.waitFor(() -> phone.current() instanceof List, 10000);
        // Exactly one phone must be found: the peer.
        assertEquals(1, ((List) phone.current()).size());
        phone.select(0);
    }

    /** Receives: waits for the connection, then answers "Accept cocktails from ...?". */
    static void receive(Phone phone, File home, String answer) throws Exception {
        menu(phone, 1);
        state(phone, 129);
        // Flagged only once state 129 is reached, so the sender never searches too early.
        flag(home, "ready");
        assertTrue(alert(phone, 96).startsWith("Accept cocktails from EmuDevice0B100000000"));
        phone.press(answer);
    }

    /** The second phone: args home, job (send, decline, cancelled, leave), the radio's port. */
    public static void main(String[] args) {
        // Any throwable leaves this at 1, so the parent sees the failure through the exit code.
        int code = 1;
        try {
            radio(args[2], false);
            File home = new File(args[0]);
            Phone phone = phone(home);
            if (args[1].equals("send")) {
                connect(phone, home);
                state(phone, 135);
                List list = (List) phone.current();
                // Rows 0 and 1 are the two cocktails BluetoothSendTest expects to receive.
                list.setSelectedIndex(0, true);
                list.setSelectedIndex(1, true);
                phone.press("Send");
                assertTrue(alert(phone, 125).startsWith("Cocktails received by"));
            } else if (args[1].equals("decline")) {
                receive(phone, home, "No");
            } else if (args[1].equals("leave")) {
                // waits, then leaves once the sender has listed this phone
                menu(phone, 1);
                state(phone, 129);
                flag(home, "ready");
                await(phone, home, "listed");
                phone.press("Cancel");
                state(phone, 68);
                // The sender waits for this file and then tries to connect to a phone that is no
                // longer waiting.
                flag(home, "gone");
            } else {
                receive(phone, home, "Yes");
                assertEquals("EmuDevice0B1000000000 has closed the connection.\n", alert(phone, 106));
                phone.press("OK");
            }
            state(phone, 68);
            if (args[1].equals("cancelled") || args[1].equals("leave")) {
                // Keeps this JVM and its end of the radio alive until the test's phone has
                // finished.
                await(phone, home, "done");
            }
            code = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(code);
    }
}
