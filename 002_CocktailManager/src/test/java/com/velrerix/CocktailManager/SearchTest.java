/*
 * Searches the shared phone's cocktails by name and by ingredients and checks the results lists
 * and the title of the screen that follows. byName fills the name form and presses OK. One test
 * marks Mojito on the way, to show that the "Marked cocktails only" box narrows the results. Each
 * test starts from the main menu.
 */
package com.velrerix.CocktailManager;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.Phone;

/** Search the cocktails by name and by ingredients. */
public class SearchTest {

    /**
     * Shared by every test, so the mark set on Mojito stays for the later tests.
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

    /** Search by name for the text, the box "Marked cocktails only" ticked or not. */
    private static void byName(String text, boolean markedOnly) throws Exception {
        Ui.open(phone, "Search", "Name");
        Form form = (Form) phone.current();
        assertEquals("Search by name", form.getTitle());
        ((TextField) form.get(0)).setString(text);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, markedOnly);
        phone.press("OK");
    }

    @Test
    public void byNameIgnoresCaseAndCanKeepToMarkedCocktails() throws Exception {
        byName("m", false);
        Ui.idle(phone);
        assertEquals("Results", phone.current().getTitle());
        // A lowercase "m" finds Margarita and Mojito, so case is ignored.
        assertEquals("Margarita\nMojito\n", Phone.text(phone.current()));
        Ui.open(phone, "Mojito");
        assertEquals("Mojito", phone.current().getTitle());

        Ui.press(phone, "OK");
        // Marking Mojito makes it the only marked cocktail for the second search.
        Ui.press(phone, "Mark");
        Ui.press(phone, "OK");
        Ui.home(phone);
        byName("M", true);
        Ui.idle(phone);
        // With the box ticked, an uppercase "M" finds only the marked Mojito.
        assertEquals("Mojito\n", Phone.text(phone.current()));
    }

    @Test
    public void aNameThatMatchesNothing() throws Exception {
        byName("Zombie", false);
        // No match shows a message, and afterwards the search form comes back.
        phone.waitFor(() -> "No cocktails found.\n".equals(Phone.text(phone.current())), 5000);
        Ui.idle(phone);
        assertEquals("Search by name", phone.current().getTitle());
    }

    @Test
    public void anEmptyNameFindsAll() throws Exception {
        // An empty name matches all six cocktails, listed A-Z.
        byName("", false);
        Ui.idle(phone);
        assertEquals("Cuba Libre\nDaiquiri\nMargarita\nMojito\nPina Colada\nScrewdriver\n",
                Phone.text(phone.current()));
    }

    @Test
    public void byIngredientsFindsEachWithAnyTickedOne() throws Exception {
        Ui.open(phone, "Search", "Ingredients");
        List ingredients = (List) phone.current();
        assertEquals("Select ingredients", ingredients.getTitle());
        // "Mint" and "Soda Water" are not offered (their flag is 0)
        assertEquals("White Rum\nCoconut Cream\nPineapple Juice\nVodka\nOrange Juice\nDark Rum\nCola\n"
                + "Lime\nTequila\nTriple Sec\nSugar Syrup\n", Phone.text(ingredients));
        // Index 3 is Vodka and index 6 is Cola.
        ingredients.setSelectedIndex(3, true);
        ingredients.setSelectedIndex(6, true);
        Ui.press(phone, "OK");
        assertEquals("Results", phone.current().getTitle());
        // Results come in stored order, not A-Z. Screwdriver has Vodka and Cuba Libre has Cola, so
        // one ticked ingredient is enough for a match.
        assertEquals("Screwdriver\nCuba Libre\n", Phone.text(phone.current()));
        Ui.open(phone, "Cuba Libre");
        assertEquals("Cuba Libre", phone.current().getTitle());
    }
}
