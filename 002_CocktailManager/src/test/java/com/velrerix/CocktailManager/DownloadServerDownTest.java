/*
 * Starts the app with no server running, so the first download fails with a connection error. Once
 * the server is up, Retry reaches the Summer pack question. The server is then stopped, Back leads
 * to another failure, and Stop returns to the main menu. Only the six pre-installed records
 * remain.
 */
package com.velrerix.CocktailManager;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.velrerix.Phone;

public class DownloadServerDownTest {

    private final PackServer server = new PackServer();

    public DownloadServerDownTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void retryFetchesTheSamePackAgainAndStopEndsTheDownload() throws Exception {
        Phone phone = Phone.start(Phone.newHome(), CocktailManagerMIDlet.class.getName());
        phone.waitForTitle("Download");
        phone.press("OK");
        PackServer.waitForText(phone, "Connection failed.");
        // Starting the server now is what lets the retry succeed.
        server.start();
        phone.press("Retry");
        PackServer.waitForText(phone, "Download pack Summer Pack?");
        server.stop();
        // With the server gone again, leaving the question runs into another failed connection.
        phone.press("Back");
        PackServer.waitForText(phone, "Connection failed.");
        // Stop gives up the download and returns to the main menu.
        phone.press("Stop");
        phone.waitForTitle("Cocktail Recipes");

        RecordStore store = RecordStore.openRecordStore("CocktailDetails_DB_en", false);
        assertEquals(6, store.getNumRecords());
        store.closeRecordStore();
    }
}
