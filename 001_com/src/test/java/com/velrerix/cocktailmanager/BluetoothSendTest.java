/*
 * This phone receives two cocktails from a peer whose job is "send", accepts them, and saves them
 * into a newly named collection. It then checks that the record count grew by two and that both
 * pictures were written under ~1 names. Last, it checks that the new cocktails show in the list
 * and that one opens with its image.
 */
package com.velrerix.cocktailmanager;

import static com.velrerix.cocktailmanager.BluetoothPeer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.List;

import org.junit.Test;

import com.velrerix.Phone;

public class BluetoothSendTest {

    @Test
    public void twoCocktailsGoToTheOtherPhoneWithTheirPicturesIntoANewCollection() throws Exception {
        radio();
        File peerHome = StartTest.home();
        int[] code = new int[1];
        Thread peer = peer("send", peerHome, code);
        File home = StartTest.home();
        Phone phone = phone(home);
        // Counted before receiving, so the check at the end sees exactly the records the transfer
        // added.
        int cocktails = StartTest.records("cocktail_en-US");
        receive(phone, peerHome, "Yes");
        state(phone, 114);
        assertEquals("New collection\n", Phone.text(phone.current()));
        phone.select(0);
        state(phone, 347);
        // Typed in lower case; the list below shows it as "From Anna".
        Assets.newNameField.setString("from anna");
        phone.press("Save");
        // The state alone already matched before saving, so this also waits for the second row to
        // appear.
        phone.waitFor(() -> AppController.state == 114 && ((List) phone.current()).size() == 2, 30000);
        assertEquals("New collection\nFrom Anna\n", Phone.text(phone.current()));
        phone.select(1);
        assertEquals("The cocktails have been saved.\n", alert(phone, 109));
        phone.press("OK");
        state(phone, 68);
        peer.join();
        assertEquals(0, code[0]);

        assertEquals(cocktails + 2, StartTest.records("cocktail_en-US"));
        File pictures = new File(home, ".microemulator/filesystem/fs/MyStuff/Pictures/CocktailManager");
        // Both cocktails already exist here, so the received ones and their pictures are stored
        // alongside them under the ~1 names.
        assertTrue(new File(pictures, "Cuba Libre~1.jpg").length() > 0);
        assertTrue(new File(pictures, "Daiquiri~1.jpg").length() > 0);
        phone.press("Back");
        StartTest.waitForList(phone);
        assertTrue(Phone.text(phone.current()).contains("\nCuba Libre~1\nDaiquiri\nDaiquiri~1\n"));
        phone.select("Daiquiri~1");
        phone.waitForTitle("Daiquiri~1");
        assertNotNull(AppController.getDataStore().getCurrent().getImage());
    }
}
