/*
 * Adds a cocktail from the cocktail list, then adds cocktails from their recipes, and checks the
 * resulting shopping list.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.velrerix.Phone;

public class ShoppingListAddTest {

    @Test
    public void aCocktailIsAddedFromTheListAndFromItsRecipe() throws Exception {
        Phone phone = Shopping.start(StartTest.home());
        Shopping.addFromList(phone, "Daiquiri");
        Shopping.assertRows("Daiquiri, Servings: 1\n");
        phone.pressItem(1, "Back");

        // the recipe's "Add to shopping list": once more the same cocktail, then a new one
        assertEquals("The cocktail has been added to the shopping list.\n", Shopping.addFromRecipe(phone, "Daiquiri"));
        Shopping.addFromRecipe(phone, "Mojito");

        Shopping.open(phone);
        // Re-adding Daiquiri raised its servings to 2 instead of adding a row, and the newly added
        // Mojito comes first.
        Shopping.assertRows("Mojito, Servings: 1\nDaiquiri, Servings: 2\n");
    }
}
