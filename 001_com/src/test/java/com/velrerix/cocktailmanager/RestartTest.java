/*
 * Starts the MIDlet over a fresh home, dismisses the first start's "Done" alert, then runs main in
 * a child JVM over the same home. That second start must reach the list directly, with
 * startupState -28 and the same rows. It must find one record in packs_en-US and 1 + 8 in
 * cocktail_en-US, where the list has eight rows.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.velrerix.Phone;

public class RestartTest {

    @Test
    public void theSecondStartOpensTheListWithoutInstallingAgain() throws Exception {
        File home = StartTest.home();
        Phone phone = StartTest.start(home, Phone.SUITE_JAD);
        phone.waitForTitle("Done");
        phone.press("OK");
        StartTest.waitForList(phone);
        assertEquals(0, Phone.runInChild(RestartTest.class.getName(), home.getPath()));
    }

    /** The second start, in its own JVM over the first one's home: straight to the same list. */
    public static void main(String[] args) {
        // Any failure leaves 1 as the exit code that the parent's assertion rejects.
        int code = 1;
        try {
            Phone phone = StartTest.start(new File(args[0]), Phone.SUITE_JAD);
            StartTest.waitForList(phone);
            assertEquals(-28, AppController.getDataStore().startupState);
            assertEquals(StartTest.LIST, Phone.text(phone.current()));
            assertEquals(1, StartTest.records("packs_en-US"));
            assertEquals(1 + 8, StartTest.records("cocktail_en-US"));
            code = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(code);
    }
}
