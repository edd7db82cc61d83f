/*
 * Checks that servings of 0, empty or a lone minus sign are refused, and that leaving without
 * saving keeps the stored list.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.velrerix.Phone;

public class ShoppingListInvalidQuantityTest {

    @Test
    public void noServingsZeroOrALoneMinusAreRefusedAndNothingIsSaved() throws Exception {
        Phone phone = Shopping.start(StartTest.home());
        Shopping.addFromList(phone, "Daiquiri");

        // editServings presses Edit only on the first pass; after each refusal the form is still
        // in edit state 198.
        for (String servings : new String[] {"0", "", "-"}) {
            Shopping.editServings(phone, 0, servings);
            assertEquals("Please enter a quantity of at least 1.\n", Shopping.alert(phone, 205));
            phone.press("OK");
            Shopping.at(phone, 198, Shopping.listForm());
        }
        // leaving the edited form: not saved when the user says No
        phone.pressItem(1, "Cancel");
        assertEquals("Save the changed quantities?\n", Shopping.alert(phone, 201));
        phone.press("No");
        Shopping.at(phone, 193, Shopping.listForm());
        Shopping.assertRows("Daiquiri, Servings: 1\n");
        // The record store still holds the original single serving.
        assertEquals("Daiquiri x1\n", Shopping.stored());
    }
}
