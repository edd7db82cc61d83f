/*
 * Tries a malformed phone number on both MMS paths, first a cocktail's summary and then the
 * shopping-list send form. Each must show the same error, and OK must return to that path's own
 * form. The outbox folder must not exist at the end, so nothing was delivered.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

import com.velrerix.Phone;

public class MmsInvalidNumberTest {

    /** Each send form checks the number itself: refused with its alert, back to the form, nothing sent. */
    @Test
    public void anInvalidNumberIsRefusedWithItsAlert() throws Exception {
        File outbox = new File(Phone.newHome(), "outbox");
        Phone phone = SendCocktailMmsTest.start(outbox);
        SendCocktailMmsTest.toNumberEntry(phone);
        SendCocktailMmsTest.field(phone, "Phone number").setString("5550#100");
        phone.press("Send");
        phone.waitForTitle("Error");
        assertEquals("Invalid phone number.\n", Phone.text(phone.current()));
        phone.press("OK");
        // After OK the number entry (the settings form in state 182) is shown again.
        SendCocktailMmsTest.waitFor(phone, 182, () -> SettingsForm.getInstance());

        // Goes back through the summary and the recipe to the cocktail list before the second path
        // starts.
        SendCocktailMmsTest.backToList(phone);
        SendShoppingListMmsTest.toSendForm(phone);
        // A single digit is refused with the same text as "5550#100".
        SendCocktailMmsTest.field(phone, "Phone number").setString("5");
        phone.press("Send");
        phone.waitForTitle("Error");
        assertEquals("Invalid phone number.\n", Phone.text(phone.current()));
        phone.press("OK");
        SendCocktailMmsTest.waitFor(phone, 239, () -> AppController.assets.editForm);
        assertFalse(outbox.exists());
    }
}
