/*
 * Checks that changed settings are confirmed on leaving, saved to a record store and shown in
 * recipes, then restarts the program in a second JVM to see them load again. The JUnit test works
 * on a fresh home; main runs in the child JVM over that same home and reports through its exit
 * code, which the test asserts is 0.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.velrerix.Phone;

public class SettingsTest {

    /**
     * Label and selected entry joined by a space, e.g. "Music Off" for the music group set to Off.
     */
    static String chosen(ChoiceGroup group) {
        return group.getLabel() + " " + group.getString(group.getSelectedIndex());
    }

    @Test
    public void leavingWithChangesAsksThenMusicOnAndImperialAreSavedAndHoldAfterARestart() throws Exception {
        File home = StartTest.home();
        Phone phone = Recipes.start(home);
        phone.press("Settings");
        SettingsForm form = SettingsForm.getInstance();
        Recipes.at(phone, 142, form);
        assertEquals("Music Off", chosen(form.musicChoice));
        assertEquals("Units Metric", chosen(form.unitChoice));
        // Index 0 of the music group and index 1 of the unit group are what the restart later
        // reads back as Music On and Units Imperial.
        form.musicChoice.setSelectedIndex(0, true);
        form.unitChoice.setSelectedIndex(1, true);
        // Cancel with unsaved changes asks first (state 147); Yes saves and reports it in state
        // 151.
        phone.press("Cancel");
        assertEquals("Save: Save the changes?\n", Recipes.alert(phone, 147));
        phone.press("Yes");
        assertEquals("Settings: Settings saved.\n", Recipes.alert(phone, 151));
        phone.press("OK");
        Recipes.at(phone, 18, AppController.menus.cocktailList);
        RecordStore rs = RecordStore.openRecordStore("SettingsRS", false);
        assertArrayEquals(new byte[] {0, 0, 1}, rs.getRecord(1));
        rs.closeRecordStore();

        Recipes.open(phone, "Cuba Libre");
        String details = Recipes.details(phone);
        // Amounts now show in ounces, proving the unit choice took effect before the restart.
        assertTrue(details, details.contains("\n2 oz White Rum;\n4 oz Cola;\n"));

        assertEquals(0, Phone.runInChild(SettingsTest.class.getName(), home.getPath()));
    }

    /**
     * The restart, in its own JVM over the first one's home: the theme plays from the start, stops
     * when the phone pauses the program and plays again when it resumes; the form shows the saved
     * choices.
     */
    public static void main(String[] args) {
        // Starts at 1 so any failed check or exception ends the child JVM with a non-zero code.
        int code = 1;
        try {
            Phone phone = StartTest.start(new File(args[0]), Phone.SUITE_JAD);
            phone.waitFor(() -> phone.field("controller") != null, 20000);
            AppController controller = (AppController) phone.field("controller");
            phone.waitFor(() -> controller.isThemePlaying(), 20000);
            MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
            // Pausing must release the player, leaving the field null; resuming must start the
            // theme again.
            access.pauseApp();
            assertNull(controller.player);
            access.startApp();
            assertTrue(controller.isThemePlaying());

            StartTest.waitForList(phone);
            phone.press("Settings");
            Recipes.at(phone, 142, SettingsForm.getInstance());
            assertEquals("Music On", chosen(SettingsForm.getInstance().musicChoice));
            assertEquals("Units Imperial", chosen(SettingsForm.getInstance().unitChoice));
            code = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(code);
    }
}
