/*
 * Exit on the cocktail list asks first. No returns to the list, and Yes ends the program, seen as
 * the emulator's current MIDlet no longer being this phone's.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.velrerix.Phone;

public class ExitTest {

    @Test
    public void exitAsksFirstNoStaysYesEndsTheProgram() throws Exception {
        final Phone phone = Recipes.start(StartTest.home());
        phone.press("Exit");
        assertEquals("Cocktail Recipes: Do you want to exit?\n", Recipes.alert(phone, 153));
        phone.press("No");
        Recipes.at(phone, 18, AppController.menus.cocktailList);
        phone.press("Exit");
        Recipes.alert(phone, 153);
        phone.press("Yes");
        phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 10000);
    }
}
