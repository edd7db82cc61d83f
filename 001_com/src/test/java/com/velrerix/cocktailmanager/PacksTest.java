/*
 * Tests Browse's collections list (row 3 of Browse) on one phone started for the class. Name order
 * runs a_ before b_. a_ needs the single collection still named "Classic Cocktails", and b_
 * renames it and then deletes it with its cocktails. rename() waits for any alert and reads it in
 * the controller's current state, because refusals and a saved rename answer in different states.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velrerix.Phone;

/** The collections (packs) of Browse; the tests share one start of the phone, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PacksTest {

    static Phone phone;

    static List packs;

    @BeforeClass
    public static void start() throws Exception {
        phone = Recipes.start(StartTest.home());
        packs = AppController.menus.browseList;
        Recipes.browse(phone, 3);
        Recipes.at(phone, 174, packs);
    }

    /** On the collections: Rename, the new name, Save; the alert that answers. */
    static String rename(String name) throws Exception {
        Recipes.at(phone, 174, packs);
        phone.press("Rename");
        Recipes.at(phone, 337, AppController.assets.editForm);
        // rename() asserts the old name, so a_ must cancel both of its tries; a changed name would
        // fail b_ here.
        assertEquals("Classic Cocktails\n", Phone.text(phone.current()));
        ((TextField) AppController.assets.editForm.get(0)).setString(name);
        phone.press("Save");
        phone.waitFor(() -> phone.current() == AppController.alerts, 30000);
        return Recipes.alert(phone, AppController.state);
    }

    @Test
    public void a_anEmptyOrInvalidNameIsRefused() throws Exception {
        assertEquals("Error: Please enter a name.\n", rename(""));
        phone.press("OK");
        Recipes.at(phone, 337, AppController.assets.editForm);
        phone.press("Cancel");
        // A name holding '/' is refused as invalid, unlike the empty name refused just before.
        assertEquals("Error: Invalid name.\n", rename("Sour/Sweet"));
        phone.press("OK");
        Recipes.at(phone, 337, AppController.assets.editForm);
        phone.press("Cancel");
        Recipes.at(phone, 174, packs);
        assertEquals("Classic Cocktails\n", Recipes.rows(packs));
    }

    @Test
    public void b_renameThenDeleteCancelledThenConfirmed() throws Exception {
        assertEquals("Rename: The collection has been renamed.\n", rename("my classics"));
        phone.press("OK");
        Recipes.at(phone, 174, packs);
        // "my classics" is listed as "My Classics": the saved name has each word capitalised.
        assertEquals("My Classics\n", Recipes.rows(packs));

        phone.press("Delete");
        // Delete first asks in state 351, and No leaves the collection in place.
        assertEquals("Confirm: Delete this collection and all its cocktails?\n", Recipes.alert(phone, 351));
        phone.press("No");
        Recipes.at(phone, 174, packs);
        assertEquals("My Classics\n", Recipes.rows(packs));
        phone.press("Delete");
        Recipes.alert(phone, 351);
        phone.press("Yes");
        assertEquals("Done: The collection has been deleted.\n", Recipes.alert(phone, 356));
        phone.press("OK");
        // Deleting the only collection leaves none, so the collections alert in state 176 follows.
        // The Browse menu and Back then lead to a cocktail list reading "<No cocktails>".
        assertEquals("Collections: No collections available.\n", Recipes.alert(phone, 176));
        phone.press("OK");
        Recipes.at(phone, 33, AppController.menus.menuList);
        phone.press("Back");
        Recipes.at(phone, 18, AppController.menus.cocktailList);
        assertEquals("<No cocktails>\n", Recipes.rows(AppController.menus.cocktailList));
    }
}
