package com.velrerix.cocktailmanager;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.velrerix.Phone;

public class EndKeyTest {

    @Test
    public void theEndKeyOnALogoEndsTheProgram() throws Exception {
        final Phone phone = StartTest.start(StartTest.home(), Phone.SUITE_JAD);
        phone.waitFor(() -> AppController.state == 3, 10000);
        AppController.mainCanvas.keyPressed(-12);
        phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 10000);
    }
}
