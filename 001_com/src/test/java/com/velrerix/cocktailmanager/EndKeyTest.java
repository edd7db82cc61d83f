package com.velrerix.cocktailmanager;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.velrerix.Phone;

public class EndKeyTest {

    @Test
    public void theEndKeyOnALogoEndsTheProgram() throws Exception {
        final Phone phone = StartTest.start(StartTest.home(), Phone.SUITE_JAD);
        // a slow start shortens the logos (3, 5, 7): the key is pressed again on each one shown
        phone.waitFor(() -> {
            short s = AppController.state;
            if (s == 3 || s == 5 || s == 7) {
                // A press may miss while the logos are switching, so the key is pressed again on
                // each logo state seen.
                AppController.mainCanvas.keyPressed(-12);
            }
            // The program has ended once the emulator's current MIDlet is no longer this phone's.
            return MIDletBridge.getCurrentMIDlet() != phone.midlet;
        }, 20000);
    }
}
