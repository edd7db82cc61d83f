/*
 * Makes delivery fail and checks both MMS paths, the cocktail summary and the shopping-list form.
 * Each shows the same error alert and returns to its form after OK.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.velrerix.Phone;

public class MmsSendFailsTest {

    /** The carrier takes no message (its outbox is no folder): each send shows its alert, back to the form. */
    @Test
    public void aFailedSendShowsItsAlert() throws Exception {
        File outbox = new File(Phone.newHome(), "outbox");
        // Creates outbox as an empty plain file before the start, so mms.outbox names a path that
        // is not a folder.
        outbox.createNewFile();
        Phone phone = SendCocktailMmsTest.start(outbox);
        SendCocktailMmsTest.toNumberEntry(phone);
        // A well-formed number, so the failure comes from delivery and not from the number check.
        SendCocktailMmsTest.field(phone, "Phone number").setString("5550100");
        phone.press("Send");
        phone.waitForTitle("Error");
        assertEquals("The message could not be sent.\n", Phone.text(phone.current()));
        phone.press("OK");
        SendCocktailMmsTest.waitFor(phone, 182, () -> SettingsForm.getInstance());

        SendCocktailMmsTest.backToList(phone);
        SendShoppingListMmsTest.toSendForm(phone);
        SendCocktailMmsTest.field(phone, "Phone number").setString("5550100");
        phone.press("Send");
        phone.waitForTitle("Error");
        assertEquals("The message could not be sent.\n", Phone.text(phone.current()));
        phone.press("OK");
        SendCocktailMmsTest.waitFor(phone, 239, () -> AppController.assets.editForm);
    }
}
