/*
 * Connects to a second phone whose job is to decline. The sender must show the declined alert and
 * fall back to the Bluetooth menu, and the peer must exit with code 0.
 */
package com.velrerix.cocktailmanager;

import static com.velrerix.cocktailmanager.BluetoothPeer.*;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.velrerix.Phone;

public class BluetoothDeclineTest {

    @Test
    public void theOtherPhoneDeclines() throws Exception {
        radio();
        File peerHome = StartTest.home();
        int[] code = new int[1];
        Thread peer = peer("decline", peerHome, code);
        Phone phone = phone(StartTest.home());
        connect(phone, peerHome);
        assertEquals("The other phone declined the transfer.\n", alert(phone, 89));
        state(phone, 68);
        peer.join();
        assertEquals(0, code[0]);
    }
}
