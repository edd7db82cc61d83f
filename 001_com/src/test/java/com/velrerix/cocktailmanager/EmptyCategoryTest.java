/*
 * Deletes both Non-alcoholic cocktails from that category's results. After the first delete the
 * list shrinks; after the second the program alerts that no cocktails were found and returns to
 * the categories. Selecting the category again gives the same alert.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

import com.velrerix.Phone;

public class EmptyCategoryTest {

    /** On the category's list: opens the cocktail and deletes it. */
    static void delete(Phone phone, String cocktail) throws Exception {
        Recipes.open(phone, cocktail);
        Recipes.details(phone);
        phone.press("Delete");
        Recipes.alert(phone, 63);
        phone.press("Yes");
        Recipes.alert(phone, 66);
        phone.press("OK");
    }

    @Test
    public void aCategoryWhoseCocktailsAreDeletedSaysNoCocktailsFound() throws Exception {
        Phone phone = Recipes.start(StartTest.home());
        List categories = AppController.menus.browseList;
        Recipes.browse(phone, 1);
        Recipes.at(phone, 166, categories);
        phone.select("Non-alcoholic");
        Recipes.at(phone, 169, AppController.menus.resultList);
        delete(phone, "Fruit Punch");
        Recipes.at(phone, 169, AppController.menus.resultList);
        assertEquals("Virgin Mojito\n", Recipes.rows(AppController.menus.resultList));
        delete(phone, "Virgin Mojito");
        // Once the last cocktail is deleted, the results are not shown again, and OK leads back to
        // the category list.
        assertEquals("Category: No cocktails found.\n", Recipes.alert(phone, 171));
        phone.press("OK");
        Recipes.at(phone, 166, categories);

        phone.select("Non-alcoholic");
        assertEquals("Category: No cocktails found.\n", Recipes.alert(phone, 171));
        phone.press("OK");
        Recipes.at(phone, 166, categories);
        // The empty category keeps its row among the four.
        assertEquals("Long Drinks\nShort Drinks\nShots\nNon-alcoholic\n", Recipes.rows(categories));
    }
}
