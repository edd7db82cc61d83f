/*
 * Checks that the shopping list and its servings survive a restart, by starting the program again
 * in a child JVM over the same home.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.velrerix.Phone;

public class ShoppingListRestartTest {

    @Test
    public void theListAndItsServingsAreThereAfterARestart() throws Exception {
        File home = StartTest.home();
        Phone phone = Shopping.start(home);
        Shopping.addFromList(phone, "Daiquiri");
        phone.pressItem(1, "Back");
        Shopping.addFromList(phone, "Margarita");
        // Row 0 is Margarita, the later addition, so it gets 3 servings.
        Shopping.editServings(phone, 0, "3");
        Shopping.at(phone, 193, Shopping.listForm());
        assertEquals(0, Phone.runInChild(ShoppingListRestartTest.class.getName(), home.getPath()));
    }

    /** The second start, in its own JVM over the first one's home. */
    public static void main(String[] args) {
        // Starts at 1 so a failed check or exception exits non-zero, failing the parent test.
        int code = 1;
        try {
            Phone phone = Shopping.start(new File(args[0]));
            Shopping.open(phone);
            Shopping.assertRows("Margarita, Servings: 3\nDaiquiri, Servings: 1\n");
            code = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(code);
    }
}
