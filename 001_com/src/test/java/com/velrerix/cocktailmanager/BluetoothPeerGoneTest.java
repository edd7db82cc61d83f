/*
 * The peer waits, is listed by this phone's search, then cancels its waiting. Selecting it
 * afterwards must give the interrupted alert, and OK must lead back to the Bluetooth menu.
 */
package com.velrerix.cocktailmanager;

import static com.velrerix.cocktailmanager.BluetoothPeer.*;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.velrerix.Phone;

public class BluetoothPeerGoneTest {

    @Test
    public void theConnectionFailsWhenTheOtherPhoneStoppedWaitingAndOkLeadsBackToTheMenu() throws Exception {
        radio();
        File peerHome = StartTest.home();
        int[] code = new int[1];
        Thread peer = peer("leave", peerHome, code);
        Phone phone = phone(StartTest.home());
        await(phone, peerHome, "ready");
        menu(phone, 0);
        state(phone, 71);
        // The peer cancels only after this flag, and the select waits for "gone", so the listed
        // device is no longer waiting when chosen.
        flag(peerHome, "listed");
        await(phone, peerHome, "gone");
        phone.select(0);
        assertEquals("The connection was interrupted.\n", alert(phone, 104));
        phone.press("OK");
        state(phone, 68);
        flag(peerHome, "done");
        peer.join();
        assertEquals(0, code[0]);
    }
}
