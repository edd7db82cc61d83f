/*
 * Opens Exit and backs out, then confirms it. After confirming, the test checks that the static
 * cache is cleared, that the running flag is false, and that the emulator no longer has this
 * MIDlet as its current one.
 */
package com.velrerix.CocktailManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.velrerix.Phone;

public class ExitTest {

    @Test
    public void exitAsksThenReleasesTheStoresAndEnds() throws Exception {
        final Phone phone = Ui.mainMenu(Phone.newHome());
        Ui.open(phone, "Exit");
        assertEquals("Exit", phone.current().getTitle());
        assertEquals("Exit Cocktail Recipes?\n", Phone.text(phone.current()));
        // Back cancels the exit and returns to the main menu.
        Ui.press(phone, "Back");
        assertEquals("Cocktail Recipes", phone.current().getTitle());

        Ui.open(phone, "Exit");
        phone.press("OK");
        // The cache is static, so clearing it on exit can be checked from the test.
        assertNull(CocktailManagerMIDlet.cache);
        // running is read by reflection through Phone.field.
        assertEquals(Boolean.FALSE, phone.field("running"));
        // MicroEmulator shows its launcher once the MIDlet is destroyed
        phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet, 5000);
    }
}
