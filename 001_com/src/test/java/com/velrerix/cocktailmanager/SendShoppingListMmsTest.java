/*
 * Drives the program from the cocktail list to the shopping-list MMS form, sends the list and
 * checks what lands in the outbox directory. toSendForm walks the screens by pressing commands and
 * waiting on AppController's state and current screen. It returns the summary text it read on the
 * way, and the test rebuilds the expected message body from that text instead of hard-coding the
 * ingredients.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.velrerix.Phone;

/** Sends the shopping list by MMS: the carrier's stand-in delivers into the outbox. */
public class SendShoppingListMmsTest {

    /** From the cocktail list: Mojito onto the shopping list, its summary, Send as MMS; returns the summary. */
    static String toSendForm(Phone phone) throws Exception {
        List list = (List) phone.current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals("Mojito")) {
                list.setSelectedIndex(i, true);
            }
        }
        phone.press("Add to shopping list");
        SendCocktailMmsTest.waitFor(phone, 193, () -> AppController.ingredientForm.getForm());
        phone.pressItem(1, "View shopping list");
        SendCocktailMmsTest.waitFor(phone, 228, () -> AppController.assets.detailForm);
        Form summary = (Form) phone.current();
        // The ingredient summary is the form's last item; it is read here, while that form is
        // still the current screen.
        String text = ((StringItem) summary.get(summary.size() - 1)).getText();
        phone.press("Send as MMS");
        SendCocktailMmsTest.waitFor(phone, 239, () -> AppController.assets.editForm);
        return text;
    }

    @Test
    public void theShoppingListGoesAsText() throws Exception {
        File outbox = new File(Phone.newHome(), "outbox");
        Phone phone = SendCocktailMmsTest.start(outbox);
        String summary = toSendForm(phone);
        SendCocktailMmsTest.field(phone, "Subject").setString("Party");
        SendCocktailMmsTest.field(phone, "Phone number").setString("5550100");
        phone.press("Send");
        final File message = new File(outbox, "1/message.txt");
        // Waits up to 15 seconds for both the message file and the program being back in state
        // 239, the edit form's state reached at the end of toSendForm.
        phone.waitFor(() -> message.exists() && AppController.state == 239, 15000);

        String text = "Shopping list\nYou need :\n" + summary;
        assertEquals(Arrays.asList("To: mms://5550100", "Subject: Party",
                "Part 1: id1; text/plain; Locator.txt; UTF-8; " + text.getBytes("UTF-8").length + " bytes"),
                Files.readAllLines(message.toPath()));
        assertEquals(text, new String(Files.readAllBytes(new File(outbox, "1/1-Locator.txt").toPath()), "UTF-8"));
    }
}
