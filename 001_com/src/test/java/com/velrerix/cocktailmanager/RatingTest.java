/*
 * Rates Daiquiri four stars from its details and checks the rated icon in the details, in the
 * cocktail list and under Browse by rating. main then runs in a child JVM over the same home, so a
 * second start must read the rating back. The child resets Daiquiri to not rated and checks that
 * the icon and the Browse by rating result are gone.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.velrerix.Phone;

public class RatingTest {

    /** The rated cocktail in the lists: "*" marks a row with the rated icon. */
    static final String RATED = "Cuba Libre\n*Daiquiri\nFruit Punch\nKamikaze\nLemon Drop\nMargarita\nMojito\n"
            + "Virgin Mojito\n";

    /** From the details: Rate, the row (0 = five stars ... 5 = not rated), the alert's OK. */
    static void rate(Phone phone, int row) throws Exception {
        phone.press("Rate");
        Recipes.at(phone, 58, AppController.menus.menuList);
        // The rating menu in state 58 lists ratings from row 0 (five stars) to row 5 (not rated).
        phone.select(row);
        assertEquals("Done: Rating saved.\n", Recipes.alert(phone, 61));
        phone.press("OK");
        Recipes.at(phone, 31, AppController.assets.detailForm);
    }

    /** Browse by rating, the row: the cocktails listed. */
    static String byRating(Phone phone, int row) throws Exception {
        Recipes.browse(phone, 2);
        Recipes.at(phone, 51, AppController.menus.browseList);
        phone.select(row);
        // A rating either lists cocktails (state 55, the result list) or answers with an alert
        // (state 56). The return value is the rows or the alert text.
        phone.waitFor(() -> AppController.state == 55 || AppController.state == 56, 30000);
        return AppController.state == 55 ? Recipes.rows(AppController.menus.resultList)
                : Recipes.alert(phone, 56);
    }

    @Test
    public void fourStarsShowInTheListsAndStayAfterARestart() throws Exception {
        File home = StartTest.home();
        Phone phone = Recipes.start(home);
        Recipes.open(phone, "Daiquiri");
        Recipes.details(phone);
        // Row 1 is four stars, and the details then show cocktailImages[3] in place of logoImage.
        rate(phone, 1);
        assertSame(AppController.cocktailImages[3], Assets.detailImage.getImage());
        phone.pressType(Command.BACK);
        Recipes.at(phone, 18, AppController.menus.cocktailList);
        assertEquals(RATED, Recipes.rows(AppController.menus.cocktailList));
        assertEquals("*Daiquiri\n", byRating(phone, 1));
        // Passes this class and the home path to the child, which must exit with 0.
        assertEquals(0, Phone.runInChild(RatingTest.class.getName(), home.getPath()));
    }

    /** The second start over the same home: still four stars; then back to not rated. */
    public static void main(String[] args) {
        // Starts at 1, so any Throwable, assertion failures included, makes the child exit with 1.
        int code = 1;
        try {
            Phone phone = Recipes.start(new File(args[0]));
            List list = AppController.menus.cocktailList;
            assertEquals(RATED, Recipes.rows(list));
            Recipes.open(phone, "Daiquiri");
            Recipes.details(phone);
            assertSame(AppController.cocktailImages[3], Assets.detailImage.getImage());
            // Row 5 removes the rating, so the list matches StartTest.LIST again and rating row 1
            // finds nothing.
            rate(phone, 5);
            assertSame(AppController.logoImage, Assets.detailImage.getImage());
            phone.pressType(Command.BACK);
            Recipes.at(phone, 18, list);
            assertEquals(StartTest.LIST, Recipes.rows(list));
            assertEquals("Rating: No cocktails found.\n", byRating(phone, 1));
            code = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(code);
    }
}
