/*
 * Browses packs served by PackServer: the pack list, one pack's cocktails, a recipe with its
 * picture loaded from a:/Pictures, then back up to the pack list. The server starts inside the
 * test and is stopped after it by stop(), also when the test fails.
 */
package com.velrerix.CocktailManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.velrerix.Phone;

public class BrowseByPackTest {

    private final PackServer server = new PackServer();

    public BrowseByPackTest() throws Exception {
    }

    @After
    public void stop() {
        // Runs after every test, so a failed assertion still frees the server.
        server.stop();
    }

    @Test
    public void packListThenAPacksCocktailsThenTheRecipeWithItsDownloadedPicture() throws Exception {
        server.start();
        Phone phone = Phone.start(Phone.newHome(), CocktailManagerMIDlet.class.getName());
        // Afterwards both Summer Pack and Winter Pack are on the phone, as the pack list below
        // shows.
        PackServer.downloadBoth(phone);
        phone.select("Browse");
        phone.waitForTitle("Browse");
        phone.select("Packs");
        phone.waitForTitle("Packs");
        assertEquals("Packs\nSummer Pack\nWinter Pack\n", Phone.text(phone.current()));
        phone.select("Winter Pack");
        phone.waitForTitle("Winter Pack");
        assertEquals("Hot Toddy\nIrish Coffee\nMulled Wine\n", Phone.text(phone.current()));
        phone.select("Irish Coffee");
        phone.waitForTitle("Irish Coffee");
        assertEquals("a:/Pictures/4_irishcoffee.png", phone.field("loadedImagePath"));
        assertNotNull(phone.field("currentImage"));
        // the picture's file is closed once read
        assertTrue(((java.util.Map<?, ?>) Phone.field(null, com.siemens.mp.io.File.class, "open")).isEmpty());

        phone.pressType(javax.microedition.lcdui.Command.BACK);
        phone.waitForTitle("Winter Pack");
        phone.pressType(javax.microedition.lcdui.Command.BACK);
        phone.waitForTitle("Packs");
        // The list's first entry leads to the Download screen.
        phone.select(0);
        phone.waitForTitle("Download");
    }
}
