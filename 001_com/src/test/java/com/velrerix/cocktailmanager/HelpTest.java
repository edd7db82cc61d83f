/*
 * Opens Help from the cocktail list and then from a recipe's details, checking each time that the
 * help screen (the settings form in state 248) starts with the text for that screen. It also
 * checks that Back returns to the list or the detail form.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.velrerix.Phone;

public class HelpTest {

    @Test
    public void helpOpensFromTheListAndFromARecipeAndBackReturnsToEach() throws Exception {
        Phone phone = Recipes.start(StartTest.home());
        phone.press("Help");
        Recipes.at(phone, 248, SettingsForm.getInstance());
        assertEquals("Help", phone.current().getTitle());
        assertTrue(Phone.text(phone.current()), Phone.text(phone.current())
                .startsWith("Select a cocktail and press Open to see its recipe.\n"));
        phone.press("Back");
        Recipes.at(phone, 18, AppController.menus.cocktailList);

        Recipes.open(phone, "Mojito");
        // Called only to reach the detail form in state 31; its returned text is not used.
        Recipes.details(phone);
        phone.press("Help");
        Recipes.at(phone, 248, SettingsForm.getInstance());
        assertTrue(Phone.text(phone.current()), Phone.text(phone.current())
                .startsWith("Rate: give the cocktail 1 to 5 stars.\nEdit: change a cocktail you created yourself.\n"));
        phone.press("Back");
        Recipes.at(phone, 31, AppController.assets.detailForm);
    }
}
