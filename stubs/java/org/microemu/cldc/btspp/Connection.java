/*
 * Stand-in for the phone's JSR-82 serial port profile (btspp://), which MicroEmulator does not
 * serve. MicroEmulator's Connector opens "btspp://..." through this class (found by name, so it
 * must be on the emulator's own classpath) and it hands the URL to BlueCove, whose emulated radio
 * (-Dbluecove.stack=emulator) gives the client connection or the server's connection notifier.
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return com.intel.bluetooth.MicroeditionConnector.open(name);
    }
}
