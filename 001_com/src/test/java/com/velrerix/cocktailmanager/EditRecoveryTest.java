/*
 * Edits a cocktail, then installs a record listener that freezes the saving thread at the first
 * deletion in the cocktail store. A child JVM then starts over the same home. It must list the
 * edited cocktail exactly once, with the new description, and no backup store may remain.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.ExtendedRecordListener;

import com.velrerix.Phone;

public class EditRecoveryTest {

    /** Stops the program for good (as a phone that goes off) once the edited cocktail's old record is deleted. */
    static class PowerCut implements ExtendedRecordListener {
        /**
         * Counted down when the cut happens, so the test knows the save reached the deletion.
         */
        final CountDownLatch cut = new CountDownLatch(1);

        public void recordEvent(int type, long timestamp, RecordStore store, int recordId) {
            try {
                if (type == RECORD_DELETE && store.getName().equals("cocktail_en-US")) {
                    cut.countDown();
                    // Waits on a fresh latch that nothing counts down, so the saving thread never
                    // goes on past this deletion.
                    new CountDownLatch(1).await();
                }
            } catch (Exception e) {
            }
        }

        public void recordStoreEvent(int type, long timestamp, String name) {
        }

        public void recordAdded(RecordStore store, int recordId) {
        }

        public void recordChanged(RecordStore store, int recordId) {
        }

        public void recordDeleted(RecordStore store, int recordId) {
        }
    }

    @Test
    public void anEditCutOffWhileSavingIsFinishedFromTheBackupAtTheNextStart() throws Exception {
        File home = StartTest.home();
        Phone phone = Recipes.start(home);
        OwnCocktails.make(phone);
        EditCocktailTest.edit(phone);
        OwnCocktails.type(phone, OwnCocktails.DESCRIPTION, "Cut off while saving");
        PowerCut power = new PowerCut();
        MIDletBridge.getRecordStoreManager().setRecordListener(power);
        phone.press("Save");
        // Fails if the save does not reach a deletion in the cocktail store within 30 seconds.
        assertTrue(power.cut.await(30, TimeUnit.SECONDS));
        // The frozen thread stays in this JVM; the child reads the stores from the same home.
        assertEquals(0, Phone.runInChild(EditRecoveryTest.class.getName(), home.getPath()));
    }

    /** The next start, over the same home: the edited cocktail, once, from the backup. */
    public static void main(String[] args) {
        int code = 1;
        try {
            Phone phone = Recipes.start(new File(args[0]));
            // Sunset Punch appears once, in its sorted place before Virgin Mojito.
            assertEquals(StartTest.LIST.replace("Virgin", "Sunset Punch\nVirgin"), Phone.text(phone.current()));
            Recipes.open(phone, "Sunset Punch");
            assertEquals(OwnCocktails.DETAILS.replace("A fruity party drink", "Cut off while saving"), Recipes.details(phone));
            assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("backup_en-US"));
            code = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(code);
    }
}
