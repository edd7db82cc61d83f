/*
 * Installs both packs from a local PackServer and deletes the highlighted one from the Packs list.
 * The test then checks that only the other pack's pictures and records remain and that the A-Z
 * list has lost the deleted cocktails. Finally it downloads the deleted pack again and checks that
 * its cocktails come back under their own names. The server runs only inside the test and is
 * stopped after it.
 */
package com.velrerix.CocktailManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.velrerix.Phone;

public class DeletePackTest {

    /**
     * The PackServer constructor reads the pack files from disk, so each test instance gets fresh
     * bytes.
     */
    private final PackServer server = new PackServer();

    /**
     * Declared only because the field initializer can throw.
     */
    public DeletePackTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void deleteOfTheHighlightedPackRemovesItsCocktailsAndPictures() throws Exception {
        server.start();
        final Phone phone = Phone.start(Phone.newHome(), CocktailManagerMIDlet.class.getName());
        PackServer.downloadBoth(phone);
        phone.select("Browse");
        phone.waitForTitle("Browse");
        phone.select("Packs");
        phone.waitForTitle("Packs");
        // Delete is not offered until a pack is highlighted.
        assertNull(phone.command(phone.current(), "Delete"));
        ((List) phone.current()).setSelectedIndex(1, true);
        // The Delete command is added after the selection changes, so the test polls for it.
        phone.waitFor(() -> phone.command(phone.current(), "Delete") != null, 5000);
        phone.press("Delete");
        phone.waitForTitle("Delete");
        assertEquals("Delete this pack and its cocktails?\n", Phone.text(phone.current()));
        phone.press("OK");
        // Only the download entry and Winter Pack remain.
        phone.waitFor(() -> "Packs\nWinter Pack\n".equals(Phone.text(phone.current())), 5000);

        // Only the Winter pack's three pictures, all prefixed 4_, are left on the card.
        String[] pictures = new File(phone.home, "drive-a/Pictures").list();
        Arrays.sort(pictures);
        assertEquals("[4_hottoddy.png, 4_irishcoffee.png, 4_mulledwine.png]", Arrays.toString(pictures));
        RecordStore store = RecordStore.openRecordStore("CocktailDetails_DB_en", false);
        // The six pre-installed records plus the Winter pack's three.
        assertEquals(6 + 3, store.getNumRecords());
        store.closeRecordStore();
        phone.pressType(javax.microedition.lcdui.Command.BACK);
        phone.waitForTitle("Browse");
        phone.select("All cocktails");
        phone.waitForTitle("All cocktails");
        assertEquals("Cuba Libre\nDaiquiri\nHot Toddy\nIrish Coffee\nMargarita\nMojito\nMulled Wine\n"
                + "Pina Colada\nScrewdriver\n", Phone.text(phone.current()));

        // downloaded again, its cocktails keep their names: the deleted ones are no longer taken
        Ui.home(phone);
        phone.select("Download");
        phone.waitForTitle("Download");
        // Only Summer Pack is missing, so it is the only pack offered and the only one installed.
        phone.press("OK");
        PackServer.waitForText(phone, "Download pack Summer Pack?");
        phone.press("OK");
        PackServer.waitForText(phone, "Download finished. Packs installed: 1");
        phone.press("OK");
        Ui.open(phone, "Browse", "All cocktails");
        // The Summer cocktails Caipirinha, Sea Breeze and Tequila Sunrise return under their plain
        // names, in A-Z order among the rest.
        assertEquals("Caipirinha\nCuba Libre\nDaiquiri\nHot Toddy\nIrish Coffee\nMargarita\nMojito\n"
                + "Mulled Wine\nPina Colada\nScrewdriver\nSea Breeze\nTequila Sunrise\n", Phone.text(phone.current()));
    }
}
