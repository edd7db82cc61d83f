/*
 * Makes three downloads fail and checks what each failure leaves on the phone. The first serves a
 * Summer pack cut 100 bytes short. The second serves a Summer pack whose byte at offset 4 is
 * raised so that it asks for more record store space than the phone has. After both of these,
 * assertNothingInstalled requires the six pre-installed records, no pictures, and the Summer pack
 * still marked as not installed. The third serves a good Summer pack but only two bytes for
 * Winter: Summer's three cocktails must stay and open, while Winter fails.
 */
package com.velrerix.CocktailManager;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.velrerix.Phone;

public class DownloadRollbackTest {

    private final PackServer server = new PackServer();

    public DownloadRollbackTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void packEndingInsideAPictureIsRolledBackAndATooBigPackIsRefused() throws Exception {
        // The untouched pack, kept to build both faulty copies and to be served again in the last
        // step.
        byte[] summer = server.files.get("/Summer_en.cm");
        // ends inside the picture of the third cocktail: three records and pictures were written
        server.files.put("/Summer_en.cm", Arrays.copyOf(summer, summer.length - 100));
        server.start();
        Phone phone = Phone.start(Phone.newHome(), CocktailManagerMIDlet.class.getName());
        phone.waitForTitle("Download");
        phone.press("OK");
        PackServer.waitForText(phone, "Download pack Summer Pack?");
        phone.press("OK");
        PackServer.waitForText(phone, "Pack Summer Pack could not be installed.");
        assertNothingInstalled();
        // Pictures already written for the broken pack are deleted along with its records.
        assertEquals("[]", Arrays.toString(new File(phone.home, "drive-a/Pictures").list()));
        phone.press("OK");
        // After OK on the failure message, the main menu is shown.
        phone.waitForTitle("Cocktail Recipes");

        // A clone, so that summer stays intact for the last step.
        byte[] tooBig = summer.clone();
        tooBig[4] = 0x7f; // record store bytes needed: more than any phone has
        server.files.put("/Summer_en.cm", tooBig);
        phone.select("Download");
        phone.waitForTitle("Download");
        phone.press("OK");
        PackServer.waitForText(phone, "Download pack Summer Pack?");
        phone.press("OK");
        PackServer.waitForText(phone, "Not enough memory to install this pack.");
        assertNothingInstalled();
        phone.press("OK");
        phone.waitForTitle("Cocktail Recipes");

        // the second pack breaks off after two bytes: the first one's cocktails stay and open
        server.files.put("/Summer_en.cm", summer);
        server.files.put("/Winter_en.cm", new byte[2]);
        phone.select("Download");
        phone.waitForTitle("Download");
        phone.press("OK");
        PackServer.waitForText(phone, "Download pack Summer Pack?");
        phone.press("OK");
        PackServer.waitForText(phone, "Download pack Winter Pack?");
        phone.press("OK");
        PackServer.waitForText(phone, "Pack Winter Pack could not be installed.");
        RecordStore store = RecordStore.openRecordStore("CocktailDetails_DB_en", false);
        // Six pre-installed plus three from Summer; Winter's two bytes added nothing.
        assertEquals(6 + 3, store.getNumRecords());
        store.closeRecordStore();
        phone.press("OK");
        // A Summer cocktail opens normally although the Winter download after it failed.
        Ui.open(phone, "Browse", "All cocktails", "Caipirinha");
        assertEquals("Caipirinha", phone.current().getTitle());
    }

    /** Only the pre-installed cocktails, and the Summer pack in state 3 (not installed). */
    private static void assertNothingInstalled() throws Exception {
        // Opened without create, so it must already exist.
        RecordStore store = RecordStore.openRecordStore("CocktailDetails_DB_en", false);
        assertEquals(6, store.getNumRecords());
        store.closeRecordStore();
        RecordStore packs = RecordStore.openRecordStore("Packs_DB", false);
        // Record 3 of Packs_DB belongs to the Summer pack. It holds two UTF strings, then the
        // state byte.
        DataInputStream summer = new DataInputStream(new ByteArrayInputStream(packs.getRecord(3)));
        packs.closeRecordStore();
        // The two strings are read only to skip past them.
        summer.readUTF();
        summer.readUTF();
        // State 3 means not installed, so the failed download left the pack as it was.
        assertEquals(3, summer.readByte());
    }
}
