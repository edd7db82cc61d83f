package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.velrerix.Phone;

/** Sends a cocktail by MMS: the carrier's stand-in delivers into the outbox named by mms.outbox. */
public class SendCocktailMmsTest {

    static Phone start(File outbox) throws Exception {
        // This is set before the program starts, so delivered messages land under this directory
        // for the whole run.
        System.setProperty("mms.outbox", outbox.getPath());
        Phone phone = StartTest.start(StartTest.home(), Phone.SUITE_JAD);
        phone.waitForTitle("Done");
        phone.press("OK");
        StartTest.waitForList(phone);
        return phone;
    }

    /** Waits until the program is in this state and shows this screen. */
    static void waitFor(Phone phone, int state, Supplier<Object> screen) throws Exception {
        // The screen is looked up on every poll, so a screen created or replaced after the wait
        // began still matches.
        phone.waitFor(() -> AppController.state == state && phone.current() == screen.get(), 15000);
    }

    /** The text field of the form shown whose label starts so. */
    static TextField field(Phone phone, String label) {
        Form f = (Form) phone.current();
        for (int i = 0; i < f.size(); i++) {
            // Labels are matched by prefix, so one with extra trailing text still matches. A miss
            // fails with the whole form described.
            if (f.get(i) instanceof TextField && f.get(i).getLabel().startsWith(label)) {
                return (TextField) f.get(i);
            }
        }
        throw new AssertionError("no field " + label + " on " + Phone.describe(f));
    }

    /** Mojito's recipe, Send as MMS, its summary, Send: the number entry; returns the summary. */
    static Form toNumberEntry(Phone phone) throws Exception {
        phone.select("Mojito");
        // its picture first (states 27-29), then its details
        phone.waitFor(() -> AppController.state >= 27 && AppController.state <= 29
                && phone.command(phone.current(), "Details") != null, 15000);
        phone.press("Details");
        waitFor(phone, 31, () -> AppController.assets.detailForm);
        return sendAsMms(phone);
    }

    /** From a recipe's details, Send as MMS, its summary, Send: the number entry; returns the summary. */
    static Form sendAsMms(Phone phone) throws Exception {
        phone.press("Send as MMS");
        waitFor(phone, 380, () -> AppController.assets.listForm);
        Form summary = (Form) phone.current();
        phone.press("Send");
        // State 182 shows the settings form as the number entry.
        waitFor(phone, 182, () -> SettingsForm.getInstance());
        return summary;
    }

    /** From the number entry back through the summary and the recipe to the cocktail list. */
    static void backToList(Phone phone) throws Exception {
        // Each Back waits for its screen before the next press, so no press lands on the wrong
        // screen.
        phone.press("Back");
        waitFor(phone, 380, () -> AppController.assets.listForm);
        phone.press("Back");
        waitFor(phone, 31, () -> AppController.assets.detailForm);
        phone.press("Back");
        StartTest.waitForList(phone);
    }

    @Test
    public void aCocktailGoesAsItsPictureAndItsRecipe() throws Exception {
        File outbox = new File(Phone.newHome(), "outbox");
        Phone phone = start(outbox);
        Form summary = toNumberEntry(phone);
        assertTrue(summary.get(0) instanceof ImageItem);
        String text = ((StringItem) summary.get(1)).getText();
        assertTrue(text, text.startsWith("Category: \nLong Drinks\nIngredients: \n"));
        field(phone, "Phone number").setString("+15550100");
        phone.press("Send");
        // After sending, the program returns to the recipe's details.
        waitFor(phone, 31, () -> AppController.assets.detailForm);
        assertEquals("Mojito", phone.current().getTitle());

        // The first delivery goes into directory "1", each part saved as "<n>-<name>".
        File sent = new File(outbox, "1");
        byte[] picture = Files.readAllBytes(new File("stubs/media/mojito.jpg").toPath());
        // The sizes are in bytes: the stub picture file's length, and the summary text's UTF-8
        // length, not its char count.
        assertEquals(Arrays.asList("To: mms://+15550100", "Subject: Cocktail Recipes",
                "Part 1: id; image/jpeg; mojito.jpg; UTF-8; " + picture.length + " bytes",
                "Part 2: id1; text/plain; Locator.txt; UTF-8; " + text.getBytes("UTF-8").length + " bytes"),
                Files.readAllLines(new File(sent, "message.txt").toPath()));
        assertArrayEquals(picture, Files.readAllBytes(new File(sent, "1-mojito.jpg").toPath()));
        assertEquals(text, new String(Files.readAllBytes(new File(sent, "2-Locator.txt").toPath()), "UTF-8"));
    }
}
