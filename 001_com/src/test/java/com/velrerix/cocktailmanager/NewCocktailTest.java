/*
 * Creates a cocktail with OwnCocktails.fill, saves it, and checks what the save leaves behind. The
 * list gains the new row, the camera's JPEG is copied byte for byte under the user's pictures, the
 * record store "cache_en-US" is gone, and packs_en-US holds a new user pack record. It then opens
 * the cocktail and sends it by MMS. The delivered photo and text must equal the saved photo and
 * the summary's text.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.velrerix.Phone;

public class NewCocktailTest {

    @Test
    public void aNewCocktailWithItsPhotoIsSavedListedAndOpens() throws Exception {
        // Sets the camera.picture property to a one-colour 240 by 320 JPEG; the saved photo is
        // later compared with this file.
        File picture = OwnCocktails.cameraPicture(Color.ORANGE);
        Phone phone = Recipes.start(StartTest.home());
        OwnCocktails.newCocktail(phone);
        assertEquals("New cocktail", phone.current().getTitle());
        OwnCocktails.fill(phone);
        assertEquals("Cocktail Recipes: The cocktails have been saved.\n", OwnCocktails.save(phone, 331));
        phone.press("OK");
        Recipes.at(phone, 18, AppController.menus.cocktailList);
        // The new name sorts into the list just before "Virgin Mojito", so the expected text is
        // LIST with "Sunset Punch" inserted there.
        assertEquals(StartTest.LIST.replace("Virgin", "Sunset Punch\nVirgin"), Phone.text(phone.current()));

        // the photo, as the camera took it, under the user's pictures; the journal is done
        File photo = new File(phone.home, ".microemulator/filesystem/fs/MyStuff/Pictures/CocktailManager/Sunset Punch.jpg");
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(photo.toPath()));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("cache_en-US"));
        // the new collection: a user pack (type 7) holding it
        RecordStore packs = RecordStore.openRecordStore("packs_en-US", false);
        // Reads record 2 of the packs store. The fields are read in the record's order: a type
        // byte (7), the name "My Party", one skipped UTF string, then a count of 1.
        DataInputStream pack = new DataInputStream(new ByteArrayInputStream(packs.getRecord(2)));
        packs.closeRecordStore();
        assertEquals(7, pack.readByte());
        assertEquals("My Party", pack.readUTF());
        pack.readUTF();
        assertEquals(1, pack.readInt());

        Recipes.open(phone, "Sunset Punch");
        assertNotNull(Assets.coverImage.getImage());
        assertEquals(OwnCocktails.DETAILS, Recipes.details(phone));

        // sent as MMS: its photo and the recipe text its summary shows
        File outbox = new File(phone.home, "outbox");
        System.setProperty("mms.outbox", outbox.getPath());
        // Item 1 of the summary form holds the recipe text that becomes the message's text part.
        String text = ((StringItem) SendCocktailMmsTest.sendAsMms(phone).get(1)).getText();
        SendCocktailMmsTest.field(phone, "Phone number").setString("+15550100");
        phone.press("Send");
        SendCocktailMmsTest.waitFor(phone, 31, () -> AppController.assets.detailForm);
        File sent = new File(outbox, "1");
        // The photo arrives as part 1 under "1-1_Sunset Punch.jpg" in message folder "1".
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(sent, "1-1_Sunset Punch.jpg").toPath()));
        assertEquals(text, new String(Files.readAllBytes(new File(sent, "2-Locator.txt").toPath()), "UTF-8"));
    }
}
