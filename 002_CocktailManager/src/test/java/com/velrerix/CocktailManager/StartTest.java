/*
 * Starts the cocktail MIDlet over a new, empty phone home and answers the download question with
 * its BACK command. It then checks that the main menu shows and that the first run filled the
 * recipe and pack record stores.
 */
package com.velrerix.CocktailManager;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.velrerix.Phone;

public class StartTest {

    @Test
    public void splashThenDownloadQuestionThenMainMenuWithPreinstalledCocktails() throws Exception {
        Phone phone = Phone.start(Phone.newHome(), CocktailManagerMIDlet.class.getName());
        phone.waitForTitle("Download");
        assertEquals("Download new cocktail packs now?\n", Phone.text(phone.current()));
        phone.pressType(javax.microedition.lcdui.Command.BACK);
        phone.waitForTitle("Cocktail Recipes");
        assertEquals("Browse\nSearch\nDownload\nAbout\nExit\n", Phone.text(phone.current()));

        // With false, openRecordStore throws RecordStoreNotFoundException instead of creating the
        // store, so the test also fails when the first run made no such store.
        RecordStore store = RecordStore.openRecordStore("CocktailDetails_DB_en", false);
        assertEquals(6, store.getNumRecords());
        store.closeRecordStore();
        RecordStore packs = RecordStore.openRecordStore("Packs_DB", false);
        assertEquals(2 + 2, packs.getNumRecords());
        packs.closeRecordStore();
    }
}
