/*
 * Copies the suite's JAD without its Cocktail-PackName line into a temp file and starts the MIDlet
 * from that copy. The first start must report "The data could not be saved.", and after OK the
 * emulator's current MIDlet must stop being the one started, within ten seconds.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.velrerix.Phone;

public class NoPackNameTest {

    @Test
    public void withoutTheJadsPackNameTheFirstStartReportsTheFailedInstallAndEnds() throws Exception {
        List<String> props = new ArrayList<String>();
        for (String line : Files.readAllLines(new File(Phone.SUITE_JAD).toPath())) {
            if (!line.startsWith("Cocktail-PackName:")) {
                props.add(line);
            }
        }
        File jad = File.createTempFile("nopack", ".jad");
        Files.write(jad.toPath(), props);

        final Phone phone = StartTest.start(StartTest.home(), jad.getPath());
        phone.waitForTitle("Error");
        assertEquals("The data could not be saved.\n", Phone.text(phone.current()));
        phone.press("OK");
        phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 10000);
    }
}
