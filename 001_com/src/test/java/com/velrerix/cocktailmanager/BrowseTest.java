/*
 * Walks the four browse paths from the menu in turn: ingredients, category, rating and pack. Each
 * time it opens one cocktail from the results, checks the start of its details, then presses Back
 * screen by screen and confirms each screen on the way. The result screen is one shared List used
 * by every path, so its rows are checked right after each search.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.velrerix.Phone;

public class BrowseTest {

    @Test
    public void byIngredientsCategoryRatingAndPackEachEndingOnTheCocktailsDetails() throws Exception {
        Phone phone = Recipes.start(StartTest.home());
        // The same List object is the result screen of all four paths, so one reference serves
        // them all.
        List results = AppController.menus.resultList;

        // ingredients: the cocktails with any of the ticked ones
        Recipes.browse(phone, 0);
        // Read after browse(phone, 0), as the ingredient list is only checked once that screen is
        // reached.
        List ingredients = AppController.selectionList;
        Recipes.at(phone, 36, ingredients);
        ingredients.setSelectedIndex(0, true); // Cola
        ingredients.setSelectedIndex(9, true); // Tequila
        assertEquals("Cola", ingredients.getString(0));
        assertEquals("Tequila", ingredients.getString(9));
        phone.press("OK");
        Recipes.at(phone, 39, results);
        assertEquals("Cuba Libre\nMargarita\n", Recipes.rows(results));
        Recipes.open(phone, "Margarita");
        assertTrue(Recipes.details(phone).startsWith("Margarita: Category\nShort Drinks\n"));
        phone.pressType(Command.BACK);
        Recipes.at(phone, 39, results);
        phone.pressType(Command.BACK);
        Recipes.at(phone, 36, ingredients);
        phone.pressType(Command.BACK);
        Recipes.at(phone, 33, AppController.menus.menuList);
        // Backs out of the menu list too, so each following path starts the same way through
        // Recipes.browse.
        phone.pressType(Command.BACK);

        // category
        Recipes.browse(phone, 1);
        // Category, rating and pack all reuse browseList, each in its own state.
        Recipes.at(phone, 166, AppController.menus.browseList);
        phone.select("Shots");
        Recipes.at(phone, 169, results);
        assertEquals("Kamikaze\nLemon Drop\n", Recipes.rows(results));
        Recipes.open(phone, "Lemon Drop");
        assertTrue(Recipes.details(phone).startsWith("Lemon Drop: Category\nShots\n"));
        phone.pressType(Command.BACK);
        Recipes.at(phone, 169, results);
        phone.pressType(Command.BACK);
        Recipes.at(phone, 166, AppController.menus.browseList);
        phone.pressType(Command.BACK);
        Recipes.at(phone, 33, AppController.menus.menuList);
        phone.pressType(Command.BACK);

        // rating: the last row is "Not rated"
        Recipes.browse(phone, 2);
        Recipes.at(phone, 51, AppController.menus.browseList);
        phone.select("Not rated");
        Recipes.at(phone, 55, results);
        // No seeded cocktail is rated, so "Not rated" returns the whole standard list.
        assertEquals(StartTest.LIST, Recipes.rows(results));
        Recipes.open(phone, "Mojito");
        assertTrue(Recipes.details(phone).startsWith("Mojito: Category\nLong Drinks\n"));
        phone.pressType(Command.BACK);
        Recipes.at(phone, 55, results);
        phone.pressType(Command.BACK);
        Recipes.at(phone, 51, AppController.menus.browseList);
        phone.pressType(Command.BACK);
        Recipes.at(phone, 33, AppController.menus.menuList);
        phone.pressType(Command.BACK);

        // pack (collection)
        Recipes.browse(phone, 3);
        Recipes.at(phone, 174, AppController.menus.browseList);
        // The browse list holds a single row, so only one pack exists.
        assertEquals("Classic Cocktails\n", Recipes.rows(AppController.menus.browseList));
        phone.select("Classic Cocktails");
        Recipes.at(phone, 334, results);
        // The pack's results equal the full list, so every seeded cocktail belongs to Classic
        // Cocktails.
        assertEquals(StartTest.LIST, Recipes.rows(results));
        Recipes.open(phone, "Virgin Mojito");
        assertTrue(Recipes.details(phone).startsWith("Virgin Mojito: Category\nNon-alcoholic\n"));
        phone.pressType(Command.BACK);
        Recipes.at(phone, 334, results);
    }
}
