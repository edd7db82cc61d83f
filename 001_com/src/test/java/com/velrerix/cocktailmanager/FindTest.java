/*
 * Drives Find on the cocktail list through one emulated phone, started once for the class. Each
 * test types into the search form and checks which row the list selects or which alert answers.
 * The phone and the list carry over from one test to the next, so every test ends back on the list
 * in state 18. find() waits for that list before pressing Find.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.Phone;

/** Find on the cocktail list; the tests share one start of the phone and each ends on the list. */
public class FindTest {

    /**
     * Static so that every test drives the one phone started in start().
     */
    static Phone phone;

    static List list;

    @BeforeClass
    public static void start() throws Exception {
        phone = Recipes.start(StartTest.home());
        list = AppController.menus.cocktailList;
    }

    /** From the list, Find with this text: the list (or an alert) that answers. */
    static void find(String text) throws Exception {
        Recipes.at(phone, 18, list);
        phone.press("Find");
        // Item 0 of the search form is its text field, and the typed text goes there.
        Recipes.at(phone, 390, AppController.assets.searchForm);
        ((TextField) AppController.assets.searchForm.get(0)).setString(text);
        phone.press("OK");
    }

    @Test
    public void theFirstCocktailWhoseNameStartsWithTheTextIsSelected() throws Exception {
        // Of the eight rows, only "Margarita" starts with "ma" once case is ignored, so that row
        // is selected.
        find("ma");
        Recipes.at(phone, 18, list);
        assertEquals("Margarita", list.getString(list.getSelectedIndex()));
    }

    @Test
    public void noMatchSaysSoAndKeepsTheSelection() throws Exception {
        // Selects row 2 (Fruit Punch) first, so the test can see that a failed search leaves that
        // selection unchanged.
        list.setSelectedIndex(2, true);
        find("zz");
        assertEquals("Information: No matching entry found.\n", Recipes.alert(phone, 392));
        phone.press("OK");
        Recipes.at(phone, 18, list);
        assertEquals(2, list.getSelectedIndex());
    }

    @Test
    public void anEmptyTextAsksForOne() throws Exception {
        // A single space counts as no term. After OK the search form comes back, so Cancel is
        // needed to return to the list for the next test.
        find(" ");
        assertEquals("Information: Please enter a search term.\n", Recipes.alert(phone, 394));
        phone.press("OK");
        Recipes.at(phone, 390, AppController.assets.searchForm);
        phone.press("Cancel");
        Recipes.at(phone, 18, list);
    }
}
