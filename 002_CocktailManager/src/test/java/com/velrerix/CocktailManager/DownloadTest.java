package com.velrerix.CocktailManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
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
        assertEquals(6 + 3 + 3, store.getNumRecords());
        store.closeRecordStore();
        String[] pictures = new File(phone.home, "drive-a/Pictures").list();
        Arrays.sort(pictures);
        assertEquals("[3_caipirinha.png, 3_seabreeze.png, 3_tequilasunrise.png, "
                + "4_hottoddy.png, 4_irishcoffee.png, 4_mulledwine.png]", Arrays.toString(pictures));
        assertArrayEquals(Files.readAllBytes(new File("stubs/packs/src/blank.png").toPath()),
                Files.readAllBytes(new File(phone.home, "drive-a/Pictures/4_hottoddy.png").toPath()));

        phone.select("Download");
        phone.waitForTitle("Download");
        phone.press("OK");
        phone.waitFor(() -> "All packs are already installed.\n".equals(Phone.text(phone.current())), 15000);
    }
}
