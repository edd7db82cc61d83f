/*
 * Deletes Mojito from its details, first answering No, which keeps the details, then Yes. It
 * checks the list, the record count and two browse results. The same checks then run in a child
 * JVM over the same home, so they must hold after a restart.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.List;

import org.junit.Test;

import com.velrerix.Phone;

public class DeleteCocktailTest {

    /**
     * The standard list without Mojito.
     */
    static final String LIST = "Cuba Libre\nDaiquiri\nFruit Punch\nKamikaze\nLemon Drop\nMargarita\nVirgin Mojito\n";

    /** Mojito's category and the cocktails with one of its ingredients (Mint Leaves). */
    static void assertMojitoIsGone(Phone phone) throws Exception {
        List list = AppController.menus.cocktailList;
        assertEquals(LIST, Recipes.rows(list));
        // Seven cocktails plus one more record; the store held 1 + 8 before the delete.
        assertEquals(1 + 7, StartTest.records("cocktail_en-US"));

        Recipes.browse(phone, 1);
        Recipes.at(phone, 166, AppController.menus.browseList);
        phone.select("Long Drinks");
        Recipes.at(phone, 169, AppController.menus.resultList);
        // Mojito was a Long Drink, so only Cuba Libre is left in that category.
        assertEquals("Cuba Libre\n", Recipes.rows(AppController.menus.resultList));
        phone.press("Back");
        Recipes.at(phone, 166, AppController.menus.browseList);
        phone.press("Back");
        Recipes.at(phone, 33, AppController.menus.menuList);
        phone.press("Back");

        Recipes.browse(phone, 0);
        Recipes.at(phone, 36, AppController.selectionList);
        AppController.selectionList.setSelectedIndex(4, true); // Mint Leaves
        phone.press("OK");
        Recipes.at(phone, 39, AppController.menus.resultList);
        // Virgin Mojito is now the only cocktail with Mint Leaves.
        assertEquals("Virgin Mojito\n", Recipes.rows(AppController.menus.resultList));
    }

    @Test
    public void aDeletedCocktailIsGoneFromTheListsAndStaysGoneAfterARestart() throws Exception {
        File home = StartTest.home();
        Phone phone = Recipes.start(home);
        Recipes.open(phone, "Mojito");
        Recipes.details(phone);
        phone.press("Delete");
        assertEquals("Confirm: Delete this cocktail?\n", Recipes.alert(phone, 63));
        phone.press("No");
        // No leaves the cocktail alone and returns to its details.
        Recipes.at(phone, 31, AppController.assets.detailForm);
        phone.press("Delete");
        Recipes.alert(phone, 63);
        phone.press("Yes");
        assertEquals("Delete: Deleted.\n", Recipes.alert(phone, 66));
        phone.press("OK");
        Recipes.at(phone, 18, AppController.menus.cocktailList);
        assertMojitoIsGone(phone);
        // Runs main in a new JVM over the same home; exit code 0 means every check passed there.
        assertEquals(0, Phone.runInChild(DeleteCocktailTest.class.getName(), home.getPath()));
    }

    /** The second start over the same stores. */
    public static void main(String[] args) {
        // Stays 1 unless every assertion passes, so any failure or exception shows as a non-zero
        // exit code in the parent's check.
        int code = 1;
        try {
            assertMojitoIsGone(Recipes.start(new File(args[0])));
            code = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(code);
    }
}
