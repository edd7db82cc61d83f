package com.velrerix.CocktailManager;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.velrerix.Phone;

/**
 * The restart runs in a second JVM, since Phone starts only one MIDlet per JVM.
 */
public class RatingRestartTest {

    @Test
    public void aRatingStaysAfterExitAndStartOverTheSameStores() throws Exception {
        File home = Phone.newHome();
        // record stores in files of the home (Headless keeps them in memory unless told)
        Phone phone = Ui.mainMenu(home, "--rms", "file");
        Ui.recipe(phone, "Screwdriver");
        Ui.press(phone, "Rating ");
        // Row 0 is the five-star rating that main browses for.
        phone.select(0);
        Ui.idle(phone);
        Ui.home(phone);
        Ui.open(phone, "Exit");
        phone.press("OK");

        // The child exits with 0 only when Screwdriver alone has five stars.
        assertEquals(0, Phone.runInChild(RatingRestartTest.class.getName(), home.getPath()));
    }

    /** The second start, in its own JVM: browse by five stars. */
    public static void main(String[] args) throws Exception {
        Phone phone = Ui.mainMenu(new File(args[0]), "--rms", "file");
        Ui.open(phone, "Browse", "Rating");
        phone.select(0);
        Ui.idle(phone);
        System.out.println(Phone.describe(phone.current()));
        System.exit("Screwdriver\n".equals(Phone.text(phone.current())) ? 0 : 1);
    }
}
