/*
 * Drives rating, marking and deleting from a cocktail's recipe screen on one shared phone. It
 * checks both the screens and the stored bytes, which record() reads back from
 * CocktailDetails_DB_en. Downloaded cocktails are made without a server: pack() builds a pack
 * stream in memory and importPack on the static cache installs it. rebuildList is called after
 * each import, and before the lists are browsed. The last test deletes the packs it imported by
 * name, so the phone is left as it was.
 */
package com.velrerix.CocktailManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.Phone;

/** Rate, mark and delete a cocktail from its recipe. */
public class RateMarkDeleteTest {

    /**
     * Shared by all tests, so ratings and marks set here stay for the tests that follow.
     */
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Ui.mainMenu(Phone.newHome());
    }

    @Before
    public void fromTheMainMenu() throws Exception {
        Ui.home(phone);
    }

    /** The name, pack, flags (1: marked) and rating bytes of the cocktail's record, or null. */
    static byte[] record(String name) throws Exception {
        // Opened without create, so the store must already exist.
        RecordStore store = RecordStore.openRecordStore("CocktailDetails_DB_en", false);
        try {
            // IDs run from 1 up to, but not including, the next free ID, so every record written
            // so far is visited.
            for (int id = 1; id < store.getNextRecordID(); id++) {
                DataInputStream in;
                try {
                    in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
                    // The ID of a deleted record throws, and the loop just moves on.
                    continue;
                }
                // Each record starts with the name as UTF, followed directly by the pack, flags
                // and rating bytes.
                if (in.readUTF().equals(name)) {
                    return new byte[] {in.readByte(), in.readByte(), in.readByte()};
                }
            }
            // No record with that name.
            return null;
        } finally {
            // Closed on every path, including the early return and any exception.
            store.closeRecordStore();
        }
    }

    @Test
    public void rate() throws Exception {
        Ui.recipe(phone, "Mojito");
        // The command's label has a trailing space, so it must be pressed with that exact text.
        Ui.press(phone, "Rating ");
        List stars = (List) phone.current();
        assertEquals("Rating", stars.getTitle());
        // Selecting index 1 stores rating 4, so index i stands for 5 minus i stars. The
        // preselected 4 is therefore the starting rating of one star.
        assertEquals(4, stars.getSelectedIndex());
        phone.select(1);
        Ui.idle(phone);
        assertEquals("Mojito", phone.current().getTitle());
        // The recipe's first item now shows the four-star icon, the same object the MIDlet holds.
        assertSame(phone.field("fourStarIcon"), ((ImageItem) ((Form) phone.current()).get(0)).getImage());
        // Pack 0 (pre-installed), flags 0, rating 4.
        assertArrayEquals(new byte[] {0, 0, 4}, record("Mojito"));
    }

    @Test
    public void mark() throws Exception {
        Ui.recipe(phone, "Daiquiri");
        Ui.press(phone, "Mark");
        assertEquals("Mark", phone.current().getTitle());
        assertEquals("Mark this cocktail as tried?\n", Phone.text(phone.current()));
        Ui.press(phone, "OK");
        Form recipe = (Form) phone.current();
        assertEquals("Daiquiri", recipe.getTitle());
        // The second item of the recipe form shows the mark icon once the cocktail is marked.
        assertSame(phone.field("selectedIcon"), ((ImageItem) recipe.get(1)).getImage());
        // The flags byte becomes 1 and the rating stays at 1.
        assertArrayEquals(new byte[] {0, 1, 1}, record("Daiquiri"));
        Ui.home(phone);
        Ui.open(phone, "Browse", "All cocktails");
        // Daiquiri is second in the A-Z list, so the icon appears at index 1.
        assertSame(phone.field("selectedIcon"), ((List) phone.current()).getImage(1));
    }

    @Test
    public void aPreinstalledCocktailIsNotDeleted() throws Exception {
        Ui.recipe(phone, "Margarita");
        // Waits until the recipe screen is settled before pressing Delete on it.
        Ui.idle(phone);
        phone.press("Delete");
        // Pre-installed cocktails (pack 0) are refused with a message, and the record stays.
        phone.waitFor(() -> "Pre-installed cocktails cannot be deleted.\n".equals(Phone.text(phone.current())), 5000);
        Ui.idle(phone);
        assertEquals("Margarita", phone.current().getTitle());
        assertNotNull(record("Margarita"));
    }

    /** A pack as the server sends it: for each name a cocktail and its picture. */
    static DataInputStream pack(String... names) throws Exception {
        // Every cocktail in the pack reuses the app icon as its picture.
        byte[] png = Files.readAllBytes(new File("002_CocktailManager/src/main/resources/res/icon.png").toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(bytes);
        // The header is three ints followed by the number of cocktails.
        pack.writeInt(10);
        pack.writeInt(100);
        pack.writeInt(100);
        pack.writeInt(names.length);
        for (String name : names) {
            // The picture name is the cocktail name, lowercased with spaces removed: "Blue Lagoon"
            // gives bluelagoon.png.
            String picture = name.replace(" ", "").toLowerCase() + ".png";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeUTF(picture);
            out.writeUTF("Stir.");
            out.writeUTF("Long Drinks");
            // One ingredient: the count as a short, a byte, the amount, then the ingredient name.
            out.writeShort(1);
            out.writeByte(1);
            out.writeUTF("4 cl");
            out.writeUTF("Vodka");
            // Each entry is an int, the name, the body's length and the body, then the picture's
            // name, its length and its bytes.
            pack.writeInt(5);
            pack.writeUTF(name);
            // The length prefix tells the reader how many bytes of body follow.
            pack.writeInt(body.size());
            body.writeTo(pack);
            pack.writeUTF(picture);
            pack.writeInt(png.length);
            pack.write(png);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void deleteADownloadedCocktailWithItsPicture() throws Exception {
        // pack 3 (Summer Pack) installed as the download does it: two cocktails with their pictures
        assertEquals(2, CocktailManagerMIDlet.cache.importPack((byte) 3, pack("Blue Lagoon", "Green Fairy")));
        // The lists only show the new cocktails once they are rebuilt.
        CocktailManagerMIDlet.cache.rebuildList();
        File pictures = new File(phone.home, "drive-a/Pictures");
        assertEquals("[3_bluelagoon.png, 3_greenfairy.png]", sorted(pictures.list()));

        Ui.open(phone, "Browse", "All cocktails", "Blue Lagoon");
        // A downloaded picture is loaded from a:/Pictures with its pack prefix, not from the class
        // path.
        assertEquals("a:/Pictures/3_bluelagoon.png", phone.field("loadedImagePath"));
        // OK moves from the picture to the recipe, where Delete is offered.
        Ui.press(phone, "OK");
        Ui.press(phone, "Delete");
        assertEquals("Delete", phone.current().getTitle());
        assertEquals("Delete this cocktail?\n", Phone.text(phone.current()));
        Ui.press(phone, "OK");
        // After deleting, the A-Z list is shown again without the cocktail.
        assertEquals("All cocktails", phone.current().getTitle());
        assertFalse(Phone.text(phone.current()).contains("Blue Lagoon"));
        assertTrue(Phone.text(phone.current()).contains("Green Fairy"));
        assertEquals(null, record("Blue Lagoon"));
        // The picture of the deleted cocktail is removed too, while its pack mate's stays.
        assertEquals("[3_greenfairy.png]", sorted(pictures.list()));

        // the pack's last cocktail
        Ui.open(phone, "Green Fairy");
        Ui.press(phone, "OK");
        Ui.press(phone, "Delete");
        Ui.press(phone, "OK");
        // With the pack's last cocktail gone, no picture is left.
        assertEquals("[]", sorted(pictures.list()));
    }

    @Test(timeout = 60000)
    public void aNameEndingInATildeAndANumberTakenTwiceGetsTheNextNumber() throws Exception {
        CocktailStore cache = CocktailManagerMIDlet.cache;
        // Pack 3 stores both names as given.
        assertEquals(2, cache.importPack((byte) 3, pack("Zombie~1", "Zombie~1~2")));
        cache.rebuildList();
        // Zombie~1 and Zombie~1~2 are both taken, so pack 4's Zombie~1 is stored as Zombie~1~3.
        assertEquals(2, cache.importPack((byte) 4, pack("Zombie~1")));
        cache.rebuildList();
        Ui.open(phone, "Browse", "All cocktails");
        // The three names sort last in the A-Z list.
        assertTrue(Phone.text(phone.current()).endsWith("\nZombie~1\nZombie~1~2\nZombie~1~3\n"));
        // the other cases find the phone as it was
        assertTrue(cache.deletePackByName("Summer Pack") && cache.deletePackByName("Winter Pack"));
    }

    private static String sorted(String[] names) {
        // Sorted in place, because File.list gives no fixed order.
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
