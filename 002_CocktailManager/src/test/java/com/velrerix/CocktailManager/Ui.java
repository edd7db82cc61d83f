package com.velrerix.CocktailManager;

import java.io.File;

import javax.microedition.lcdui.Command;

import com.velrerix.Phone;

/** Drives the 002 MIDlet as its user does: waits for its idle state before each key. */
class Ui {

    /** Starts the MIDlet over the home and goes from the download question to the main menu. */
    static Phone mainMenu(File home, String... options) throws Exception {
        // Options go ahead of Phone's own MicroEmulator arguments.
        final Phone phone = Phone.start(home, CocktailManagerMIDlet.class.getName(), options);
        // the splash takes some seconds, more on a busy machine
        phone.waitFor(() -> phone.current() != null && "Download".equals(phone.current().getTitle()), 60000);
        // Back declines the download.
        back(phone);
        phone.waitForTitle("Cocktail Recipes");
        return phone;
    }

    /** Waits until the MIDlet's thread is idle (state 3) with its screen on display. */
    static void idle(final Phone phone) throws Exception {
        // Both must hold at once: the thread is idle, and the screen on display is the MIDlet's
        // own current one.
        phone.waitFor(() -> ((Byte) phone.field("state")).byteValue() == 3
                && phone.current() == phone.field("current"), 15000);
    }

    /** Selects the rows of the lists one after the other, as the select key does. */
    static void open(Phone phone, String... rows) throws Exception {
        for (String row : rows) {
            idle(phone);
            phone.select(row);
        }
        idle(phone);
    }

    /**
     * Waits for idle before the key and again after it.
     */
    static void press(Phone phone, String label) throws Exception {
        idle(phone);
        phone.press(label);
        idle(phone);
    }

    /** The key with the empty label (Command.BACK): back one screen. */
    static void back(Phone phone) throws Exception {
        idle(phone);
        phone.pressType(Command.BACK);
        idle(phone);
    }

    /** Back until the main menu shows. */
    static void home(Phone phone) throws Exception {
        // After 8 backs this gives up without failing, and the caller's next check shows where it
        // stopped.
        for (int i = 0; i < 8 && !"Cocktail Recipes".equals(phone.current().getTitle()); i++) {
            back(phone);
        }
    }

    /** From the main menu to the recipe (details) of a cocktail of the A-Z list. */
    static String recipe(Phone phone, String name) throws Exception {
        open(phone, "Browse", "All cocktails", name);
        press(phone, "OK");
        return Phone.text(phone.current());
    }
}
