package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.velrerix.Phone;

/** The steps the shopping-list tests share, each as a user takes it on the phone. */
class Shopping {

    /** Starts the 001 MIDlet over the home (its first start installs the pack) up to the cocktail list. */
    static Phone start(File home) throws Exception {
        final Phone phone = StartTest.start(home, Phone.SUITE_JAD);
        // The first start stops on the install alert (16), later starts reach the list directly,
        // and 90 s covers the install.
        phone.waitFor(() -> AppController.state == 18 || AppController.state == 16, 90000);
        if (AppController.state == 16) {
            at(phone, 16, AppController.alerts);
            phone.press("OK");
        }
        atList(phone);
        return phone;
    }

    /** Waits until the program is in this state and shows this screen. */
    static void at(final Phone phone, final int state, final Displayable d) throws Exception {
        phone.waitFor(() -> AppController.state == state && phone.current() == d, 30000);
    }

    /** Waits for the program's alert in this state; returns its text. */
    static String alert(Phone phone, int state) throws Exception {
        at(phone, state, AppController.alerts);
        return Phone.text(phone.current());
    }

    /** Waits for the cocktail list. */
    static void atList(Phone phone) throws Exception {
        at(phone, 18, AppController.menus.cocktailList);
    }

    static Form listForm() {
        return AppController.ingredientForm.getForm();
    }

    /** On the cocktail list: highlights the cocktail and chooses "Add to shopping list". */
    static void addFromList(Phone phone, String cocktail) throws Exception {
        List list = AppController.menus.cocktailList;
        atList(phone);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(cocktail)) {
                list.setSelectedIndex(i, true);
            }
        }
        phone.press("Add to shopping list");
        // Adding ends either on the shopping list (193) or on a refusal alert (196), e.g. for the
        // entry or quantity limit. The caller tells which.
        phone.waitFor(() -> AppController.state == 193 && phone.current() == listForm()
                || AppController.state == 196 && phone.current() == AppController.alerts, 30000);
    }

    /**
     * Opens the cocktail's recipe from the cocktail list, chooses "Add to shopping list" there and
     * goes back to the list; returns the text of the alert that answered.
     */
    static String addFromRecipe(final Phone phone, String cocktail) throws Exception {
        atList(phone);
        phone.select(cocktail);
        details(phone);
        phone.press("Add to shopping list");
        // Either alert state can answer: the added message or a refusal. Its text is returned for
        // the caller to check.
        phone.waitFor(() -> (AppController.state == 236 || AppController.state == 234)
                && phone.current() == AppController.alerts, 30000);
        String text = Phone.text(phone.current());
        phone.press("OK");
        at(phone, 31, AppController.assets.detailForm);
        phone.pressType(Command.BACK);
        atList(phone);
        return text;
    }

    /** From the cocktail's picture (the recipe's first screen) on to its details. */
    static void details(Phone phone) throws Exception {
        at(phone, 29, AppController.assets.listForm);
        phone.press("Details");
        at(phone, 31, AppController.assets.detailForm);
    }

    /** On the shopping list: Edit (unless editing already), new servings in the row's field, Save. */
    static void editServings(Phone phone, int row, String servings) throws Exception {
        // State 198 is edit mode already, so Edit is pressed only outside it.
        if (AppController.state != 198) {
            // Rows sit at odd form indexes, so row r is item 2r+1 (row 1 is item 3).
            phone.pressItem(2 * row + 1, "Edit");
            at(phone, 198, listForm());
        }
        TextField field = (TextField) listForm().get(2 * row + 1);
        field.setString(servings);
        // setString alone does not notify the item state listener, so this lets the program see
        // the new value before Save.
        field.notifyStateChanged();
        phone.pressItem(2 * row + 1, "Save");
    }

    /** The shopping list as its form shows it: "name, Servings: n" a line. */
    static String rows() {
        StringBuilder sb = new StringBuilder();
        Form f = listForm();
        for (int i = 1; i < f.size(); i += 2) {
            StringItem row = (StringItem) f.get(i);
            sb.append(row.getLabel().trim()).append(", ").append(row.getText()).append('\n');
        }
        return sb.toString();
    }

    /** Opens the shopping list from the cocktail list ("Edit shopping list"). */
    static void open(Phone phone) throws Exception {
        atList(phone);
        phone.press("Edit shopping list");
        at(phone, 193, listForm());
    }

    /** The shopping list as its record store holds it: "name xN" a line. */
    static String stored() throws Exception {
        // Record 1 holds a count, then per entry an int (skipped here), the name in UTF and the
        // servings, e.g. "Daiquiri x1".
        RecordStore rs = RecordStore.openRecordStore("SHOPPING_LIST_DB_en-US", false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            StringBuilder sb = new StringBuilder();
            // A count of 0 gives "", as after Delete all.
            for (int n = in.readInt(); n > 0; n--) {
                in.readInt();
                sb.append(in.readUTF()).append(" x").append(in.readInt()).append('\n');
            }
            return sb.toString();
        } finally {
            // Closing in finally keeps the store's open count from leaking into later steps.
            rs.closeRecordStore();
        }
    }

    static void assertRows(String expected) {
        assertEquals(expected, rows());
    }
}
