/*
 * Checks that a shopping-list row opens its cocktail's recipe and that Back returns to the
 * unchanged list.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import com.velrerix.Phone;

public class ShoppingListRecipeTest {

    @Test
    public void aListedCocktailsRecipeOpensFromTheList() throws Exception {
        Phone phone = Shopping.start(StartTest.home());
        Shopping.addFromList(phone, "Daiquiri");
        phone.pressItem(1, "Back");
        Shopping.addFromList(phone, "Margarita");

        // Rows sit at odd form indices, newest first: item 3 is the second row, Daiquiri, added
        // before Margarita.
        phone.pressItem(3, "Recipe");
        Shopping.details(phone);
        assertEquals("Daiquiri", phone.current().getTitle());
        assertTrue(Phone.text(phone.current()), Phone.text(phone.current()).contains("White Rum"));
        phone.pressType(Command.BACK);
        Shopping.at(phone, 193, Shopping.listForm());
        Shopping.assertRows("Margarita, Servings: 1\nDaiquiri, Servings: 1\n");
    }
}
