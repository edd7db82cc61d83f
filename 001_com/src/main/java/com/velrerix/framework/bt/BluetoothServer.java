/*
 * Accepts one incoming btspp connection for a given service UUID and hands it, wrapped as a
 * MessageStreamConnection, to the AppController. The state is static, so only one server can be
 * active at a time. create refuses while the state is started, start opens the notifier and runs
 * run on a new thread, and stop closes the notifier and returns the state to stopped. The worker
 * passed to start receives error codes through setPendingValue.
 */
package com.velrerix.framework.bt;

import com.velrerix.cocktailmanager.AppController;
import com.velrerix.cocktailmanager.CocktailWorker;
import com.velrerix.framework.io.MessageStreamConnection;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer implements Runnable {
    private static final byte STATE_STARTED = 1;
    private static final byte STATE_STOPPED = 0;

    /**
     * Shared by all instances: start opens it, run blocks on it and stop closes it.
     */
    private static StreamConnectionNotifier notifier = null;
    private static byte state = STATE_STOPPED;
    private static AppController listener = null;
    /**
     * Set by run once acceptAndOpen returns; read through getAccepted.
     */
    private boolean accepted = false;

    private BluetoothServer() {
    }

    /**
     * Throws while a server is still started; otherwise stores the listener statically for run and
     * stop to use.
     */
    public static final synchronized BluetoothServer create(AppController listener) throws Exception {
        if (isRunning() == true) {
            throw new Exception("BluetoothServer already running. Call destroy() on existing instance");
        }
        BluetoothServer.listener = listener;
        return new BluetoothServer();
    }

    public static final synchronized boolean isRunning() {
        if (state == STATE_STARTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * If the worker reports isRunning, it is only asked to stop and nothing is opened; otherwise
     * the notifier is opened, the accept thread started and the worker paused.
     */
    public final synchronized void start(final CocktailWorker worker, final String uuid)  {
        try {
            final LocalDevice device = LocalDevice.getLocalDevice();
            device.setDiscoverable(DiscoveryAgent.GIAC);
            final String url = "btspp://localhost:" + new UUID(uuid, false).toString();
            if (worker.isRunning() == true) {
                worker.requestStop();
            } else {
                notifier = (StreamConnectionNotifier) Connector.open(url);
                new Thread(this).start();
                state = STATE_STARTED;
                worker.requestPause();
            }
        } catch (BluetoothStateException be) {
            // Each failure first calls stop to reset the static state, then reports a code to the
            // worker.
            stop();
            worker.setPendingValue(-20);
        } catch (IOException ioe) {
            stop();
            worker.setPendingValue(-4);
        } catch (Exception e) {
            stop();
            worker.setPendingValue(-3);
        }
    }

    public final synchronized void stop() {
        if (state != STATE_STOPPED) {
            // Clearing the listener first means a later failure in run skips the error callback.
            listener = null;
            try {
                if (notifier != null) {
                    notifier.close();
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (notifier != null) {
                        notifier.close();
                    }
                } catch (Exception e) {
                }
                // Resetting the static state lets create be called again.
                notifier = null;
                state = STATE_STOPPED;
                System.gc();
            }
        }
    }

    /**
     * Handles a single connection: after attachHandler or an error the thread ends, and no further
     * clients are accepted.
     */
    public final void run() {
        StreamConnection conn = null;
        try {
            accepted = false;
            conn = notifier.acceptAndOpen();
            accepted = true;
            listener.attachHandler(new MessageStreamConnection(conn));
            // Cleared after the handoff, so the error paths below do not close a connection the
            // handler now holds.
            conn = null;
        } catch (IOException ioe) {
            if (listener != null) {
                listener.onAcceptError(-4);
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onAcceptError(-3);
            }
            // closed also when stop() has cleared the listener before attachHandler
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * false until a client has connected during the current run.
     */
    public final boolean getAccepted() {
        return accepted;
    }
}
