/*
 * Checks two downloads. The first installs both packs from PackServer and checks that records and
 * pictures land on the phone and that a second download reports nothing new. The second writes a
 * Packs.cfg listing English and German into a fresh directory and puts that directory first on the
 * class path. It then runs this class's main in a child JVM, and the child's exit code tells
 * whether the first pack was offered under its English name.
 */
package com.velrerix.CocktailManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.velrerix.Phone;

public class DownloadTest {

    private final PackServer server = new PackServer();

    public DownloadTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void downloadsBothPacksWithTheirPictures() throws Exception {
        server.start();
        Phone phone = Phone.start(Phone.newHome(), CocktailManagerMIDlet.class.getName());
        PackServer.downloadBoth(phone);

        RecordStore store = RecordStore.openRecordStore("CocktailDetails_DB_en", false);
        // Six pre-installed cocktails plus three from each of the two packs.
        assertEquals(6 + 3 + 3, store.getNumRecords());
        store.closeRecordStore();
        String[] pictures = new File(phone.home, "drive-a/Pictures").list();
        Arrays.sort(pictures);
        // Each picture file is named with its pack number (3 or 4), an underscore, then its name
        // from the pack.
        assertEquals("[3_caipirinha.png, 3_seabreeze.png, 3_tequilasunrise.png, "
                + "4_hottoddy.png, 4_irishcoffee.png, 4_mulledwine.png]", Arrays.toString(pictures));
        // The stored picture matches the source PNG byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/packs/src/blank.png").toPath()),
                Files.readAllBytes(new File(phone.home, "drive-a/Pictures/4_hottoddy.png").toPath()));

        phone.select("Download");
        phone.waitForTitle("Download");
        phone.press("OK");
        // Asking the server again takes time, hence the longer wait of 15 s.
        phone.waitFor(() -> "All packs are already installed.\n".equals(Phone.text(phone.current())), 15000);
    }

    @Test
    public void aFirstStartWithSeveralLanguagesTakesThePacksOfThePhonesLanguage() throws Exception {
        // a Packs.cfg that lists English, then German, ahead of the program's on the class path
        File classes = Phone.newHome();
        // Written under res so that it sits where /res/Packs.cfg is looked up.
        new File(classes, "res").mkdir();
        DataOutputStream cfg = new DataOutputStream(new FileOutputStream(new File(classes, "res/Packs.cfg")));
        // Two count bytes come before the strings, which are written with writeUTF.
        cfg.writeByte(2);
        cfg.writeByte(2);
        // The order is: base URL, the codes en and de, then for each pack a file stem and a
        // display name per language.
        for (String s : new String[] {"http://127.0.0.1:8765/", "en", "de", "Summer", "Summer Pack", "Sommer",
                "Sommerpaket", "Winter", "Winter Pack", "Winter", "Winterpaket"}) {
            cfg.writeUTF(s);
        }
        cfg.close();
        // This directory comes first, so its Packs.cfg is found before the program's own.
        System.setProperty("java.class.path", classes + File.pathSeparator + System.getProperty("java.class.path"));
        server.start();
        // The child must exit with 0, which main does only after the English question appears.
        assertEquals(0, Phone.runInChild(DownloadTest.class.getName()));
    }

    /** The first start, in its own JVM: the download asks for the first pack by its English name. */
    public static void main(String[] args) {
        try {
            // The child starts on a fresh home of its own.
            Phone phone = Phone.start(Phone.newHome(), CocktailManagerMIDlet.class.getName());
            phone.waitForTitle("Download");
            phone.press("OK");
            PackServer.waitForText(phone, "Download pack Summer Pack?");
            // The exit code carries the result back to the parent. Any failure prints its trace
            // and exits with 1.
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
