/*
 * Runs a second phone with the job "cancelled" and connects to it, then backs out of the cocktail
 * selection. After Yes, both phones must reach the Bluetooth menu, and the peer must exit with
 * code 0.
 */
package com.velrerix.cocktailmanager;

import static com.velrerix.cocktailmanager.BluetoothPeer.*;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.velrerix.Phone;

public class BluetoothCancelTest {

    @Test
    public void cancelInTheSelectionEndsTheLinkOnBothPhones() throws Exception {
        radio();
        File peerHome = StartTest.home();
        int[] code = new int[1];
        Thread peer = peer("cancelled", peerHome, code);
        Phone phone = phone(StartTest.home());
        connect(phone, peerHome);
        state(phone, 135);
        phone.press("Back");
        assertEquals("Cancel the transfer?\n", alert(phone, 118));
        phone.press("Yes");
        // back in its menu only once the other phone has closed its end
        state(phone, 68);
        // The peer waits for this file after reaching its menu, so without it the peer would time
        // out and exit non-zero.
        flag(peerHome, "done");
        peer.join();
        assertEquals(0, code[0]);
    }
}
