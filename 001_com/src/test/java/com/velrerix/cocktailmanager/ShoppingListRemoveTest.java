/*
 * Removes one shopping-list cocktail, then clears the list, checking each confirmation, the form
 * and the record store.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.velrerix.Phone;

public class ShoppingListRemoveTest {

    @Test
    public void oneCocktailIsRemovedThenTheWholeListIsCleared() throws Exception {
        Phone phone = Shopping.start(StartTest.home());
        Shopping.addFromList(phone, "Daiquiri");
        phone.pressItem(1, "Back");
        Shopping.addFromList(phone, "Margarita");

        // Item 1 is the first row, Margarita, since the latest addition comes first.
        phone.pressItem(1, "Delete");
        assertEquals("Remove this cocktail from the shopping list?\n", Shopping.alert(phone, 208));
        phone.press("Yes");
        assertEquals("The cocktail has been removed.\n", Shopping.alert(phone, 214));
        phone.press("OK");
        Shopping.at(phone, 193, Shopping.listForm());
        Shopping.assertRows("Daiquiri, Servings: 1\n");
        assertEquals("Daiquiri x1\n", Shopping.stored());

        phone.pressItem(1, "Delete all");
        assertEquals("Remove all cocktails from the shopping list?\n", Shopping.alert(phone, 210));
        phone.press("Yes");
        assertEquals("The shopping list has been cleared.\n", Shopping.alert(phone, 220));
        phone.press("OK");
        Shopping.atList(phone);
        // After clearing, the stored record holds no entries, so stored() returns an empty string.
        assertEquals("", Shopping.stored());
        phone.press("Edit shopping list");
        // With nothing listed, the command answers with an alert in state 196 instead of opening
        // the list.
        assertEquals("The shopping list is empty.\n", Shopping.alert(phone, 196));
    }
}
