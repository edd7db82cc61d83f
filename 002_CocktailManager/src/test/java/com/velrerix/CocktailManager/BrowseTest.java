/*
 * Walks the browse screens of one emulated phone, started once for the class: the A-Z list, the
 * category lists, the rating lists, and a cocktail's picture and recipe. All tests share the
 * static phone, and before each one Ui.home returns it to the main menu, so each test can start
 * from the same screen. Every check reads the current screen's title or its text as Phone.text
 * renders it. That text is one line per item or string, each ending in a newline.
 */
package com.velrerix.CocktailManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.Phone;

/** Browse the pre-installed cocktails A-Z, by category and by rating; a cocktail's picture and recipe. */
public class BrowseTest {

    /**
     * Shared by every test in the class, so anything a test stores on the phone is still there for
     * the tests after it.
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

    @Test
    public void allCocktailsAToZ() throws Exception {
        Ui.open(phone, "Browse", "All cocktails");
        // All six pre-installed cocktails in alphabetical order, each followed by a newline.
        assertEquals("Cuba Libre\nDaiquiri\nMargarita\nMojito\nPina Colada\nScrewdriver\n",
                Phone.text(phone.current()));
        Ui.open(phone, "Pina Colada");
        assertEquals("Pina Colada", phone.current().getTitle());
    }

    @Test
    public void pictureThenRecipe() throws Exception {
        Ui.open(phone, "Browse", "All cocktails", "Mojito");
        assertEquals("Mojito", phone.current().getTitle());
        // A pre-installed cocktail's picture is loaded from the class path and shown as the form's
        // first item.
        assertEquals("/res/mojito.png", phone.field("loadedImagePath"));
        assertNotNull(((ImageItem) ((javax.microedition.lcdui.Form) phone.current()).get(0)).getImage());

        // OK leaves the picture screen for the recipe text of the same cocktail.
        Ui.press(phone, "OK");
        String recipe = Phone.text(phone.current());
        // The recipe starts with the category, then a blank line, then the ingredient list.
        assertTrue(recipe, recipe.startsWith("Category: Long Drinks\n\nIngredients: "));
        for (String ingredient : new String[] {"6 leaves Mint; ", "5 cl White Rum", "1/2 Lime"}) {
            assertTrue(recipe, recipe.contains(ingredient));
        }
        // the amount "Unavailable" is not shown
        assertTrue(recipe, recipe.contains(": Soda Water;") || recipe.contains("; Soda Water"));
        assertTrue(recipe, !recipe.contains("Unavailable"));
        // The ingredient list ends with a space, then a blank line, then the preparation text.
        assertTrue(recipe, recipe.endsWith(" \n\nPreparation: \n"
                + "Muddle the mint with sugar and lime, add rum and ice, top up with soda.\n"));
    }

    @Test
    public void byCategory() throws Exception {
        Ui.open(phone, "Browse", "Category");
        assertEquals("Category", phone.current().getTitle());
        // Categories appear in the order they were stored, not sorted.
        assertEquals("Tropical\nLong Drinks\nShort Drinks\n", Phone.text(phone.current()));
        Ui.open(phone, "Short Drinks");
        assertEquals("Short Drinks", phone.current().getTitle());
        // in the order of the record store, not A-Z
        assertEquals("Margarita\nDaiquiri\n", Phone.text(phone.current()));
        Ui.open(phone, "Margarita");
        assertEquals("Margarita", phone.current().getTitle());
    }

    @Test
    public void byRating() throws Exception {
        Ui.open(phone, "Browse", "Rating");
        List stars = (List) phone.current();
        // One entry per number of stars. Selecting index 4 opens "Rating 1", so that is the
        // one-star entry.
        assertEquals(5, stars.size());
        assertNotNull(stars.getImage(4));
        // The list is implicit, so selecting an entry opens it directly. Ui.idle waits for the new
        // screen.
        phone.select(4);
        Ui.idle(phone);
        // every cocktail starts with one star
        assertEquals("Rating 1", phone.current().getTitle());
        assertEquals("Cuba Libre\nDaiquiri\nMargarita\nMojito\nPina Colada\nScrewdriver\n",
                Phone.text(phone.current()));
        // Back from a rating's cocktail list returns to the rating list.
        Ui.back(phone);
        assertEquals("Rating", phone.current().getTitle());
        phone.select(0);
        // No cocktail has the rating at index 0, so a message replaces the list. It is polled for
        // up to 5000 ms because it may appear a little later.
        phone.waitFor(() -> "No cocktails with this rating.\n".equals(Phone.text(phone.current())), 5000);
        Ui.idle(phone);
        // Once the message is gone, the rating list is shown again and not an empty list.
        assertEquals("Rating", phone.current().getTitle());
    }
}
