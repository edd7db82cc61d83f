/*
 * Fills the shopping list to its limits: 20 cocktails, then 999 servings of one.
 * installMoreCocktails writes extra cocktails straight into the program's store and reloads the
 * list, because the bundled pack alone has only 8.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.velrerix.Phone;

public class ShoppingListLimitTest {

    /** 13 more cocktails, stored as the program stores its bundled pack, so the list holds 21. */
    static void installMoreCocktails() throws Exception {
        // Names run House Special A to M; every one has a single Vodka item with amount "1".
        CocktailData[] cocktails = new CocktailData[13];
        for (int i = 0; i < cocktails.length; i++) {
            CocktailData c = new CocktailData();
            c.setName("House Special " + (char) ('A' + i));
            c.setNote("house");
            c.setDescription("Shots");
            c.setSubtitle("");
            ItemData vodka = new ItemData();
            vodka.setText("Vodka");
            vodka.setTypeCode((byte) 1);
            vodka.setFlags((byte) 1);
            vodka.setLabel("1");
            c.allocateItems((byte) 1)[0] = vodka;
            cocktails[i] = c;
        }
        RecordStore packs = RecordStore.openRecordStore("packs_en-US", false);
        // The packs store's next record ID is used as the new cocktails' pack id.
        int packId = packs.getNextRecordID();
        packs.closeRecordStore();
        AppController.getDataStore().storeCocktails((byte) 6, packId, cocktails);
        // Reloading the list and re-adding its commands makes the program show the stored
        // cocktails: 8 + 13 = 21 entries.
        AppController.menus.loadCocktailList();
        AppController.menus.addMainCommands();
    }

    @Test
    public void theListTakes20CocktailsAnd999ServingsEach() throws Exception {
        Phone phone = Shopping.start(StartTest.home());
        installMoreCocktails();
        List list = AppController.menus.cocktailList;
        assertEquals(21, list.size());

        for (int i = 0; i < 20; i++) {
            Shopping.addFromList(phone, list.getString(i));
            phone.pressItem(1, "Back");
        }
        String last = list.getString(20);
        Shopping.addFromList(phone, last);
        assertEquals("Maximum number of entries: 20\n", Shopping.alert(phone, 196));
        phone.press("OK");
        // The recipe's add command hits the same limit as the list's.
        assertEquals("Maximum number of entries: 20\n", Shopping.addFromRecipe(phone, last));
        assertEquals(20, Shopping.stored().split("\n").length);

        // 999 servings (three digits) is the most: one more is refused
        Shopping.open(phone);
        Shopping.editServings(phone, 0, "999");
        Shopping.at(phone, 193, Shopping.listForm());
        phone.pressItem(1, "Back");
        // Rows are newest first, so row 0 holds list entry 19; adding it again would make 999 + 1
        // = 1000, more than three digits.
        Shopping.addFromList(phone, list.getString(19));
        assertEquals("Maximum quantity reached. The cocktail could not be added to the shopping list.\n",
                Shopping.alert(phone, 196));
    }
}
