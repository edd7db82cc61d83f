/*
 * Opens cocktails from the list: the picture view, its details, and Back restoring the selected
 * row. It also presses Next on a picture view, then Next again while the next cocktail's details
 * still load, followed by Previous. Finally it opens a cocktail whose picture file was deleted
 * before the start, which shows an alert and then its details.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.velrerix.Phone;

public class OpenCocktailTest {

    @Test
    public void pictureThenDetailsWithPreviousNextAndBackToTheList() throws Exception {
        File home = StartTest.home();
        // Removing daiquiri.jpg before the start is what leaves Daiquiri without a picture later
        // in the test.
        new File(home, ".microemulator/filesystem/fs/media/CocktailManager/daiquiri.jpg").delete();
        final Phone phone = Recipes.start(home);
        List list = AppController.menus.cocktailList;

        Recipes.open(phone, "Fruit Punch");
        assertEquals("Fruit Punch", phone.current().getTitle());
        assertNotNull(Assets.coverImage.getImage());
        assertEquals("Fruit Punch: Category\nNon-alcoholic\nIngredients\n113.39 g Orange Juice;\n"
                + "113.39 g Pineapple Juice;\n1 tbsp Grenadine;\nIce Cubes\nDescription\nParty punch\nSteps\n"
                + "Fill A Glass With Ice.\nPour In The Juices And The Grenadine.\nStir Gently.\n",
                Recipes.details(phone));
        assertSame(AppController.logoImage, Assets.detailImage.getImage()); // not rated
        phone.pressType(Command.BACK);
        Recipes.at(phone, 18, list);
        // Fruit Punch is row 2 (Cuba Libre 0, Daiquiri 1), so Back keeps the opened cocktail
        // selected.
        assertEquals(2, list.getSelectedIndex());

        // next on the picture view, then next again while the details of that one still load
        Recipes.open(phone, "Margarita");
        phone.press("Next");
        long end = System.currentTimeMillis() + 30000;
        // && binds tighter than ||. The loop spins while the state is neither 27 nor 28, the
        // screen is not the list form, or its title is not Mojito. It stops only once Mojito's
        // view shows with its details still loading, and fails after 30 seconds.
        while (AppController.state != 27 && AppController.state != 28 || phone.current() != AppController.assets.listForm
                || !"Mojito".equals(phone.current().getTitle())) {
            assertTrue("the details of Mojito did not load", System.currentTimeMillis() < end);
            Thread.yield();
        }
        AppController.setPaused(true);
        phone.press("Next");
        AppController.setPaused(false);
        phone.waitFor(() -> AppController.state == 29 && "Virgin Mojito".equals(phone.current().getTitle()), 30000);
        phone.press("Previous");
        phone.waitFor(() -> AppController.state == 29 && "Mojito".equals(phone.current().getTitle()), 30000);
        phone.pressType(Command.BACK);
        Recipes.at(phone, 18, list);
        // After Next to Virgin Mojito and Previous back, Mojito is open, and it sits at row 6 of
        // the list.
        assertEquals(6, list.getSelectedIndex());

        // a cocktail without its picture: the alert, then its details
        phone.select("Daiquiri");
        // The missing picture answers with an alert in state 26. After OK the detail form follows
        // in state 31.
        assertEquals("Daiquiri: No picture available\n", Recipes.alert(phone, 26));
        phone.press("OK");
        Recipes.at(phone, 31, AppController.assets.detailForm);
        assertEquals("Daiquiri", phone.current().getTitle());
    }
}
