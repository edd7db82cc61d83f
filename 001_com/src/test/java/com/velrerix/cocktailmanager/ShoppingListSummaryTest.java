/*
 * Shows the shopping list summary in metric, switches Settings to Imperial and checks the summary
 * again, reached this time from the cocktail list's own command.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;

import org.junit.Test;

import com.velrerix.Phone;

public class ShoppingListSummaryTest {

    @Test
    public void theIngredientsShowInMetricThenInImperialAsTheSettingsSay() throws Exception {
        Phone phone = Shopping.start(StartTest.home());
        Shopping.addFromList(phone, "Daiquiri");

        phone.pressItem(1, "View shopping list");
        Shopping.at(phone, 228, AppController.assets.detailForm);
        // Metric by default: 2 oz of White Rum as 56.69 g, 1 oz of Lime Juice as 28.34 g, 2 tsp of
        // Sugar Syrup as .66 tbsp, with no leading zero.
        assertEquals("You need\nWhite Rum: \n56.69 g\nLime Juice: \n28.34 g\nSugar Syrup: \n.66 tbsp\n\n\n",
                Phone.text(phone.current()));
        phone.pressType(Command.BACK);
        Shopping.at(phone, 193, Shopping.listForm());
        phone.pressItem(1, "Back");

        // Settings: Units Imperial, Save
        Shopping.atList(phone);
        phone.press("Settings");
        Shopping.at(phone, 142, SettingsForm.getInstance());
        ChoiceGroup units = SettingsForm.getInstance().unitChoice;
        assertEquals("Imperial", units.getString(1));
        units.setSelectedIndex(1, true);
        // The selection is set, then reported as changed before Save.
        units.notifyStateChanged();
        // Save goes straight to the saved alert, with no question first.
        phone.press("Save");
        assertEquals("Settings saved.\n", Shopping.alert(phone, 151));
        phone.press("OK");

        // the cocktail list's own "Shopping list"
        Shopping.atList(phone);
        phone.press("Shopping list");
        Shopping.at(phone, 228, AppController.assets.detailForm);
        assertEquals("You need\nWhite Rum: \n2 oz\nLime Juice: \n1 oz\nSugar Syrup: \n2 tsp\n\n\n",
                Phone.text(phone.current()));
    }
}
