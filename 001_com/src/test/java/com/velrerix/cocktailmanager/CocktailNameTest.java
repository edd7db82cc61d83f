/*
 * Fills a new cocktail's form, then tries three bad names: blank, one with a slash, and an
 * existing name in another case. Each save must be refused with its own message.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.velrerix.Phone;

public class CocktailNameTest {

    static void refused(Phone phone, String name, String why) throws Exception {
        OwnCocktails.type(phone, OwnCocktails.NAME, name);
        assertEquals("Attention: " + why + "\n", OwnCocktails.save(phone, 289));
        phone.press("OK");
        OwnCocktails.at(phone, 253);
    }

    @Test
    public void anEmptyNameForbiddenCharactersAndATakenNameAreRefused() throws Exception {
        Phone phone = Recipes.start(StartTest.home());
        OwnCocktails.newCocktail(phone);
        OwnCocktails.fill(phone);
        refused(phone, "  ", "Please fill in all fields marked with *.");
        refused(phone, "Sun/set", "The name contains invalid characters.");
        refused(phone, "mojito", "A cocktail with this name already exists.");
        // Still one record plus eight cocktails, so no refused save stored anything.
        assertEquals(1 + 8, StartTest.records("cocktail_en-US"));
    }
}
