/*
 * Edits one cocktail's servings on the shopping list and checks the form, the stored record and
 * the field's size limit.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.velrerix.Phone;

public class ShoppingListServingsTest {

    @Test
    public void theServingsOfACocktailAreEditedAndSaved() throws Exception {
        Phone phone = Shopping.start(StartTest.home());
        Shopping.addFromList(phone, "Margarita");
        phone.pressItem(1, "Back");
        Shopping.addFromList(phone, "Daiquiri");

        // Row 1 is Margarita, added first.
        Shopping.editServings(phone, 1, "12");
        Shopping.at(phone, 193, Shopping.listForm());
        Shopping.assertRows("Daiquiri, Servings: 1\nMargarita, Servings: 12\n");
        // The store lists entries in the same order as the form.
        assertEquals("Daiquiri x1\nMargarita x12\n", Shopping.stored());

        // the servings field takes up to 3 digits
        phone.pressItem(1, "Edit");
        Shopping.at(phone, 198, Shopping.listForm());
        // Item 3 is row 1's servings field in edit mode.
        assertEquals(3, ((TextField) Shopping.listForm().get(3)).getMaxSize());
    }
}
