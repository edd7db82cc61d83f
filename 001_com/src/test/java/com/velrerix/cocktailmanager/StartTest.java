/*
 * Checks the first start: the bundled pack is installed into record stores and the cocktail list
 * appears. Also holds helpers other tests use to make a phone home, start the program against a
 * JAD, wait for the list and count a store's records.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.velrerix.Phone;

public class StartTest {

    /** The bundled pack's cocktails as the list shows them. */
    static final String LIST = "Cuba Libre\nDaiquiri\nFruit Punch\nKamikaze\nLemon Drop\nMargarita\nMojito\n"
            + "Virgin Mojito\n";

    /** A new phone home whose memory card holds the pack's pictures, as run.sh prepares it. */
    static File home() throws Exception {
        File home = Phone.newHome();
        // Copies every file of stubs/media into the emulated card's CocktailManager media folder;
        // that source directory must exist, or listFiles returns null.
        File media = new File(home, ".microemulator/filesystem/fs/media/CocktailManager");
        media.mkdirs();
        for (File f : new File("stubs/media").listFiles()) {
            Files.copy(f.toPath(), new File(media, f.getName()).toPath());
        }
        return home;
    }

    /**
     * The jad argument names the JAD whose properties the program sees; UpdateCheckTest passes an
     * edited copy.
     */
    static Phone start(File home, String jad) throws Exception {
        // Headless keeps record stores in memory unless told otherwise: a restart needs them on file
        return Phone.start(home, CocktailManagerMIDlet.class.getName(), "--rms", "file", "--propertiesjad", jad,
                "--impl", "org.microemu.cldc.file.FileSystem");
    }

    /** Waits until the program shows its cocktail list (state 18). */
    static void waitForList(final Phone phone) throws Exception {
        phone.waitFor(() -> AppController.state == 18 && phone.current() == AppController.menus.cocktailList,
                20000);
    }

    static int records(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        // Opens only an existing store and closes it even when counting fails.
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void logosThenTheBundledPackIsInstalledThenTheCocktailList() throws Exception {
        Phone phone = start(home(), Phone.SUITE_JAD);
        phone.waitForTitle("Done");
        assertEquals("The cocktails have been installed.\n", Phone.text(phone.current()));
        phone.press("OK");
        waitForList(phone);
        assertEquals("Cocktail Recipes", phone.current().getTitle());
        assertEquals(LIST, Phone.text(phone.current()));

        RecordStore packs = RecordStore.openRecordStore("packs_en-US", false);
        assertEquals(1, packs.getNumRecords());
        DataInputStream pack = new DataInputStream(new ByteArrayInputStream(packs.getRecord(1)));
        packs.closeRecordStore();
        // The pack record reads as a byte, two strings and a count; the count 8 matches the eight
        // names in LIST.
        assertEquals(6, pack.readByte());
        assertEquals("Classic Cocktails", pack.readUTF());
        assertEquals("Classic Cocktails", pack.readUTF());
        assertEquals(8, pack.readInt());
        // The cocktail store holds one record more than the pack's cocktails.
        assertEquals(1 + 8, records("cocktail_en-US"));
        assertEquals(4, records("category_en-US"));
    }
}
