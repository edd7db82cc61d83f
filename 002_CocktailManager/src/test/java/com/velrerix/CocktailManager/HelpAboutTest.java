/*
 * Opens Help on the main menu, Browse, Search, a recipe and the Packs list, and checks the text of
 * each. Except on the Packs list, it also checks that OK returns to the same screen. About is
 * checked for its picture size and for OK returning to the main menu. Both tests share one phone,
 * returned to the main menu before each.
 */
package com.velrerix.CocktailManager;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.Phone;

/** Help on each screen that has it; About. */
public class HelpAboutTest {

    /**
     * Started once and shared by both tests.
     */
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Ui.mainMenu(Phone.newHome());
    }

    @Before
    public void fromTheMainMenu() throws Exception {
        Ui.home(phone);
    }

    /** Help on the screen shown: its text, then OK rebuilds that screen. */
    private static void help(String text) throws Exception {
        // The title is saved first so the check after OK can compare against it.
        String screen = phone.current().getTitle();
        Ui.press(phone, "Help");
        assertEquals("Help", phone.current().getTitle());
        assertEquals(text + "\n", Phone.text(phone.current()));
        Ui.press(phone, "OK");
        assertEquals(screen, phone.current().getTitle());
    }

    @Test
    public void helpOnEachScreenThatHasIt() throws Exception {
        // The main menu's help, since each test starts there.
        help("Browse or search the recipes, or download new packs.");
        Ui.open(phone, "Browse");
        help("List cocktails A-Z, by category, by rating or by pack.");
        Ui.home(phone);
        Ui.open(phone, "Search");
        help("Find cocktails by name or by ingredients.");
        Ui.home(phone);
        // Ui.recipe opens Daiquiri's recipe screen, where its help is offered.
        Ui.recipe(phone, "Daiquiri");
        help("Rate, mark or delete this cocktail.");
        Ui.home(phone);
        Ui.open(phone, "Browse", "Packs");
        // On the Packs list only the help text is checked, not the screen after OK.
        Ui.press(phone, "Help");
        assertEquals("Select a pack to see its cocktails; the first entry downloads more.\n",
                Phone.text(phone.current()));
    }

    @Test
    public void about() throws Exception {
        Ui.open(phone, "About");
        assertEquals("About", phone.current().getTitle());
        Image picture = ((ImageItem) ((Form) phone.current()).get(0)).getImage();
        // The About picture is 132 by 176 pixels.
        assertEquals(132, picture.getWidth());
        assertEquals(176, picture.getHeight());
        Ui.press(phone, "OK");
        assertEquals("Cocktail Recipes", phone.current().getTitle());
    }
}
