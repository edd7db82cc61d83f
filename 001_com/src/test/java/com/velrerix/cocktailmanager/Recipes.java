package com.velrerix.cocktailmanager;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.velrerix.Phone;

/** The steps the tests of the cocktail list share (open, browse, find, rate, delete, packs). */
class Recipes {

    /** Starts the 001 MIDlet over the home (its first start installs the pack) up to the cocktail list. */
    static Phone start(File home) throws Exception {
        Phone phone = StartTest.start(home, Phone.SUITE_JAD);
        // The first start over a home installs the pack and stops on alert state 16. A later start
        // goes straight to the list (state 18). 90 s leaves time for the install.
        phone.waitFor(() -> AppController.state == 18 || AppController.state == 16, 90000);
        if (AppController.state == 16) {
            alert(phone, 16);
            phone.press("OK");
        }
        at(phone, 18, AppController.menus.cocktailList);
        return phone;
    }

    /** Waits until the program is in this state and shows this screen. */
    static void at(final Phone phone, final int state, final Displayable d) throws Exception {
        // The state and the screen must both match, because the state can change before its screen
        // is shown.
        phone.waitFor(() -> AppController.state == state && phone.current() == d, 30000);
    }

    /** Waits for the program's alert in this state; returns its title and text. */
    static String alert(Phone phone, int state) throws Exception {
        at(phone, state, AppController.alerts);
        // The title and text are joined as "Title: text", e.g. "Done: Rating saved.\n".
        return phone.current().getTitle() + ": " + Phone.text(phone.current());
    }

    /** On a list of cocktails, opens one: its picture view. */
    static void open(Phone phone, String cocktail) throws Exception {
        phone.select(cocktail);
        at(phone, 29, AppController.assets.listForm);
    }

    /** From the picture view, the cocktail's details. */
    static String details(Phone phone) throws Exception {
        phone.press("Details");
        at(phone, 31, AppController.assets.detailForm);
        return phone.current().getTitle() + ": " + Phone.text(phone.current());
    }

    /** From the cocktail list, a row of the Browse menu. */
    static void browse(Phone phone, int row) throws Exception {
        at(phone, 18, AppController.menus.cocktailList);
        phone.press("Browse");
        at(phone, 33, AppController.menus.menuList);
        phone.select(row);
    }

    /** The rows of a list, one a line, "*" before those with an icon (a rated cocktail). */
    static String rows(List l) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.size(); i++) {
            // Labels are trimmed before comparing. "*" is added only when the row carries an
            // image.
            sb.append(l.getImage(i) != null ? "*" : "").append(l.getString(i).trim()).append('\n');
        }
        return sb.toString();
    }
}
