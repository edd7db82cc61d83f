/*
 * Keeps the cocktail database in locale-named record stores for cocktails, ingredients, steps,
 * categories and packs, where each record holds the ids of the records it links to. Record 1 of
 * the cocktail and ingredient stores holds a name-sorted index. In memory the same indexes are
 * flat String arrays of (id, name, byte) triples or (id, name) pairs, which lookups, sorting and
 * list loading all read. Cocktail imports and deletions, pack deletions and ingredient edits write
 * operation codes to a cache store used as a journal, and saving an edited cocktail also keeps a
 * backup copy, so recoverPendingWork can replay, rebuild or re-save at the next start. The shared
 * out/buffer, cacheOut/cacheBuffer, recordBytes and tempBytes are scratch space passed between
 * methods, so calls must not overlap, and list screens read results while the worker's pause, stop
 * and pending-value calls report progress and errors.
 */
package com.velrerix.cocktailmanager;

import com.vodafone.util.ImageEncoder;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.utils.LocaleStrings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class CocktailStore {

    /**
     * Record store names, all static and set by the constructor from LocaleStrings.locale; with no
     * locale they keep whatever value they already had.
     */
    public static String cocktailStoreName;
    public static String packStoreName;
    public static String ingredientStoreName;
    public static String stepStoreName;
    public static String categoryStoreName;
    public static String cacheStoreName;
    public static String backupStoreName;
    private RecordStore cocktailStore;
    private RecordStore ingredientStore, stepStore, packStore, categoryStore, cacheStore, backupStore;
    /**
     * Shared scratch writer: most record builders write through out and then take
     * buffer.toByteArray(), so whoever writes must start and finish with an empty buffer, or the
     * next record begins with stale bytes.
     */
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public DataOutputStream out = new DataOutputStream(buffer);
    /**
     * Scratch writer for journal operations bound for the cache store; writeCocktailRecord and its
     * helpers let it grow across one cocktail, so each overwrite of that cocktail's journal record
     * carries every operation so far.
     */
    ByteArrayOutputStream cacheBuffer = new ByteArrayOutputStream();
    DataOutputStream cacheOut = new DataOutputStream(cacheBuffer);
    /**
     * Shared holders for bytes read from or written to a store; callees overwrite them, so a
     * caller cannot rely on their value across another method call.
     */
    private byte[] recordBytes;
    private byte[] tempBytes;
    /**
     * Set when data may already exist; storeCocktails then loads any index not yet in memory
     * before adding records.
     */
    private boolean recoveryNeeded = false;
    private StateThread worker;
    private AppController app;
    private CocktailData current;
    public ItemData ingredient;
    private RecordStoreManager recordManager;
    public String storedName;
    public String packName;
    /**
     * Pack record id that resolveStartupState found for the configured pack, and the id
     * installPack gives the new pack record.
     */
    private int lastRecordId;
    /**
     * Pack title read from the bundled pack file; storeCocktails makes it unique against typeIndex
     * before writing it.
     */
    private String packHeader;
    /**
     * Number of cocktails deletePack removed before it stopped early; 0 when it ran to the end.
     */
    public int processedCount;
    /**
     * Array offset of the entry that sortIndex follows while quickSort moves entries around.
     */
    int sortPivot = -1;
    /**
     * Flat in-memory indexes: cocktailIndex, ingredientIndex and typeIndex hold (id, name, byte)
     * triples, while stepIndex and categoryIndex hold (id, name) pairs. Arrays may have unused
     * slots at the end, so the counts below bound every scan.
     */
    String cocktailIndex[];
    String ingredientIndex[];
    String stepIndex[];
    String categoryIndex[];
    String typeIndex[];
    /**
     * These counts are array slots in use, not entries: three cocktails give cocktailCount 9, and
     * two steps give stepCount 4.
     */
    int cocktailCount = 0, ingredientCount = 0, stepCount = 0, categoryCount = 0, typeCount = 0;
    private Vector results = new Vector();
    /**
     * Serialized cocktails, one byte[] each, filled by exportCocktails and consumed and cleared by
     * importPendingPack.
     */
    public Object[] pendingPackData;
    /**
     * Recovery flags that loadStateFlags sets from the records present: journalDirty asks for an
     * index rebuild, needsReplay for a journal replay, and backupPending for re-saving a backed-up
     * cocktail.
     */
    public boolean journalDirty = false;
    public boolean needsReplay = false;
    public boolean backupPending = false;
    /**
     * Result code of resolveStartupState, public so other code can act on the codes
     * refreshPackState leaves alone.
     */
    public byte startupState;
    /**
     * Number of cocktails in the pack deletePack is removing; -1 until the pack record has been
     * read.
     */
    public byte pendingOps;
    /**
     * When false, writeCocktailRecord and its helpers add no journal operations; storeCocktails
     * sets it false only when both the pack and ingredient stores are empty.
     */
    private boolean journaling;
    /**
     * True while deletePack may still stop between cocktails; it is cleared before the last one,
     * so a run never stops on the final cocktail.
     */
    public boolean partialReplay;
    /**
     * Size figure read from the end of the bundled pack file; installPack requires three times
     * this value to be free.
     */
    int packCount = 0;

    /**
     * Builds every store name as a prefix plus the locale, so locale "en" gives "cocktail_en",
     * "packs_en" and, for steps, "hors_en". The names are static, so each new instance replaces
     * them for all code.
     */
    public CocktailStore(AppController controller) throws Exception {
        this.app = controller;
        worker = controller.getLoaderInstance();
        recordManager = RecordStoreManager.getInstance();
        if (LocaleStrings.locale != null) {
            cocktailStoreName = "cocktail_".concat(LocaleStrings.locale);
            packStoreName = "packs_".concat(LocaleStrings.locale);
            ingredientStoreName = "ingredient_".concat(LocaleStrings.locale);
            stepStoreName = "hors_".concat(LocaleStrings.locale);
            categoryStoreName = "category_".concat(LocaleStrings.locale);
            cacheStoreName = "cache_".concat(LocaleStrings.locale);
            backupStoreName = "backup_".concat(LocaleStrings.locale);
        }
    }

    /**
     * Reads the pack name from the application property, capitalized, or null when it is absent or
     * unreadable, then resolves the startup state and acts on it. Each handled code decides which
     * indexes load and which stores are dropped; codes without a case, such as -36, return with no
     * further work here.
     */
    final void refreshPackState() throws Exception {
        try {
            packName = AppController.capitalizeWords(app.getMidlet().getAppProperty("Cocktail-PackName"));
        } catch (Exception e) {
            packName = null;
        }
        switch (resolveStartupState()) {
            default:
                return;

            // Nothing matched an installed pack: only the four record indexes are loaded.
            case -29:
                loadAllIndexes();
                return;

            // Packs exist but no pack name is configured: everything for the cocktail list is
            // loaded and the stores are closed afterwards.
            case -32:
                loadAllIndexes();
                loadTypeIndex();
                AppController.menus.loadCocktailList();
                closeStores();
                return;

            // The pack store could not be opened and no pack name is set, so the pack and cocktail
            // stores are dropped.
            case -31:
                recordManager.closeAll();
                recordManager.deleteStore(packStoreName);
                recordManager.deleteStore(cocktailStoreName);
                return;

            // A pack matches the configured name: everything for the cocktail list is loaded and
            // the stores stay open.
            case -28:
                loadAllIndexes();
                loadTypeIndex();
                AppController.menus.loadCocktailList();
                return;
        }
    }

    /**
     * Derives the recovery flags from which records exist: cache record 1 is the first journal
     * record, cache record 2 the next, and backup record 1 is a cocktail saved before an edit.
     * Finishing a change deletes record 1 or the whole cache store, so records 1 and 2 together
     * mean an unfinished change to replay. Record 2 alone means a finished change whose indexes
     * may still need rebuilding, and record 1 alone or no record needs no action.
     */
    public final void loadStateFlags() {
        boolean hasJournal = false;
        boolean hasCache = false;

        try {
            cacheStore.getRecord(1);
            hasJournal = true;
        } catch (Exception e) {
        }

        try {
            cacheStore.getRecord(2);
            hasCache = true;
        } catch (Exception e) {
        }

        try {
            backupStore.getRecord(1);
            backupPending = true;
        } catch (Exception e) {
        }

        if (hasJournal && hasCache) {
            needsReplay = true;
            journalDirty = false;
        }
        if (!hasJournal && !hasCache) {
            needsReplay = false;
            journalDirty = false;
        }
        if (hasJournal && !hasCache) {
            needsReplay = false;
            journalDirty = false;
        }
        if (!hasJournal && hasCache) {
            needsReplay = false;
            journalDirty = true;
        }
    }

    /**
     * Runs crash recovery first, then compares the pack store with the configured pack name. Packs
     * without a name give -32. No packs but a name wipes the pack, cocktail, category and cache
     * stores and gives -36. Otherwise typeIndex is rebuilt from the pack records, and a matching
     * pack of a type other than 7 gives -28, else -29 stays. If the pack store cannot be opened,
     * the result is -31 without a name and -36 with one.
     */
    private byte resolveStartupState() throws Exception {
        startupState = -29;
        recoverPendingWork();
        try {
            packStore = recordManager.openStore(packStoreName, true);
            if (packStore.getNumRecords() > 0 && packName == null) {
                startupState = -32;
            } else
            if (packStore.getNumRecords() == 0 && packName != null) {
                try {
                    ingredientStore = recordManager.openStore(ingredientStoreName, true);
                    recordBytes = ingredientStore.getRecord(1);
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                    DataInputStream dataIn = new DataInputStream(byteIn);
                    // An index count of 0, or an index record that cannot be read, means no
                    // ingredients, so the store is dropped and later imports start from an empty
                    // ingredient store, which storeCocktails treats as a first install.
                    if (dataIn.readInt() == 0) {
                        recordManager.deleteStore(ingredientStoreName);
                    } else {
                        recordManager.closeStore(ingredientStoreName);
                    }
                } catch (Exception e) {
                    recordManager.deleteStore(ingredientStoreName);
                }
                recoveryNeeded = true;
                recordManager.closeAll();
                recordManager.deleteStore(cacheStoreName);
                clearStores();
                startupState = -36;
            } else {
                recoveryNeeded = true;
                RecordEnumeration enumeration = packStore.enumerateRecords(null, null, false);
                // Each pack record gives a (record id, title, type) triple; the record starts with
                // the type byte and the pack name, which is compared with packName, followed by
                // the title.
                typeIndex = new String[packStore.getNumRecords() * 3];
                typeCount = 0;
                while (enumeration.hasNextElement()) {
                    int nextRecordId = enumeration.nextRecordId();
                    recordBytes = packStore.getRecord(nextRecordId);
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                    DataInputStream dataIn = new DataInputStream(byteIn);
                    byte readByte = dataIn.readByte();
                    String s = dataIn.readUTF();
                    typeIndex[typeCount++] = String.valueOf(nextRecordId);
                    typeIndex[typeCount++] = dataIn.readUTF();
                    typeIndex[typeCount++] = String.valueOf(readByte);
                    // Type 7 records are the ones addCategory creates, so only a pack of another
                    // type with the configured name counts as installed; if several match, the
                    // last one enumerated sets lastRecordId.
                    if (s.equalsIgnoreCase(packName) && readByte != 7) {
                        lastRecordId = nextRecordId;
                        startupState = -28;
                    }
                }
                try {
                    ingredientStore = recordManager.openStore(ingredientStoreName, true);
                    recordBytes = ingredientStore.getRecord(1);
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                    DataInputStream dataIn = new DataInputStream(byteIn);
                    if (dataIn.readInt() == 0) {
                        recordManager.deleteStore(ingredientStoreName);
                    } else {
                        recordManager.closeStore(ingredientStoreName);
                    }
                } catch (Exception e) {
                    recordManager.deleteStore(ingredientStoreName);
                }
            }
            // The cache store is dropped here because recoverPendingWork has already acted on its
            // contents.
            recordManager.closeStore(packStoreName);
            recordManager.deleteStore(cacheStoreName);
            return startupState;
        } catch (Exception e) {
            if (packName == null) {
                startupState = -31;
            } else {
                startupState = -36;
            }
            return startupState;
        }
    }

    /**
     * Replays every cache record in order, acting on each operation code it reads. Code 1 deletes
     * a cocktail record, and codes 2 and 5 remove that cocktail's id from an ingredient or a
     * category record. Code 6 deletes a pack record, 7 removes a cocktail from a pack, 8 deletes a
     * cocktail together with its pack entry, 9 deletes a pack with all its cocktails, and 10
     * rebuilds and rewrites the ingredient index. Unknown codes such as 11 are read and passed
     * over. Each operation's failure is caught so later ones still run, and all data stores are
     * closed at the end.
     */
    public final void replayJournal() {
        try {
            ingredientStore = recordManager.openStore(ingredientStoreName, true);
            stepStore = recordManager.openStore(stepStoreName, true);
            categoryStore = recordManager.openStore(categoryStoreName, true);
            packStore = recordManager.openStore(packStoreName, true);
            cocktailStore = recordManager.openStore(cocktailStoreName, true);
            int numRecords = cacheStore.getNumRecords();
            for (int i = 1; i <= numRecords; i++) {
                recordBytes = cacheStore.getRecord(i);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                DataInputStream dataIn = new DataInputStream(byteIn);
                // targetId carries across the operations of one record: a code 1 or 8 sets it, and
                // later 2 and 5 codes use it. Example: the bytes 1,12 then 2,40 then 5,3 delete
                // cocktail 12, then remove 12 from ingredient 40 and from category 3.
                int targetId = -1;
                // Each journal record is a sequence of operations; reading stops at the end of the record
                try {
                    do {
                        byte opType;
                        switch (opType = dataIn.readByte()) {
                            case 1:
                                targetId = dataIn.readInt();
                                try {
                                    cocktailStore.deleteRecord(targetId);
                                } catch (Exception e) {
                                    // Resetting the shared buffer discards whatever a failed
                                    // helper left half-written, so the next helper starts from an
                                    // empty buffer.
                                    buffer.reset();
                                }
                                break;

                            case 2:
                                try {
                                    removeCocktailFromIngredient(dataIn.readInt(), targetId);
                                } catch (Exception e) {
                                    buffer.reset();
                                }
                                break;

                            case 5:
                                try {
                                    removeCocktailFromCategory(dataIn.readInt(), targetId);
                                } catch (Exception e) {
                                    buffer.reset();
                                }
                                break;

                            case 6:
                                // Codes 6 to 9 change pack membership or delete records, so
                                // journalDirty is set and recoverPendingWork rebuilds the indexes
                                // after the replay.
                                journalDirty = true;
                                try {
                                    packStore.deleteRecord(dataIn.readInt());
                                } catch (Exception e) {
                                }
                                break;

                            case 7:
                                journalDirty = true;
                                try {
                                    removeCocktailFromPack(dataIn.readInt(), dataIn.readInt(), false);
                                } catch (Exception e) {
                                    buffer.reset();
                                }
                                break;

                            // Deletes the cocktail, which yields its pack id, then removes it from
                            // that pack; if the delete fails, the pack id stays -1 and the second
                            // step fails as well.
                            case 8: {
                                journalDirty = true;
                                targetId = dataIn.readInt();
                                int packRecordId = -1;
                                try {
                                    packRecordId = deleteCocktailRecord(targetId, false);
                                } catch (Exception e) {
                                    buffer.reset();
                                }
                                try {
                                    removeCocktailFromPack(packRecordId, targetId, false);
                                } catch (Exception e) {
                                    buffer.reset();
                                }
                                break;
                            }

                            // Reads the pack's cocktail list past the type byte, name and title,
                            // deletes every listed cocktail together with its picture, and then
                            // deletes the pack record.
                            case 9:
                                journalDirty = true;
                                try {
                                    int packRecordId = dataIn.readInt();
                                    tempBytes = packStore.getRecord(packRecordId);
                                    ByteArrayInputStream byteIn2 = new ByteArrayInputStream(tempBytes);
                                    DataInputStream dataIn2 = new DataInputStream(byteIn2);
                                    dataIn2.readByte();
                                    dataIn2.readUTF();
                                    dataIn2.readUTF();
                                    int cocktailTotal = dataIn2.readInt();
                                    for (int j = 0; j < cocktailTotal; j++) {
                                        try {
                                            deleteCocktailRecord(dataIn2.readInt(), true);
                                        } catch (Exception e) {
                                            buffer.reset();
                                        }
                                    }

                                    packStore.deleteRecord(packRecordId);
                                } catch (Exception e) {
                                    buffer.reset();
                                }
                                break;

                            // The rebuilt index is sorted by name and written into record 1 of the
                            // ingredient store opened above.
                            case 10:
                                try {
                                    rebuildIngredientIndex();
                                } catch (Exception e) {
                                    buffer.reset();
                                }
                                sortIndex(2, 0);
                                try {
                                    writeIndex(2);
                                } catch (Exception e) {
                                    buffer.reset();
                                }
                                break;
                        }
                    } while (true);
                } catch (Exception e) {
                    buffer.reset();
                }
            }

        } catch (Exception e) {
        } finally {
            closeStores();
        }
    }

    /**
     * Opens the cache and backup stores, reads their flags, replays an unfinished journal, and
     * rebuilds the cocktail and ingredient indexes when a change finished without its index write.
     * It then re-saves a backed-up cocktail. Both recovery stores are deleted at the end whether
     * or not these steps succeeded.
     */
    private void recoverPendingWork() throws Exception {
        cacheStore = recordManager.openStore(cacheStoreName, true);
        backupStore = recordManager.openStore(backupStoreName, true);
        loadStateFlags();
        if (needsReplay) {
            replayJournal();
        }
        needsReplay = false;
        if (journalDirty) {
            ingredientStore = recordManager.openStore(ingredientStoreName, true);
            cocktailStore = recordManager.openStore(cocktailStoreName, true);
            // Record 1 is the index, so more than one record means at least one cocktail, and the
            // indexes are rebuilt by scanning the records; otherwise record 1 is overwritten with
            // an index of count 0.
            if (cocktailStore.getNumRecords() > 1) {
                rebuildCocktailIndex();
                rebuildIngredientIndex();
                sortIndex(1, 0);
                sortIndex(2, 0);
                writeIndex(1);
                writeIndex(2);
            } else {
                out.writeInt(0);
                recordBytes = buffer.toByteArray();
                buffer.reset();
                cocktailStore.setRecord(1, recordBytes, 0, recordBytes.length);
            }
            recordManager.closeStore(ingredientStoreName);
            recordManager.closeStore(cocktailStoreName);
            recordManager.deleteStore(cacheStoreName);
        }
        journalDirty = false;
        // The backup holds the edited cocktail that saveCocktail was storing. The old version is
        // deleted if it is still there, keeping its picture file when the backup has an image, and
        // the backup copy is stored again under its pack id and pack type.
        if (backupPending) {
            CocktailData[] recovered;
            try {
                recovered = new CocktailData[1];
                recovered[0] = readPackFileRecord(backupStore.getRecord(1));
                current = null;
                try {
                    loadAllIndexes();
                    if (recovered[0].getImage() != null) {
                        deleteCocktail(recovered[0].getIndex(), false);
                    } else {
                        deleteCocktail(recovered[0].getIndex(), true);
                    }
                } catch (Exception e) {
                }
                try {
                    importCocktails(recovered[0].getCount(), recovered, recovered[0].level);
                } catch (RecordStoreFullException rex) {
                    // On a full store the backup store is dropped, so the next start does not try
                    // the same re-save again.
                    try {
                        recordManager.deleteStore(backupStoreName);
                        backupStore = null;
                    } catch (Exception e) {
                    }
                    throw rex;
                } catch (Exception e) {
                } finally {
                    try {
                        recordManager.closeStore(cocktailStoreName);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }
        try {
            recordManager.deleteStore(backupStoreName);
            recordManager.deleteStore(cacheStoreName);
            backupStore = null;
        } catch (Exception e) {
        }
        backupPending = false;
    }

    /**
     * Parses the pack bundled as the resource /packs/Pack_<locale>.cm. It holds a title and a
     * cocktail count, then for each cocktail: name, note, description, ingredients as (text, type
     * code, flags, label), optional step names and subtitle. A size figure kept in packCount ends
     * the file. Every cocktail gets kind 0.
     */
    private CocktailData[] readPackFile() throws Exception {
        DataInputStream dataIn;
        CocktailData cocktail;
        // AppController.sb is a shared builder, so it is cleared before each use.
        AppController.sb.delete(0, AppController.sb.length());
        AppController.sb.append("/packs/").append("Pack_").append(LocaleStrings.locale).append(".cm");
        dataIn = new DataInputStream(getClass().getResourceAsStream(AppController.sb.toString()));
        packHeader = dataIn.readUTF();
        byte packSize = (byte) dataIn.readInt();
        CocktailData cocktails[] = new CocktailData[packSize];

        for (int i = 0; i < packSize; i++) {
            cocktail = new CocktailData();
            cocktail.setName(dataIn.readUTF());
            cocktail.setNote(dataIn.readUTF());
            cocktail.setKind((byte) 0);
            cocktail.setDescription(dataIn.readUTF());
            byte ingredientTotal = dataIn.readByte();
            ItemData items[] = cocktail.allocateItems(ingredientTotal);
            for (int j = 0; j < ingredientTotal; j++) {
                ItemData item = new ItemData();
                item.setText(dataIn.readUTF());
                item.setTypeCode(dataIn.readByte());
                item.setFlags(dataIn.readByte());
                item.setLabel(dataIn.readUTF());
                items[j] = item;
            }

            byte nameTotal;
            // The step-name count may be 0, and then no names array is allocated.
            if ((nameTotal = dataIn.readByte()) > 0) {
                String names[] = cocktail.allocateNames(nameTotal);
                for (int j = 0; j < nameTotal; j++) {
                    names[j] = dataIn.readUTF();
                }

            }
            cocktail.setSubtitle(dataIn.readUTF());
            cocktails[i] = cocktail;
        }

        // Read last, after all cocktails, and later compared with the store's free space by
        // installPack.
        packCount = dataIn.readInt();
        dataIn.close();
        return cocktails;
    }

    /**
     * Each loader returns at once if its index is already in memory, so this only fills in the
     * missing ones.
     */
    public final void loadAllIndexes() throws Exception {
        loadCocktailIndex();
        loadIngredientIndex();
        loadStepIndex();
        loadCategoryIndex();
    }

    /**
     * Reads index record 1: a count followed by (int id, UTF name, byte kind) per cocktail, kept
     * as strings. An empty store yields a three-slot array with count 0. When worker.isRunning()
     * reports true, the load is abandoned with cocktailIndex left null and the store closed, so a
     * later call reads it again.
     */
    public final void loadCocktailIndex() throws Exception {
        if (cocktailIndex == null) {
            cocktailStore = recordManager.openStore(cocktailStoreName, true);
            if (cocktailStore != null) {
                if (cocktailStore.getNumRecords() > 0) {
                    recordBytes = cocktailStore.getRecord(1);
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                    DataInputStream dataIn = new DataInputStream(byteIn);
                    // The stored count is in entries, so it is multiplied by 3 to get array slots:
                    // 4 cocktails give cocktailCount 12.
                    cocktailCount = dataIn.readInt() * 3;
                    cocktailIndex = new String[cocktailCount];
                    if (worker.isRunning()) {
                        worker.requestStop();
                        cocktailIndex = null;
                        recordManager.closeStore(cocktailStoreName);
                        buffer.reset();
                        return;
                    }
                    for (int i = 0; i < cocktailCount; i += 3) {
                        cocktailIndex[i] = String.valueOf(dataIn.readInt());
                        cocktailIndex[i + 1] = dataIn.readUTF();
                        cocktailIndex[i + 2] = String.valueOf(dataIn.readByte());
                        if (worker.isRunning()) {
                            worker.requestStop();
                            cocktailIndex = null;
                            recordManager.closeStore(cocktailStoreName);
                            buffer.reset();
                            return;
                        }
                    }

                } else {
                    cocktailIndex = new String[3];
                    cocktailCount = 0;
                }
                recordManager.closeStore(cocktailStoreName);
            }
        }
    }

    /**
     * Rebuilds the cocktail index from the records themselves, ignoring record 1. It probes ids
     * from 2 upward, skipping ids that throw, until numRecords - 1 records have been read: with 5
     * records and ids 2, 3, 5 and 6 present, id 4 is skipped and the scan ends after 6. Each entry
     * takes the name and the kind byte, skipping the note between them. cocktailStore must be
     * open, and the result is unsorted.
     */
    public final void rebuildCocktailIndex() throws Exception {
        int numRecords = cocktailStore.getNumRecords();
        cocktailIndex = new String[(numRecords - 1) * 3];
        cocktailCount = 0;
        int counted = 0;
        for (int recordId = 2; ; recordId++) {
            try {
                recordBytes = cocktailStore.getRecord(recordId);
                counted++;
                ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                DataInputStream dataIn = new DataInputStream(byteIn);
                cocktailIndex[cocktailCount++] = String.valueOf(recordId);
                cocktailIndex[cocktailCount++] = dataIn.readUTF();
                dataIn.readUTF();
                cocktailIndex[cocktailCount++] = String.valueOf(dataIn.readByte());
            } catch (Exception e) {
            }
            if (counted == numRecords - 1) {
                return;
            }
        }
    }

    /**
     * Same layout as the cocktail index, with the flags byte in the third column; unlike
     * loadCocktailIndex it has no cancellation check.
     */
    public final void loadIngredientIndex() throws Exception {
        if (ingredientIndex == null) {
            ingredientStore = recordManager.openStore(ingredientStoreName, true);
            if (ingredientStore != null) {
                if (ingredientStore.getNumRecords() > 0) {
                    recordBytes = ingredientStore.getRecord(1);
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                    DataInputStream dataIn = new DataInputStream(byteIn);
                    ingredientCount = dataIn.readInt() * 3;
                    ingredientIndex = new String[ingredientCount];
                    for (int i = 0; i < ingredientCount; i += 3) {
                        ingredientIndex[i] = String.valueOf(dataIn.readInt());
                        ingredientIndex[i + 1] = dataIn.readUTF();
                        ingredientIndex[i + 2] = String.valueOf(dataIn.readByte());
                    }

                } else {
                    ingredientIndex = new String[3];
                    ingredientCount = 0;
                }
                recordManager.closeStore(ingredientStoreName);
            }
        }
    }

    /**
     * Returns the second byte after an ingredient's name, which is the byte findIngredient
     * compares with the type code, or -1 when the record cannot be read. The store is opened
     * without being created.
     */
    public final byte readIngredientFlag(int recordId) {
        byte flag = -1;
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;
        try {
            ingredientStore = recordManager.openStore(ingredientStoreName, false);
            recordBytes = ingredientStore.getRecord(recordId);
            byteIn = new ByteArrayInputStream(recordBytes);
            dataIn = new DataInputStream(byteIn);
            dataIn.readUTF();
            dataIn.readByte();
            flag = dataIn.readByte();
        } catch (Exception e) {
        } finally {
            try {
                recordManager.closeStore(ingredientStoreName);
                byteIn.close();
                dataIn.close();
            } catch (Exception ex) {
            }
        }
        return flag;
    }

    /**
     * Same probing scan as rebuildCocktailIndex over the ingredient store; the third column is the
     * first byte after the name, the flags. ingredientStore must be open, and the result is
     * unsorted.
     */
    public final void rebuildIngredientIndex() throws Exception {
        int numRecords = ingredientStore.getNumRecords();
        ingredientIndex = new String[(numRecords - 1) * 3];
        ingredientCount = 0;
        int counted = 0;
        for (int recordId = 2; ; recordId++) {
            try {
                recordBytes = ingredientStore.getRecord(recordId);
                counted++;
                ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                DataInputStream dataIn = new DataInputStream(byteIn);
                ingredientIndex[ingredientCount++] = String.valueOf(recordId);
                ingredientIndex[ingredientCount++] = dataIn.readUTF();
                ingredientIndex[ingredientCount++] = String.valueOf(dataIn.readByte());
            } catch (Exception e) {
            }
            if (counted == numRecords - 1) {
                return;
            }
        }
    }

    /**
     * Step records hold only a name, so the index is (id, name) pairs in enumeration order, with
     * no index record and no sorting. An empty store yields a two-slot array with count 0.
     */
    public final void loadStepIndex() throws Exception {
        if (stepIndex == null) {
            int counted = 0;
            stepStore = recordManager.openStore(stepStoreName, true);
            if (stepStore != null) {
                if (stepStore.getNumRecords() > 0) {
                    RecordEnumeration enumeration = stepStore.enumerateRecords(null, null, false);
                    stepIndex = new String[stepStore.getNumRecords() * 2];
                    do {
                        if (!enumeration.hasNextElement())
                            break;
                        int nextRecordId = enumeration.nextRecordId();
                        recordBytes = stepStore.getRecord(nextRecordId);
                        ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                        DataInputStream dataIn = new DataInputStream(byteIn);
                        stepIndex[counted++] = String.valueOf(nextRecordId);
                        stepIndex[counted++] = dataIn.readUTF();
                    } while (true);
                    stepCount = counted;
                } else {
                    stepIndex = new String[2];
                    stepCount = 0;
                }
                recordManager.closeStore(stepStoreName);
            }
        }
    }

    /**
     * Category records start with a name followed by a cocktail list; only the (id, name) pairs
     * are kept, in enumeration order.
     */
    public final void loadCategoryIndex() throws Exception {
        if (categoryIndex == null) {
            int categoryIdx = 0;
            categoryStore = recordManager.openStore(categoryStoreName, true);
            if (categoryStore != null) {
                if (categoryStore.getNumRecords() > 0) {
                    RecordEnumeration enumeration = categoryStore.enumerateRecords(null, null, false);
                    categoryIndex = new String[categoryStore.getNumRecords() * 2];
                    do {
                        if (!enumeration.hasNextElement())
                            break;
                        int nextRecordId = enumeration.nextRecordId();
                        recordBytes = categoryStore.getRecord(nextRecordId);
                        ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                        DataInputStream dataIn = new DataInputStream(byteIn);
                        categoryIndex[categoryIdx++] = String.valueOf(nextRecordId);
                        categoryIndex[categoryIdx++] = dataIn.readUTF();
                    } while (true);
                    categoryCount = categoryIdx;
                } else {
                    categoryIndex = new String[2];
                    categoryCount = 0;
                }
                recordManager.closeStore(categoryStoreName);
            }
        }
    }

    /**
     * Writes a batch of cocktails with their ingredient, step and category links, then records
     * them in a pack: type 6 creates a new pack record, and any other type appends them to the
     * existing pack recordId. The cache store is recreated first. It gets a header operation (6
     * with the pack id, or 7 with the pack id and the first new cocktail id), then one journal
     * record per cocktail. Deleting cache record 1 marks the change complete, and only the index
     * rewrite follows. mainCanvas.total and done carry the progress.
     */
    public final void storeCocktails(byte type, int recordId, CocktailData cocktails[]) throws Exception {
        recordManager.deleteStore(cacheStoreName);
        cacheStore = recordManager.openStore(cacheStoreName, true);
        ingredientStore = recordManager.openStore(ingredientStoreName, true);
        stepStore = recordManager.openStore(stepStoreName, true);
        categoryStore = recordManager.openStore(categoryStoreName, true);
        packStore = recordManager.openStore(packStoreName, true);
        cocktailStore = recordManager.openStore(cocktailStoreName, true);
        int length = cocktails.length;
        // Both stores empty means a first install, so no per-cocktail journal records are written.
        if (packStore.getNumRecords() == 0 && ingredientStore.getNumRecords() == 0) {
            journaling = false;
        } else {
            journaling = true;
        }
        if (recoveryNeeded) {
            loadAllIndexes();
        }
        // An empty cocktail store gets its index record first, so that cocktails start at id 2.
        // When the ingredient store is also empty, both stores get one, and every in-memory index
        // is sized from the batch at four ingredient, three step and one category entries per
        // cocktail.
        if (cocktailStore.getNumRecords() == 0 && ingredientStore.getNumRecords() != 0) {
            out.writeInt(0);
            recordBytes = buffer.toByteArray();
            cocktailStore.addRecord(recordBytes, 0, recordBytes.length);
            buffer.reset();
            cocktailIndex = new String[length * 3];
            cocktailCount = 0;
        } else if (cocktailStore.getNumRecords() == 0 && ingredientStore.getNumRecords() == 0) {
            out.writeInt(0);
            recordBytes = buffer.toByteArray();
            cocktailStore.addRecord(recordBytes, 0, recordBytes.length);
            ingredientStore.addRecord(recordBytes, 0, recordBytes.length);
            buffer.reset();
            cocktailIndex = new String[length * 3];
            ingredientIndex = new String[length * 4 * 3];
            stepIndex = new String[length * 3 * 2];
            categoryIndex = new String[length * 2];
            categoryCount = 0;
            cocktailCount = 0;
            stepCount = 0;
            ingredientCount = 0;
        }
        // New cocktails are appended after startCount, which is how the type 6 pack record later
        // finds their ids.
        int startCount = cocktailCount;
        if (type == 6) {
            cacheOut.writeByte(6);
            cacheOut.writeInt(recordId);
        } else {
            cacheOut.writeByte(7);
            cacheOut.writeInt(recordId);
            cacheOut.writeInt(cocktailStore.getNextRecordID());
        }
        recordBytes = cacheBuffer.toByteArray();
        cacheBuffer.reset();
        cacheStore.addRecord(recordBytes, 0, recordBytes.length);
        // Without journaling the header is added twice, as records 1 and 2, so loadStateFlags sees
        // both and replays the header if the run is cut short.
        if (!journaling) {
            cacheStore.addRecord(recordBytes, 0, recordBytes.length);
        }
        AppController.mainCanvas.total = (short) length;
        // Journal record numbers follow the header: cocktail i uses record i + 2, which matches
        // the record writeCocktailRecord appends when journaling.
        for (int i = 0; i < length; i++) {
            AppController.mainCanvas.done = (short) (i + 1);
            writeCocktailRecord(cocktails[i], i + 2, recordId, type);
            cacheBuffer.reset();
        }

        // done is pushed one past total for the final pack and index step.
        AppController.mainCanvas.done++;
        buffer.reset();
        int matchIndex;
        // Renames the pack title until no type 6 or 7 entry in typeIndex carries it, so "Classics"
        // becomes "Classics~1".
        while ((matchIndex = findCategoryEntry(packHeader, (byte) 7)) != -1 || (matchIndex = findCategoryEntry(packHeader, (byte) 6)) != -1) {
            packHeader = nextUniqueName(packHeader);
        }
        if (type == 6) {
            out.writeByte(6);
            out.writeUTF(packName);
            out.writeUTF(packHeader);
            out.writeInt(length);
            // The ids come from the id column of the triples written in this batch, stepping by 3.
            for (int i = startCount; i < cocktailCount; i += 3) {
                out.writeInt(Integer.parseInt(cocktailIndex[i]));
            }

            recordBytes = buffer.toByteArray();
            buffer.reset();
            packStore.addRecord(recordBytes, 0, recordBytes.length);
        } else {
            // Appending to an existing pack keeps its type, name and title, raises its count by
            // the batch size and adds the new ids after the old ones.
            recordBytes = packStore.getRecord(recordId);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
            DataInputStream dataIn = new DataInputStream(byteIn);
            out.writeByte(dataIn.readByte());
            out.writeUTF(dataIn.readUTF());
            out.writeUTF(dataIn.readUTF());
            int readInt = dataIn.readInt();
            out.writeInt(readInt + length);
            for (int i = 0; i < readInt; i++) {
                out.writeInt(dataIn.readInt());
            }

            for (int i = 0; i < length; i++) {
                out.writeInt(cocktails[i].getIndex());
            }

            recordBytes = buffer.toByteArray();
            buffer.reset();
            packStore.setRecord(recordId, recordBytes, 0, recordBytes.length);
        }
        // Deleting journal record 1 is the commit point: after it, a restart only rebuilds the
        // indexes instead of replaying.
        if (cacheStore != null) {
            cacheStore.deleteRecord(1);
        }
        // The backup copy from saveCocktail is no longer needed once its replacement is stored.
        if (backupStore != null) {
            try {
                backupStore.deleteRecord(1);
            } catch (Exception e) {
            }
        }
        // Both indexes are sorted by name and written into record 1 of their stores, which are
        // still open at this point.
        sortIndex(1, 0);
        sortIndex(2, 0);
        writeIndex(1);
        writeIndex(2);
        if (cacheStore != null) {
            try {
                recordManager.deleteStore(cacheStoreName);
                closeStores();
            } catch (Exception e) {
            }
        }
        journaling = true;
        System.gc();
    }

    /**
     * Stores one cocktail. The record layout is: name, note (or "1_"+name for a user picture),
     * kind byte, description, subtitle, pack record id, type byte, ingredient count, then (label,
     * ingredient id) pairs, name-ref count, name-ref ids, and category id. deleteCocktailRecord,
     * updateCocktailRating and the readers depend on this order.
     */
    public final void writeCocktailRecord(CocktailData cocktail, int journalRecordId, int packRecordId, byte type) throws Exception {
        // Names and descriptions are lowercased and capitalized word by word, then the name is
        // renamed until it is unique in the in-memory cocktail index.
        String name = AppController.capitalizeWords(cocktail.getName().toLowerCase());
        String description = AppController.capitalizeWords(cocktail.getDescription().toLowerCase());
        while (findCocktailIndex(name) != -1) {
            name = nextUniqueName(name);
        }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        dataOut.writeUTF(name);
        // Types 7 and 12 store "1_" plus the name as the note; readers take that prefix to mean a
        // picture saved in the user pictures folder under the cocktail name.
        if (type == 7 || type == 12) {
            dataOut.writeUTF(new StringBuffer().append("1_").append(name).toString());
        } else {
            dataOut.writeUTF(cocktail.getNote());
        }
        dataOut.writeByte(cocktail.getKind());
        dataOut.writeUTF(description);
        dataOut.writeUTF(cocktail.getSubtitle());
        dataOut.writeInt(packRecordId);
        dataOut.writeByte(type);
        dataOut.writeByte(cocktail.items.length);
        // Journal operation 1 with the id this record will get opens a new cache record; the
        // ingredient and category helpers then overwrite that record with the growing cacheBuffer.
        if (journaling) {
            cacheOut.writeByte(1);
            cacheOut.writeInt(cocktailStore.getNextRecordID());
            recordBytes = cacheBuffer.toByteArray();
            cacheStore.addRecord(recordBytes, 0, recordBytes.length);
        }
        // Type 7 quantities pass through ShoppingListStore before storing, with the direction
        // chosen by the engine's metric setting.
        if (app.getEngine().isMetric() && type == 7) {
            ShoppingListStore.convertToImperial(cocktail.items);
        } else if (!app.getEngine().isMetric() && type == 7) {
            ShoppingListStore.normalizeValues(cocktail.items);
        }
        // The id is set before the links are written because ingredient and category records store
        // it. It only matches the real id because no other cocktail record is added before the
        // addRecord below.
        cocktail.setIndex(cocktailStore.getNextRecordID());
        writeIngredientRefs(cocktail.items, dataOut, journalRecordId);
        if (cocktail.names != null) {
            dataOut.writeByte(cocktail.names.length);
            writeStepRefs(cocktail.names, dataOut, journalRecordId);
        } else {
            dataOut.writeByte(0);
        }
        dataOut.writeInt(addCategoryEntry(description, journalRecordId));
        recordBytes = byteOut.toByteArray();
        // The index grows by 30 slots, ten entries, when it is full.
        if (cocktailCount == cocktailIndex.length) {
            String newIndex[] = new String[cocktailIndex.length + 30];
            System.arraycopy(cocktailIndex, 0, newIndex, 0, cocktailIndex.length);
            cocktailIndex = newIndex;
        }
        if ((type == 7 || type == 12) && cocktail.getImage() != null) {
            saveImage(cocktail.getImage(), name);
        }
        // addRecord returns the id that getNextRecordID promised earlier, so the index and the
        // links agree.
        cocktailIndex[cocktailCount++] = String.valueOf(cocktailStore.addRecord(recordBytes, 0, recordBytes.length));
        cocktailIndex[cocktailCount++] = name;
        cocktailIndex[cocktailCount++] = String.valueOf(cocktail.getKind());
    }

    /**
     * For each ingredient, writes its label ("0" when blank) and the ingredient record id into the
     * cocktail record through ids, and adds the next cocktail id to that ingredient's reference
     * list. An existing ingredient is matched by capitalized name and type code; otherwise a new
     * ingredient record with one reference is created and indexed. Each link appends operation 2
     * with the ingredient id to cacheBuffer and rewrites journal record journalRecordId with all
     * operations so far.
     */
    public final void writeIngredientRefs(ItemData items[], DataOutputStream ids, int journalRecordId) throws Exception {
        int length = items.length;
        for (int i = 0; i < length; i++) {
            recordBytes = null;
            ItemData item = items[i];
            String key = AppController.capitalizeWords(item.getText().toLowerCase());
            String label;
            if ((label = item.getLabel().trim()).length() == 0) {
                ids.writeUTF("0");
            } else {
                ids.writeUTF(label);
            }
            int matchIndex;
            if ((matchIndex = findIngredient(key, item.getTypeCode())) != -1) {
                int ingredientId = Integer.parseInt(ingredientIndex[matchIndex]);
                recordBytes = ingredientStore.getRecord(ingredientId);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                DataInputStream dataIn = new DataInputStream(byteIn);
                out.writeUTF(dataIn.readUTF());
                out.writeByte(dataIn.readByte());
                out.writeByte(dataIn.readByte());
                int readInt = dataIn.readInt();
                // References that cannot be read are left out, so the rewritten count is the
                // readable ones plus the new cocktail.
                int kept = 0;
                int[] ids2 = new int[readInt];
                for (int j = 0; j < readInt; j++) {
                    try {
                        int readInt1 = dataIn.readInt();
                        ids2[kept++] = readInt1;
                    } catch (Exception e) {
                    }
                }

                out.writeInt(kept + 1);
                for (int j = 0; j < kept; j++) {
                    out.writeInt(ids2[j]);
                }

                out.writeInt(cocktailStore.getNextRecordID());
                recordBytes = buffer.toByteArray();
                ids.writeInt(ingredientId);
                if (journaling) {
                    cacheOut.writeByte(2);
                    cacheOut.writeInt(ingredientId);
                    tempBytes = cacheBuffer.toByteArray();
                    cacheStore.setRecord(journalRecordId, tempBytes, 0, tempBytes.length);
                }
                ingredientStore.setRecord(ingredientId, recordBytes, 0, recordBytes.length);
            } else {
                out.writeUTF(key);
                out.writeByte(item.getFlags());
                out.writeByte(item.getTypeCode());
                out.writeInt(1);
                out.writeInt(cocktailStore.getNextRecordID());
                recordBytes = buffer.toByteArray();
                // The index grows by 48 slots, sixteen entries, when it is full.
                if (ingredientCount >= ingredientIndex.length) {
                    String newIndex[] = new String[ingredientIndex.length + 48];
                    System.arraycopy(ingredientIndex, 0, newIndex, 0, ingredientIndex.length);
                    ingredientIndex = newIndex;
                }
                // The next ingredient id is written as the reference before the addRecord that
                // assigns it.
                ids.writeInt(ingredientStore.getNextRecordID());
                if (journaling) {
                    cacheOut.writeByte(2);
                    cacheOut.writeInt(ingredientStore.getNextRecordID());
                    tempBytes = cacheBuffer.toByteArray();
                    cacheStore.setRecord(journalRecordId, tempBytes, 0, tempBytes.length);
                }
                ingredientIndex[ingredientCount++] = String.valueOf(ingredientStore.addRecord(recordBytes, 0, recordBytes.length));
                ingredientIndex[ingredientCount++] = key;
                ingredientIndex[ingredientCount++] = String.valueOf(item.getFlags());
            }
            // The shared buffer must be empty before the next ingredient is built.
            buffer.reset();
        }
    }

    /**
     * Adds a standalone ingredient with no cocktail references. Returns the ingredient's entry
     * number in the sorted index, or -1 on a duplicate or failure (the reason is passed to the
     * worker).
     */
    final int addIngredient(ItemData item) {
        int resultId = -1;
        // The cache store is recreated empty, so the two journal records below become records 1
        // and 2.
        recordManager.deleteStore(cacheStoreName);
        try {
            ingredientStore = recordManager.openStore(ingredientStoreName, true);
            cacheStore = recordManager.openStore(cacheStoreName, true);
            String key = AppController.capitalizeWords(item.getText().toLowerCase());
            if (findIngredient(key, item.getTypeCode()) != -1) {
                worker.setPendingValue(-50);
            } else {
                // A one-byte placeholder takes record 1, the index slot, so the ingredient gets id
                // 2 or later; writeIndex overwrites the placeholder below.
                if (ingredientStore.getNumRecords() == 0) {
                    ingredientStore.addRecord(new byte[1], 0, 1);
                    ingredientCount = 0;
                }
                buffer.reset();
                out.writeUTF(key);
                out.writeByte(item.getFlags());
                out.writeByte(item.getTypeCode());
                out.writeInt(0);
                recordBytes = buffer.toByteArray();
                buffer.reset();
                // A new index starts with three slots, and a full one grows by one entry.
                if (ingredientCount <= 0) {
                    ingredientIndex = new String[3];
                    ingredientCount = 0;
                } else if (ingredientCount >= ingredientIndex.length) {
                    String newIndex[] = new String[ingredientIndex.length + 3];
                    System.arraycopy(ingredientIndex, 0, newIndex, 0, ingredientIndex.length);
                    ingredientIndex = newIndex;
                }
                // Two journal records mark the ingredient index as needing a rebuild until the cache store is dropped
                cacheBuffer.reset();
                cacheOut.writeByte(10);
                tempBytes = cacheBuffer.toByteArray();
                cacheBuffer.reset();
                cacheStore.addRecord(tempBytes, 0, tempBytes.length);
                cacheBuffer.reset();
                cacheOut.writeByte(11);
                tempBytes = cacheBuffer.toByteArray();
                cacheBuffer.reset();
                cacheStore.addRecord(tempBytes, 0, tempBytes.length);
                ingredientIndex[ingredientCount++] = String.valueOf(ingredientStore.addRecord(recordBytes, 0, recordBytes.length));
                ingredientIndex[ingredientCount++] = key;
                ingredientIndex[ingredientCount++] = String.valueOf(item.getFlags());
                // sortIndex follows the new entry from its offset to its sorted offset, and
                // dividing by 3 gives its entry number. Example: with 5 entries the new one starts
                // at offset 15; if it lands at offset 6, the method returns 2.
                resultId = sortIndex(2, ingredientCount - 3) / 3;
                writeIndex(2);
                // Dropping the cache store commits the change, so a restart does not rebuild the
                // index.
                recordManager.deleteStore(cacheStoreName);
                worker.requestPause();
            }
        } catch (RecordStoreFullException fex) {
            resultId = -1;
            worker.setPendingValue(-12);
        } catch (Exception e) {
            resultId = -1;
            worker.setPendingValue(-3);
        } finally {
            buffer.reset();
            try {
                recordManager.closeStore(ingredientStoreName);
            } catch (Exception ex) {
            }
        }
        return resultId;
    }

    /**
     * Loads one ingredient into the public ingredient field, with its record id as number. An
     * ingredient still referenced by a cocktail sets pending value -51 instead of pausing the
     * worker; deleteIngredient reports the same code in the same case.
     */
    final void loadIngredientDetails(int recordId) {
        try {
            ingredientStore = recordManager.openStore(ingredientStoreName, true);
            ingredient = new ItemData();
            recordBytes = ingredientStore.getRecord(recordId);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
            DataInputStream dataIn = new DataInputStream(byteIn);
            ingredient.setText(dataIn.readUTF());
            ingredient.setNumber(recordId);
            ingredient.setFlags(dataIn.readByte());
            ingredient.setTypeCode(dataIn.readByte());
            if (dataIn.readInt() > 0) {
                worker.setPendingValue(-51);
            } else {
                worker.requestPause();
            }
        } catch (Exception e) {
            worker.setPendingValue(-3);
        } finally {
            buffer.reset();
            try {
                recordManager.closeStore(ingredientStoreName);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Rewrites an ingredient's name, flags and type code while keeping its reference list byte for
     * byte. index is the entry's array offset in ingredientIndex, not its entry number. The same
     * name and type on a different record is refused with -50. The change is journaled as codes 10
     * and 11 until the cache store is dropped, and the result is the new entry number after
     * resorting, or -1.
     */
    final int updateIngredient(ItemData item, int index) {
        int resultId = -1;
        boolean valid = true;
        recordManager.deleteStore(cacheStoreName);
        try {
            ingredientStore = recordManager.openStore(ingredientStoreName, true);
            cacheStore = recordManager.openStore(cacheStoreName, true);
            String key = AppController.capitalizeWords(item.getText().toLowerCase());
            int matchIndex;
            if ((matchIndex = findIngredient(key, item.getTypeCode())) != -1 && Integer.parseInt(ingredientIndex[matchIndex]) != item.getNumber()) {
                valid = false;
                worker.setPendingValue(-50);
            }
            if (valid == true) {
                buffer.reset();
                recordBytes = ingredientStore.getRecord(item.getNumber());
                ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                DataInputStream dataIn = new DataInputStream(byteIn);
                out.writeUTF(key);
                out.writeByte(item.getFlags());
                out.writeByte(item.getTypeCode());
                dataIn.readUTF();
                dataIn.readByte();
                dataIn.readByte();
                int readInt = dataIn.readInt();
                out.writeInt(readInt);
                // Each reference is a 4-byte int, so 3 references copy 12 bytes.
                byte refs[] = new byte[readInt * 4];
                dataIn.read(refs);
                out.write(refs);
                recordBytes = buffer.toByteArray();
                buffer.reset();
                cacheBuffer.reset();
                cacheOut.writeByte(10);
                tempBytes = cacheBuffer.toByteArray();
                cacheBuffer.reset();
                cacheStore.addRecord(tempBytes, 0, tempBytes.length);
                cacheBuffer.reset();
                cacheOut.writeByte(11);
                tempBytes = cacheBuffer.toByteArray();
                cacheBuffer.reset();
                cacheStore.addRecord(tempBytes, 0, tempBytes.length);
                ingredientStore.setRecord(item.getNumber(), recordBytes, 0, recordBytes.length);
                ingredientIndex[index] = String.valueOf(item.getNumber());
                ingredientIndex[index + 1] = key;
                ingredientIndex[index + 2] = String.valueOf(item.getFlags());
                resultId = sortIndex(2, index) / 3;
                writeIndex(2);
                recordManager.deleteStore(cacheStoreName);
                worker.requestPause();
            }
        } catch (RecordStoreFullException fex) {
            resultId = -1;
            worker.setPendingValue(-12);
        } catch (Exception e) {
            resultId = -1;
            worker.setPendingValue(-3);
        } finally {
            buffer.reset();
            try {
                recordManager.closeStore(ingredientStoreName);
            } catch (Exception ex) {
            }
        }
        return resultId;
    }

    /**
     * Adds a named step unless one with the capitalized name exists, which sets pending value -50.
     * Returns 1 on success and -1 on failure. The step index gains a pair at its end and is not
     * sorted.
     */
    public final byte addStep(String name) {
        int result = 1;
        try {
            String key = AppController.capitalizeWords(name.toLowerCase());
            if (findStep(key) != -1) {
                result = -1;
                worker.setPendingValue(-50);
            } else {
                stepStore = recordManager.openStore(stepStoreName, true);
                buffer.reset();
                out.writeUTF(key);
                if (stepCount <= 0) {
                    stepIndex = new String[2];
                    stepCount = 0;
                } else if (stepCount >= stepIndex.length) {
                    String newIndex[] = new String[stepIndex.length + 2];
                    System.arraycopy(stepIndex, 0, newIndex, 0, stepIndex.length);
                    stepIndex = newIndex;
                }
                recordBytes = buffer.toByteArray();
                stepIndex[stepCount++] = String.valueOf(stepStore.addRecord(recordBytes, 0, recordBytes.length));
                stepIndex[stepCount++] = key;
                worker.requestPause();
            }
        } catch (RecordStoreFullException fex) {
            result = -1;
            worker.setPendingValue(-12);
        } catch (Exception e) {
            result = -1;
            worker.setPendingValue(-3);
        } finally {
            buffer.reset();
            try {
                recordManager.closeStore(stepStoreName);
            } catch (Exception ex) {
            }
        }
        return (byte) result;
    }

    /**
     * Renames the step found by oldName to the capitalized newName, refused with -50 if the new
     * name exists. Only the name column changes, so the step keeps its id and every cocktail that
     * lists it sees the new name. Returns 0 on success, -1 otherwise.
     */
    public final int renameStep(String newName, String oldName) {
        int result = -1;
        try {
            String key = AppController.capitalizeWords(newName.toLowerCase());
            if (findStep(key) != -1) {
                worker.setPendingValue(-50);
            } else {
                stepStore = recordManager.openStore(stepStoreName, true);
                int oldIndex = findStep(oldName);
                int stepId = Integer.parseInt(stepIndex[oldIndex]);
                buffer.reset();
                out.writeUTF(key);
                if (stepCount >= stepIndex.length) {
                    String newIndex[] = new String[stepIndex.length + 2];
                    System.arraycopy(stepIndex, 0, newIndex, 0, stepIndex.length);
                    stepIndex = newIndex;
                }
                recordBytes = buffer.toByteArray();
                stepStore.setRecord(stepId, recordBytes, 0, recordBytes.length);
                stepIndex[oldIndex + 1] = key;
                worker.requestPause();
                result = 0;
            }
        } catch (RecordStoreFullException fex) {
            result = -1;
            worker.setPendingValue(-12);
        } catch (Exception e) {
            result = -1;
            worker.setPendingValue(-3);
        } finally {
            buffer.reset();
            try {
                recordManager.closeStore(stepStoreName);
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Writes one step id per name into the cocktail record, adding a step record for each unknown
     * name. The next id is written before the addRecord that assigns it, and the index grows by 50
     * slots, 25 entries, when it is full.
     */
    public final void writeStepRefs(String names[], DataOutputStream ids, int journalRecordId) throws Exception {
        for (int i = 0; i < names.length; i++) {
            String key = AppController.capitalizeWords(names[i].toLowerCase());
            int matchIndex;
            if ((matchIndex = findStep(key)) != -1) {
                ids.writeInt(Integer.parseInt(stepIndex[matchIndex]));
            } else {
                out.writeUTF(key);
                ids.writeInt(stepStore.getNextRecordID());
                if (stepCount >= stepIndex.length) {
                    String newIndex[] = new String[stepIndex.length + 50];
                    System.arraycopy(stepIndex, 0, newIndex, 0, stepIndex.length);
                    stepIndex = newIndex;
                }
                recordBytes = buffer.toByteArray();
                stepIndex[stepCount++] = String.valueOf(stepStore.addRecord(recordBytes, 0, recordBytes.length));
                stepIndex[stepCount++] = key;
            }
            buffer.reset();
        }
    }

    /**
     * Adds the next cocktail id to the category record named name, ignoring case, or creates one
     * holding that single id, and returns the category id. writeCocktailRecord passes the
     * cocktail's description, so cocktails sharing a description share a category. When
     * journaling, operation 5 with the category id is appended and journal record journalRecordId
     * is rewritten.
     */
    public final int addCategoryEntry(String name, int journalRecordId) throws Exception {
        for (int i = 0; i < categoryCount; i += 2) {
            if (categoryIndex[i + 1].equalsIgnoreCase(name)) {
                int categoryId = Integer.parseInt(categoryIndex[i]);
                recordBytes = categoryStore.getRecord(categoryId);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                DataInputStream dataIn = new DataInputStream(byteIn);
                out.writeUTF(dataIn.readUTF());
                int readInt = dataIn.readInt();
                out.writeInt(readInt + 1);
                byte refs[] = new byte[readInt * 4];
                // readFully copies exactly count × 4 bytes of existing references.
                dataIn.readFully(refs);
                out.write(refs);
                out.writeInt(cocktailStore.getNextRecordID());
                recordBytes = buffer.toByteArray();
                if (journaling) {
                    cacheOut.writeByte(5);
                    cacheOut.writeInt(categoryId);
                    tempBytes = cacheBuffer.toByteArray();
                    cacheStore.setRecord(journalRecordId, tempBytes, 0, tempBytes.length);
                }
                categoryStore.setRecord(categoryId, recordBytes, 0, recordBytes.length);
                buffer.reset();
                return categoryId;
            }
        }
        out.writeUTF(name);
        out.writeInt(1);
        out.writeInt(cocktailStore.getNextRecordID());
        // The index grows by 20 slots, ten pairs, when it is full.
        if (categoryCount >= categoryIndex.length) {
            String newIndex[] = new String[categoryIndex.length + 20];
            System.arraycopy(categoryIndex, 0, newIndex, 0, categoryIndex.length);
            categoryIndex = newIndex;
        }
        recordBytes = buffer.toByteArray();
        // The id is taken before addRecord so the journal can name it before the record exists.
        int nextRecordId = categoryStore.getNextRecordID();
        if (journaling) {
            cacheOut.writeByte(5);
            cacheOut.writeInt(nextRecordId);
            tempBytes = cacheBuffer.toByteArray();
            cacheStore.setRecord(journalRecordId, tempBytes, 0, tempBytes.length);
        }
        categoryIndex[categoryCount++] = String.valueOf(categoryStore.addRecord(recordBytes, 0, recordBytes.length));
        categoryIndex[categoryCount++] = name;
        buffer.reset();
        out.flush();
        return nextRecordId;
    }

    /**
     * Turns the byte arrays in pendingPackData, in the layout exportCocktail writes, into
     * cocktails and stores them as type 12 in pack packRecordId. Names are made unique against the
     * cocktail index and also used as the note, and an image whose bytes decode is scaled to
     * 240×270. The batch is stored only when three times its total byte size is below the cocktail
     * store's free space; otherwise RecordStoreFullException is thrown. pendingPackData is cleared
     * either way.
     */
    public final void importPendingPack(int packRecordId) throws Exception {
        results.removeAllElements();
        int length;
        CocktailData cocktails[] = new CocktailData[length = pendingPackData.length];
        int totalSize = 0;
        for (int i = 0; i < length; i++) {
            totalSize += ((byte[]) pendingPackData[i]).length;
            ByteArrayInputStream byteIn = new ByteArrayInputStream((byte[]) pendingPackData[i]);
            DataInputStream dataIn = new DataInputStream(byteIn);
            CocktailData cocktail = new CocktailData();
            String name;
            // The loop calls nextUniqueName until the name is free, trying "Gin", then "Gin~1",
            // then "Gin~2".
            for (name = dataIn.readUTF(); findCocktailIndex(name) != -1; name = nextUniqueName(name)) {
            }
            cocktail.setName(name);
            dataIn.readUTF();
            cocktail.setNote(name);
            cocktail.setKind((byte) 0);
            cocktail.setDescription(dataIn.readUTF());
            cocktail.setSubtitle(dataIn.readUTF());
            byte ingredientTotal = dataIn.readByte();
            cocktail.allocateItems(ingredientTotal);
            for (int j = 0; j < ingredientTotal; j++) {
                ItemData item = new ItemData();
                item.setLabel(dataIn.readUTF());
                item.setText(dataIn.readUTF());
                item.setFlags(dataIn.readByte());
                item.setTypeCode(dataIn.readByte());
                cocktail.items[j] = item;
            }
            byte nameTotal = dataIn.readByte();
            cocktail.allocateNames(nameTotal);
            for (int j = 0; j < nameTotal; j++) {
                cocktail.names[j] = dataIn.readUTF();
            }
            // A missing or undecodable image leaves the cocktail without one.
            try {
                byte imageData[] = new byte[dataIn.readInt()];
                dataIn.read(imageData);
                Image image = scaleImage(Image.createImage(imageData, 0, imageData.length));
                com.siemens.ct.util.midp.logging.Log.fine("scaled image ");
                // Creating an image from a region crops the scaled picture to 240×270 with no
                // transform.
                cocktail.setImage(Image.createImage(image, 0, 0, 240, 270, 0));
                com.siemens.ct.util.midp.logging.Log.fine("after setimage");
            } catch (Exception e) {
            }
            cocktails[i] = cocktail;
        }
        cocktailStore = recordManager.openStore(cocktailStoreName, true);
        if (totalSize * 3 < cocktailStore.getSizeAvailable()) {
            // Existing cocktails mean the indexes may not be in memory yet, so storeCocktails is
            // told to load them.
            if (cocktailStore.getNumRecords() > 1) {
                recoveryNeeded = true;
            }
            storeCocktails((byte) 12, packRecordId, cocktails);
            pendingPackData = null;
            return;
        }
        pendingPackData = null;
        throw new RecordStoreFullException();
    }

    /**
     * Stores cocktails into pack recordId with the given type when more than 2000 bytes are free,
     * otherwise throws RecordStoreFullException. An empty cocktail store first gets record 1 as
     * its index slot, and a store holding only that record resets the in-memory index. Returns the
     * next cocktail id read before storing; when record 1 already exists, that is the id of the
     * first stored cocktail. The backup store is dropped afterwards.
     */
    public final int importCocktails(int recordId, CocktailData cocktails[], byte type) throws Exception {
        cocktailStore = recordManager.openStore(cocktailStoreName, true);
        if (cocktailStore.getSizeAvailable() > 2000) {
            int nextRecordId = cocktailStore.getNextRecordID();
            recoveryNeeded = true;
            if (cocktailStore.getNumRecords() == 0) {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteOut);
                dataOut.writeInt(1);
                tempBytes = byteOut.toByteArray();
                cocktailStore.addRecord(tempBytes, 0, tempBytes.length);
                cocktailIndex = new String[3];
                cocktailCount = 0;
            } else if (cocktailStore.getNumRecords() == 1) {
                cocktailIndex = new String[3];
                cocktailCount = 0;
            }
            storeCocktails(type, recordId, cocktails);
            try {
                recordManager.deleteStore(backupStoreName);
                recordManager.closeStore(cocktailStoreName);
                backupStore = null;
            } catch (Exception e) {
            }
            return nextRecordId;
        }
        throw new RecordStoreFullException("CREATION SKIPPED");
    }

    /**
     * Bumps a numeric suffix after the last '~': "Gin" gives "Gin~1" and "Gin~4" gives "Gin~5".
     * "Gin~x" and "Gin~" both give "Gin~1", because the failed parse leaves the suffix at 0 before
     * the increment. Null or empty names throw.
     */
    public final String nextUniqueName(String name) throws Exception {
        if (name != null && name.length() != 0) {
            short suffix = 0;
            int lastIndexOf;
            String result;
            if ((lastIndexOf = name.lastIndexOf('~')) == -1) {
                result = new StringBuffer().append(name).append('~').append(1).toString();
            } else {
                try {
                    if (name.length() > lastIndexOf) {
                        suffix = (short) (Short.parseShort(name.substring(lastIndexOf + 1)) + 1);
                    } else {
                        suffix = 1;
                    }
                } catch (NumberFormatException e) {
                    suffix++;
                }
                result = new StringBuffer().append(name.substring(0, lastIndexOf)).append('~').append(suffix).toString();
            }
            return result;
        }
        throw new Exception("Cocktail Name is null");
    }

    /**
     * Returns the array offset of the first entry whose name equals name ignoring case, a multiple
     * of 3, or -1.
     */
    public final int findCocktailIndex(String name) {
        for (int i = 0; i < cocktailCount; i += 3) {
            if (cocktailIndex[i + 1].equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    /**
     * Matches by name in the index, then reads the record to compare the type code byte, so one
     * name may exist once per type. ingredientStore must be open. Returns the array offset or -1.
     */
    public final int findIngredient(String name, byte type) throws Exception {
        for (int i = 0; i < ingredientCount; i += 3) {
            if (!ingredientIndex[i + 1].equalsIgnoreCase(name))
                continue;
            recordBytes = ingredientStore.getRecord(Integer.parseInt(ingredientIndex[i]));
            ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
            DataInputStream dataIn = new DataInputStream(byteIn);
            dataIn.readUTF();
            dataIn.readByte();
            if (dataIn.readByte() == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the array offset of the matching pair, a multiple of 2, or -1.
     */
    public final int findStep(String name) {
        for (int i = 0; i < stepCount; i += 2) {
            if (stepIndex[i + 1].equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    /**
     * Replaces a cocktail with its edited version. The edited data is written to the backup store
     * first, so recoverPendingWork can finish the job after an interruption. The old record is
     * then deleted, keeping the picture file when the cocktail has an image, and the cocktail is
     * stored again. On success it becomes current, with blank labels restored and quantities
     * converted to metric when the engine is metric.
     */
    public final void saveCocktail(CocktailData cocktail) throws Exception {
        backupStore = recordManager.openStore(backupStoreName, true);
        writeBackup(cocktail);
        if (cocktail.getImage() != null) {
            deleteCocktail(cocktail.getIndex(), false);
        } else {
            deleteCocktail(cocktail.getIndex(), true);
        }
        CocktailData cocktails[] = {cocktail};
        int newIndex;
        // getCount() holds the pack id and level holds the pack type, both set when
        // loadCocktailDetails and loadPackInfo read the cocktail.
        if ((newIndex = importCocktails(cocktail.getCount(), cocktails, cocktail.level)) != -1) {
            cocktail.setIndex(newIndex);
            current = null;
            current = cocktail;
            ItemData items[];
            int length = (items = current.items).length;
            for (int i = 0; i < length; i++) {
                if (items[i].getLabel() == "0") {
                    items[i].setLabel("");
                }
            }
            if (app.getEngine().isMetric()) {
                ShoppingListStore.convertToMetric(current.items);
            }
            current.enabled = true;
        }
    }

    /**
     * Serializes a cocktail into the backup store in the layout readPackFileRecord parses. Any
     * failure sets a pending value (-12 for a full store, -3 otherwise), drops the backup store
     * and rethrows.
     */
    public final void writeBackup(CocktailData cocktail) throws Exception {
        try {
            out.writeInt(cocktail.getIndex());
            out.writeUTF(cocktail.getName());
            out.writeUTF(cocktail.getNote());
            out.writeByte(cocktail.getKind());
            out.writeUTF(cocktail.getDescription());
            out.writeUTF(cocktail.getSubtitle());
            out.writeInt(cocktail.getCount());
            out.writeByte(cocktail.level);
            int length = cocktail.items.length;
            out.writeByte(length);
            ItemData items[] = cocktail.items;
            for (int i = 0; i < length; i++) {
                ItemData item = items[i];
                out.writeUTF(item.getText());
                out.writeUTF(item.getLabel());
                out.writeByte(item.getTypeCode());
                out.writeByte(item.getFlags());
            }
            int nameTotal = cocktail.names.length;
            out.writeByte(nameTotal);
            String names[] = cocktail.names;
            for (int i = 0; i < nameTotal; i++) {
                out.writeUTF(names[i]);
            }
            recordBytes = buffer.toByteArray();
            backupStore.addRecord(recordBytes, 0, recordBytes.length);
        } catch (RecordStoreFullException fex) {
            worker.setPendingValue(-12);
            recordManager.deleteStore(backupStoreName);
            throw fex;
        } catch (Exception e) {
            worker.setPendingValue(-3);
            recordManager.deleteStore(backupStoreName);
            throw e;
        }
    }

    /**
     * Parses the writeBackup layout: id, name, note, kind, description, subtitle, count, level,
     * items as (text, label, type code, flags), then names.
     */
    public final CocktailData readPackFileRecord(byte recordBytes[]) throws Exception {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
        DataInputStream dataIn = new DataInputStream(byteIn);
        CocktailData cocktail = new CocktailData();
        cocktail.setIndex(dataIn.readInt());
        cocktail.setName(dataIn.readUTF());
        cocktail.setNote(dataIn.readUTF());
        cocktail.setKind(dataIn.readByte());
        cocktail.setDescription(dataIn.readUTF());
        cocktail.setSubtitle(dataIn.readUTF());
        cocktail.setCount(dataIn.readInt());
        cocktail.level = dataIn.readByte();
        byte ingredientTotal = dataIn.readByte();
        cocktail.allocateItems(ingredientTotal);
        for (int i = 0; i < ingredientTotal; i++) {
            ItemData item = new ItemData();
            item.setText(dataIn.readUTF());
            item.setLabel(dataIn.readUTF());
            item.setTypeCode(dataIn.readByte());
            item.setFlags(dataIn.readByte());
            cocktail.items[i] = item;
        }
        byte nameTotal = dataIn.readByte();
        cocktail.allocateNames(nameTotal);
        for (int i = 0; i < nameTotal; i++) {
            cocktail.names[i] = dataIn.readUTF();
        }
        return cocktail;
    }

    /**
     * Collects cocktails whose kind column equals rating, in index order, as name~#~kind~#~id
     * strings such as "Mojito~#~3~#~12"; updateCocktailRating writes the same column.
     */
    public final void loadCocktailsByRating(int rating) {
        try {
            results.removeAllElements();
            loadCocktailIndex();
            for (int i = 0; i < cocktailCount; i += 3) {
                if (Byte.parseByte(cocktailIndex[i + 2]) == rating) {
                    results.addElement(joinKey(cocktailIndex[i + 1], joinKey(cocktailIndex[i + 2], cocktailIndex[i])));
                }
            }

            AppController.loader.requestPause();
        } catch (RecordStoreException ex) {
            worker.setPendingValue(-10);
        } catch (IOException ex) {
            worker.setPendingValue(-4);
        } catch (Exception ex) {
            worker.setPendingValue(-3);
        }
    }

    /**
     * Lists the cocktails of one category record in cocktail index order, in the same joinKey form
     * as loadCocktailsByRating. The scan stops once it has found as many matches as the category
     * lists ids.
     */
    public final void loadCategoryCocktails(int categoryRecordId) {
        try {
            categoryStore = recordManager.openStore(categoryStoreName, false);
            results.removeAllElements();
            loadCocktailIndex();
            recordBytes = categoryStore.getRecord(categoryRecordId);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
            DataInputStream dataIn = new DataInputStream(byteIn);
            dataIn.readUTF();
            int readInt;
            int ids[] = new int[readInt = dataIn.readInt()];
            for (int i = 0; i < readInt; i++) {
                ids[i] = dataIn.readInt();
            }

            int matched = 0;
            for (int i = 0; i < cocktailCount; i += 3) {
                int cocktailId = Integer.parseInt(cocktailIndex[i]);
                for (int j = 0; j < readInt; j++) {
                    if (cocktailId == ids[j]) {
                        results.addElement(joinKey(cocktailIndex[i + 1], joinKey(cocktailIndex[i + 2], cocktailIndex[i])));
                        // Setting i to cocktailCount ends the outer loop after the break.
                        if (readInt == ++matched) {
                            i = cocktailCount;
                        }
                        break;
                    }
                }

            }

            AppController.loader.requestPause();
        } catch (RecordStoreException ex) {
            worker.setPendingValue(-3);
        } catch (IOException ex) {
            worker.setPendingValue(-4);
        } catch (Exception ex) {
            worker.setPendingValue(-3);
        } finally {
            try {
                recordManager.closeStore(categoryStoreName);
                categoryStore = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Lists pack records of the given type as title~#~packId~#~cocktailCount. Record ids are
     * probed from 1 upward, an id that throws is skipped, and the scan ends once numRecords
     * records have been read. A true worker.isRunning() abandons the list and clears the results.
     */
    public final void loadCocktailsOfType(byte type) {
        try {
            results.removeAllElements();
            packStore = recordManager.openStore(packStoreName, false);
            int numRecords = packStore.getNumRecords();
            int recordId = 1;
            int counted = 0;
            if (numRecords > 0) {
                while (true) {
                    try {
                        do {
                            recordBytes = packStore.getRecord(recordId);
                            counted++;
                            ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                            DataInputStream dataIn = new DataInputStream(byteIn);
                            // The type byte comes first; on a match the code reads past the pack
                            // name to the title and then the cocktail count.
                            if (dataIn.readByte() == type) {
                                dataIn.readUTF();
                                results.addElement(joinKey(dataIn.readUTF(), joinKey(String.valueOf(recordId++), String.valueOf(dataIn.readInt()))));
                            } else {
                                recordId++;
                            }
                            if (worker.isRunning()) {
                                worker.requestStop();
                                results.removeAllElements();
                                recordManager.closeStore(packStoreName);
                                buffer.reset();
                                return;
                            }
                        } while (counted != numRecords);
                        break;
                    } catch (Exception e) {
                        recordId++;
                    }
                }
            }
            AppController.loader.requestPause();
        } catch (RecordStoreException ex) {
            worker.setPendingValue(-3);
        } catch (Exception ex) {
            worker.setPendingValue(-4);
        } finally {
            try {
                recordManager.closeStore(packStoreName);
                packStore = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Rebuilds typeIndex as (pack id, title, type) triples from every pack record and sorts it by
     * title. Returns 0, -3 on a record store error, or -4 on any other error.
     */
    public final byte loadTypeIndex() {
        int result = 0;
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;
        try {
            packStore = recordManager.openStore(packStoreName, false);
            RecordEnumeration enumeration = packStore.enumerateRecords(null, null, false);
            typeIndex = new String[packStore.getNumRecords() * 3];
            typeCount = 0;
            while (enumeration.hasNextElement()) {
                int nextRecordId = enumeration.nextRecordId();
                recordBytes = packStore.getRecord(nextRecordId);
                byteIn = new ByteArrayInputStream(recordBytes);
                dataIn = new DataInputStream(byteIn);
                String packType = String.valueOf(dataIn.readByte());
                dataIn.readUTF();
                typeIndex[typeCount++] = String.valueOf(nextRecordId);
                typeIndex[typeCount++] = dataIn.readUTF();
                typeIndex[typeCount++] = packType;
            }
            sortIndex(4, 0);
        } catch (RecordStoreException e) {
            result = -3;
        } catch (Exception e) {
            result = -4;
        } finally {
            try {
                recordManager.closeStore(packStoreName);
                packStore = null;
                dataIn.close();
                byteIn.close();
            } catch (Exception ex) {
            }
        }
        return (byte) result;
    }

    /**
     * Lists a pack's cocktails in index order; a pack with no cocktails yields no results, because
     * readPackCocktailIds returns null.
     */
    public final void loadPackCocktails(int packRecordId) {
        try {
            results.removeAllElements();
            loadCocktailIndex();
            packStore = recordManager.openStore(packStoreName, false);
            int ids[];
            if ((ids = readPackCocktailIds(packRecordId)) != null) {
                int length = ids.length;
                int matched = 0;
                for (int i = 0; i < cocktailCount; i += 3) {
                    int cocktailId = Integer.parseInt(cocktailIndex[i]);
                    for (int j = 0; j < length; j++) {
                        if (cocktailId == ids[j]) {
                            results.addElement(joinKey(cocktailIndex[i + 1], joinKey(cocktailIndex[i + 2], cocktailIndex[i])));
                            if (++matched == length) {
                                i = cocktailCount;
                            }
                            break;
                        }
                    }
                }
            }
            worker.requestPause();
        } catch (Exception e) {
            worker.setPendingValue(-3);
        } finally {
            try {
                recordManager.closeStore(packStoreName);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Rewrites a pack record without cocktailId and with its count lowered by one; nothing is
     * written if the id is absent. When the pack held only that cocktail and deleteIfEmpty is set,
     * the pack record is deleted instead and true is returned.
     */
    public final boolean removeCocktailFromPack(int recordId, int cocktailId, boolean deleteIfEmpty) throws Exception {
        boolean removed = false;
        int found = 0;
        tempBytes = packStore.getRecord(recordId);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(tempBytes);
        DataInputStream dataIn = new DataInputStream(byteIn);
        buffer.reset();
        out.writeByte(dataIn.readByte());
        out.writeUTF(dataIn.readUTF());
        out.writeUTF(dataIn.readUTF());
        int readInt = dataIn.readInt();
        out.writeInt(readInt - 1);
        for (int i = 0; i < readInt; i++) {
            int readInt1 = dataIn.readInt();
            if (cocktailId != readInt1) {
                out.writeInt(readInt1);
            } else {
                found = 1;
            }
        }

        if (found != 0) {
            if (readInt == 1 && deleteIfEmpty) {
                packStore.deleteRecord(recordId);
                removed = true;
            } else {
                tempBytes = buffer.toByteArray();
                packStore.setRecord(recordId, tempBytes, 0, tempBytes.length);
            }
        }
        buffer.reset();
        return removed;
    }

    /**
     * Works like removeCocktailFromPack for a category record (name, count, ids), but never
     * deletes the record.
     */
    public final void removeCocktailFromCategory(int recordId, int cocktailId) throws Exception {
        recordBytes = categoryStore.getRecord(recordId);
        int found = 0;
        ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
        DataInputStream dataIn = new DataInputStream(byteIn);
        buffer.reset();
        out.writeUTF(dataIn.readUTF());
        int readInt = dataIn.readInt();
        out.writeInt(readInt - 1);
        for (int i = 0; i < readInt; i++) {
            int readInt1 = dataIn.readInt();
            if (cocktailId != readInt1) {
                out.writeInt(readInt1);
            } else {
                found = 1;
            }
        }

        if (found != 0) {
            recordBytes = buffer.toByteArray();
            categoryStore.setRecord(recordId, recordBytes, 0, recordBytes.length);
        }
        buffer.reset();
    }

    /**
     * Removes cocktailId from an ingredient record's references. An unreadable reference also
     * counts as a change, so the trimmed list gets written.
     */
    public final void removeCocktailFromIngredient(int recordId, int cocktailId) throws Exception {
        buffer.reset();
        tempBytes = ingredientStore.getRecord(recordId);
        int found = 0;
        ByteArrayInputStream byteIn = new ByteArrayInputStream(tempBytes);
        DataInputStream dataIn = new DataInputStream(byteIn);
        String name = dataIn.readUTF();
        out.writeUTF(name);
        out.writeByte(dataIn.readByte());
        out.writeByte(dataIn.readByte());
        int readInt = dataIn.readInt();
        int kept = 0;
        int ids[] = new int[readInt];
        for (int i = 0; i < readInt; i++) {
            try {
                int readInt1 = dataIn.readInt();
                if (cocktailId != readInt1) {
                    ids[kept++] = readInt1;
                } else {
                    found = 1;
                }
            } catch (Exception e) {
                found = 1;
            }
        }

        if (found != 0) {
            out.writeInt(kept);
            for (int i = 0; i < kept; i++) {
                out.writeInt(ids[i]);
            }

            tempBytes = buffer.toByteArray();
            ingredientStore.setRecord(recordId, tempBytes, 0, tempBytes.length);
        }
        buffer.reset();
    }

    /**
     * Deletes a pack and its cocktails, journaled as operation 9, so a restart replays the whole
     * deletion. Between cocktails a true worker.isRunning() stops the run: the pack record is then
     * rewritten with the cocktails not yet deleted, and the worker is stopped. Afterwards cache
     * record 1 is deleted, and the cocktail index is compacted, or reset to empty when no
     * cocktails remain.
     */
    public final void deletePack(int packRecordId) throws Exception {
        partialReplay = true;
        pendingOps = -1;
        processedCount = 0;
        recordManager.deleteStore(cacheStoreName);
        cacheStore = recordManager.openStore(cacheStoreName, true);
        ingredientStore = recordManager.openStore(ingredientStoreName, false);
        stepStore = recordManager.openStore(stepStoreName, false);
        cocktailStore = recordManager.openStore(cocktailStoreName, false);
        packStore = recordManager.openStore(packStoreName, false);
        categoryStore = recordManager.openStore(categoryStoreName, false);
        cacheOut.writeByte(9);
        cacheOut.writeInt(packRecordId);
        tempBytes = cacheBuffer.toByteArray();
        cacheBuffer.reset();
        cacheStore.addRecord(tempBytes, 0, tempBytes.length);
        recordBytes = packStore.getRecord(packRecordId);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
        DataInputStream dataIn = new DataInputStream(byteIn);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        dataOut.writeByte(dataIn.readByte());
        dataOut.writeUTF(dataIn.readUTF());
        dataOut.writeUTF(dataIn.readUTF());
        int cocktailTotal = dataIn.readInt();
        pendingOps = (byte) cocktailTotal;
        if (cocktailTotal != 0) {
            for (int i = 0; i < cocktailTotal; i++) {
                // partialReplay is cleared before the last cocktail, so only earlier cocktails can
                // be the stopping point.
                if (i == cocktailTotal - 1) {
                    partialReplay = false;
                }
                try {
                    deleteCocktailRecord(dataIn.readInt(), true);
                } catch (Exception e) {
                }
                // processedCount = i + 1 also equals the number of ids read so far, so the rest of
                // dataIn holds the remaining ids.
                if (partialReplay && worker.isRunning()) {
                    processedCount = i + 1;
                    buffer.reset();
                    break;
                }
            }
            if (processedCount > 0) {
                // Stopped early: keep the pack with the cocktails that were not deleted yet
                int remaining = cocktailTotal - processedCount;
                // Example: a pack of 10 stopped after 4 is rewritten with the 6 ids read straight
                // on from dataIn.
                dataOut.writeInt(remaining);
                for (int i = 0; i < remaining; i++) {
                    dataOut.writeInt(dataIn.readInt());
                }
                recordBytes = byteOut.toByteArray();
                byteOut.reset();
                packStore.setRecord(packRecordId, recordBytes, 0, recordBytes.length);
                worker.requestStop();
            } else {
                packStore.deleteRecord(packRecordId);
            }
            cacheStore.deleteRecord(1);
            // deleteCocktailRecord blanked the deleted entries to "" while more than one record
            // remained. This copies the rest into an array sized for the remaining records, and
            // once all cocktailTotal blanks are passed it copies the tail in one step. Record 1 is
            // the index, so 9 records give 8 entries and cocktailCount 24.
            if (cocktailStore.getNumRecords() > 1) {
                int kept = 0;
                int removed = 0;
                String newIndex[] = new String[(cocktailStore.getNumRecords() - 1) * 3];
                int i = 0;
                while (i < cocktailCount) {
                    if (!cocktailIndex[i].equals("")) {
                        newIndex[kept++] = cocktailIndex[i];
                        newIndex[kept++] = cocktailIndex[i + 1];
                        newIndex[kept++] = cocktailIndex[i + 2];
                    } else {
                        removed++;
                    }
                    if (removed != cocktailTotal) {
                        i += 3;
                        continue;
                    }
                    if (i != cocktailCount - 3) {
                        System.arraycopy(cocktailIndex, i + 3, newIndex, kept, cocktailCount - (i + 3));
                    }
                    break;
                }
                cocktailCount = (cocktailStore.getNumRecords() - 1) * 3;
                cocktailIndex = newIndex;
                writeIndex(1);
            } else {
                // No cocktails remain, so record 1 becomes an index of count 0, added if the store
                // is completely empty.
                cocktailIndex = null;
                cocktailCount = 0;
                buffer.reset();
                out.writeInt(0);
                recordBytes = buffer.toByteArray();
                if (cocktailStore.getNumRecords() == 0) {
                    cocktailStore.addRecord(recordBytes, 0, recordBytes.length);
                } else {
                    cocktailStore.setRecord(1, recordBytes, 0, recordBytes.length);
                }
            }
        } else {
            packStore.deleteRecord(packRecordId);
            cacheStore.deleteRecord(1);
        }
        try {
            recordManager.deleteStore(cacheStoreName);
        } catch (Exception e) {
        }
        buffer.reset();
    }

    /**
     * Deletes one cocktail, its ingredient, category and pack links, and optionally its picture,
     * journaled as operation 8, so a restart replays it. The cocktail index is then compacted and
     * rewritten, or reset to empty. Returns the deleted entry's former position, counted as the
     * entries kept before the first blank.
     */
    public final int deleteCocktail(int recordId, boolean deleteImage) throws Exception {
        int kept = 0;
        recordManager.deleteStore(cacheStoreName);
        cacheStore = recordManager.openStore(cacheStoreName, true);
        ingredientStore = recordManager.openStore(ingredientStoreName, false);
        stepStore = recordManager.openStore(stepStoreName, false);
        categoryStore = recordManager.openStore(categoryStoreName, false);
        packStore = recordManager.openStore(packStoreName, false);
        cocktailStore = recordManager.openStore(cocktailStoreName, false);
        cacheOut.writeByte(8);
        cacheOut.writeInt(recordId);
        tempBytes = cacheBuffer.toByteArray();
        cacheBuffer.reset();
        cacheStore.addRecord(tempBytes, 0, tempBytes.length);
        // deleteCocktailRecord returns the pack id, which is used to remove the cocktail from its
        // pack while keeping the pack even if it becomes empty.
        removeCocktailFromPack(deleteCocktailRecord(recordId, deleteImage), recordId, false);
        // Commit point, as in storeCocktails: a restart after this only rebuilds the indexes.
        cacheStore.deleteRecord(1);
        if (cocktailStore.getNumRecords() > 1) {
            loadCocktailIndex();
            String newIndex[] = new String[(cocktailStore.getNumRecords() - 1) * 3];
            int i = 0;
            // Copies entries up to the blank left by deleteCocktailRecord, then the rest in one
            // step. Example: deleting the third of five entries copies two first, so kept is 6 and
            // the method returns 2.
            while (i < cocktailCount) {
                if (!cocktailIndex[i].equals("")) {
                    newIndex[kept++] = cocktailIndex[i];
                    newIndex[kept++] = cocktailIndex[i + 1];
                    newIndex[kept++] = cocktailIndex[i + 2];
                    i += 3;
                    continue;
                }
                if (i != cocktailCount - 3) {
                    System.arraycopy(cocktailIndex, i + 3, newIndex, kept, cocktailCount - (i + 3));
                }
                break;
            }
            cocktailCount = (cocktailStore.getNumRecords() - 1) * 3;
            cocktailIndex = newIndex;
            writeIndex(1);
        } else {
            cocktailIndex = null;
            cocktailCount = 0;
            out.writeInt(0);
            recordBytes = buffer.toByteArray();
            buffer.reset();
            if (cocktailStore.getNumRecords() == 0) {
                cocktailStore.addRecord(recordBytes, 0, recordBytes.length);
            } else {
                cocktailStore.setRecord(1, recordBytes, 0, recordBytes.length);
            }
        }
        try {
            recordManager.deleteStore(cacheStoreName);
        } catch (Exception e) {
        }
        buffer.reset();
        return kept / 3;
    }

    /**
     * Deletes one cocktail record after journaling operation 1 with its id, and later operation 7
     * with its pack id and id, each as its own cache record written before the change it names.
     * The id is removed from every linked ingredient and from its category, with failures there
     * caught. Its index entry is blanked to "" for the caller to compact. Returns the pack id; the
     * cache, ingredient, category, pack and cocktail stores must be open.
     */
    public final int deleteCocktailRecord(int recordId, boolean deleteImage) throws Exception {
        recordBytes = cocktailStore.getRecord(recordId);
        cacheOut.writeByte(1);
        cacheOut.writeInt(recordId);
        tempBytes = cacheBuffer.toByteArray();
        cacheBuffer.reset();
        cacheStore.addRecord(tempBytes, 0, tempBytes.length);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
        DataInputStream dataIn = new DataInputStream(byteIn);
        dataIn.readUTF();
        String note = dataIn.readUTF();
        String path;
        // A "1_" note names a picture saved under the capitalized cocktail name in the user
        // pictures folder; any other note is used as the picture name directly.
        if (note.startsWith("1_")) {
            path = imagePath(AppController.capitalizeWords(note.substring(2).toLowerCase()));
        } else {
            path = imagePath(note);
        }
        if (deleteImage) {
            try {
                FileConnection connection;
                if ((connection = (FileConnection) Connector.open(path)).exists()) {
                    connection.delete();
                }
                connection.close();
            } catch (Exception e) {
            }
        }
        dataIn.readByte();
        dataIn.readUTF();
        dataIn.readUTF();
        int packRecordId = dataIn.readInt();
        cacheOut.writeByte(7);
        cacheOut.writeInt(packRecordId);
        cacheOut.writeInt(recordId);
        tempBytes = cacheBuffer.toByteArray();
        cacheBuffer.reset();
        cacheStore.addRecord(tempBytes, 0, tempBytes.length);
        dataIn.readByte();
        byte ingredientTotal = dataIn.readByte();
        for (int i = 0; i < ingredientTotal; i++) {
            dataIn.readUTF();
            int ingredientId = dataIn.readInt();
            try {
                removeCocktailFromIngredient(ingredientId, recordId);
            } catch (Exception e) {
                buffer.reset();
            }
        }
        byte nameTotal = dataIn.readByte();
        for (int i = 0; i < nameTotal; i++) {
            dataIn.readInt();
        }
        int categoryId = dataIn.readInt();
        try {
            removeCocktailFromCategory(categoryId, recordId);
        } catch (Exception e) {
            buffer.reset();
        }
        cocktailStore.deleteRecord(recordId);
        // Blanking happens only while other cocktails remain; with only the index record left, the
        // callers reset the whole index.
        if (cocktailStore.getNumRecords() > 1) {
            for (int i = 0; i < cocktailCount; i += 3) {
                if (String.valueOf(recordId).equals(cocktailIndex[i])) {
                    cocktailIndex[i] = "";
                    cocktailIndex[i + 1] = "";
                    cocktailIndex[i + 2] = "";
                    return packRecordId;
                }
            }
            return packRecordId;
        }
        return packRecordId;
    }

    /**
     * Adds a user category as a type 7 pack record whose name and title are both name and whose
     * cocktail list is empty. A title already used by a type 6 or 7 entry is refused with pending
     * value -33 and result -99. Otherwise returns the new entry's array offset in typeIndex after
     * sorting.
     */
    public final int addCategory(String name) throws Exception {
        recordBytes = null;
        int matchIndex;
        if ((matchIndex = findCategoryEntry(name, (byte) 7)) == -1) {
            matchIndex = findCategoryEntry(name, (byte) 6);
        }
        int result;
        if (matchIndex != -1) {
            result = -99;
            worker.setPendingValue(-33);
        } else {
            packStore = recordManager.openStore(packStoreName, true);
            buffer.reset();
            out.writeByte(7);
            out.writeUTF(name);
            out.writeUTF(name);
            out.writeInt(0);
            recordBytes = buffer.toByteArray();
            buffer.reset();
            if (typeCount <= 0) {
                typeIndex = new String[3];
                typeCount = 0;
            } else if (typeCount >= typeIndex.length) {
                String newIndex[] = new String[typeIndex.length + 3];
                System.arraycopy(typeIndex, 0, newIndex, 0, typeIndex.length);
                typeIndex = newIndex;
            }
            typeIndex[typeCount++] = String.valueOf(packStore.addRecord(recordBytes, 0, recordBytes.length));
            typeIndex[typeCount++] = name;
            typeIndex[typeCount++] = String.valueOf(7);
            result = sortIndex(4, typeCount - 3);
            AppController.loader.requestPause();
        }
        return result;
    }

    /**
     * Returns the typeIndex offset of the first entry with this title, ignoring case, and this
     * type, or -1.
     */
    final int findCategoryEntry(String key, byte flag) {
        for (int i = 0; i < typeCount; i += 3) {
            if (typeIndex[i + 1].equalsIgnoreCase(key) && flag == Byte.parseByte(typeIndex[i + 2])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Changes the title of pack record recordId, keeping its type, name and cocktail list; the
     * change is refused with -33 if a type 6 or 7 entry already has the title. index is the
     * entry's array offset in typeIndex, and the result is its offset after resorting, or -1.
     */
    public final int renameCategory(int recordId, String name, int index) throws Exception {
        int result = -1;
        int existing;
        if ((existing = findCategoryEntry(name, (byte) 7)) == -1) {
            existing = findCategoryEntry(name, (byte) 6);
        }
        if (existing != -1) {
            worker.setPendingValue(-33);
        } else {
            packStore = recordManager.openStore(packStoreName, false);
            recordBytes = packStore.getRecord(recordId);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
            DataInputStream dataIn = new DataInputStream(byteIn);
            out.writeByte(dataIn.readByte());
            out.writeUTF(dataIn.readUTF());
            dataIn.readUTF();
            out.writeUTF(name);
            int readInt = dataIn.readInt();
            out.writeInt(readInt);
            byte refs[] = new byte[readInt * 4];
            dataIn.readFully(refs);
            out.write(refs);
            recordBytes = buffer.toByteArray();
            buffer.reset();
            packStore.setRecord(recordId, recordBytes, 0, recordBytes.length);
            typeIndex[index + 1] = name;
            result = sortIndex(4, index);
        }
        return result;
    }

    /**
     * Makes a new current cocktail from record recordId, keeping the raw bytes in current.data for
     * loadCocktailDetails, and loads its picture. A "1_" note loads the user picture, scaled and
     * cropped to 240×270. Other notes load an unscaled JPEG from the media folder, with
     * apostrophes in the note replaced by spaces. When the picture is missing or unreadable, the
     * worker gets pending value -30 and the note stays unset; only success pauses the worker.
     */
    public final void loadCocktail(int recordId) {
        FileConnection connection = null;
        try {
            recordBytes = null;
            current = new CocktailData();
            cocktailStore = recordManager.openStore(cocktailStoreName, true);
            current.data = cocktailStore.getRecord(recordId);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(current.data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            current.setIndex(recordId);
            current.setName(dataIn.readUTF());
            String note;
            String imageName;
            // Notes starting with "1_" refer to a picture saved by the user
            if ((note = dataIn.readUTF()).startsWith("1_")) {
                try {
                    imageName = AppController.capitalizeWords(note.substring(2).toLowerCase());
                    if (!(connection = (FileConnection) Connector.open(imagePath(imageName))).exists()) {
                        if (connection != null) {
                            connection.close();
                        }
                        throw new Exception("Exception");
                    }
                    InputStream in = connection.openInputStream();
                    Image image = scaleImage(Image.createImage(in));
                    in.close();
                    current.setImage(Image.createImage(image, 0, 0, 240, 270, 0));
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    if (connection != null) {
                        connection.close();
                    }
                    throw new Exception("Exception");
                }
            } else {
                try {
                    imageName = note.replace('\'', ' ');
                    if (!(connection = (FileConnection) Connector.open(new StringBuffer()
                            .append("file:///fs/media/CocktailManager/").append(imageName).append(".jpg").toString())).exists()) {
                        if (connection != null) {
                            connection.close();
                        }
                        throw new Exception("Exception");
                    }
                    InputStream in = connection.openInputStream();
                    Image image = Image.createImage(in);
                    in.close();
                    current.setImage(image);
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    if (connection != null) {
                        connection.close();
                    }
                    throw new Exception("Exception");
                }
            }
            current.setNote(note);
            AppController.loader.requestPause();
        } catch (RecordStoreException e) {
            worker.setPendingValue(-10);
        } catch (IOException e) {
            worker.setPendingValue(-4);
        } catch (Exception e) {
            worker.setPendingValue(-30);
        } finally {
            try {
                recordManager.closeStore(cocktailStoreName);
                cocktailStore = null;
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resamples an image vertically to 270 rows by drawing it once per output row through a
     * one-pixel-high clip, picking the nearest source row. Columns are not scaled, so only the
     * left 240 pixels remain. Example: a 540-row source gives a step of 2.0 and a start of 1.0, so
     * output rows 0, 1 and 2 show source rows 1, 3 and 5. Anchor 20 is TOP|LEFT.
     */
    public final Image scaleImage(Image image) {
        Image scaled;
        Graphics graphics = (scaled = Image.createImage(240, 270)).getGraphics();
        // 16.16 fixed-point step through the source rows
        int step;
        int sourceRow = (step = (image.getHeight() << 16) / 270) / 2;
        for (int y = 0; y < 270; y++) {
            graphics.setClip(0, y, 240, 1);
            graphics.drawImage(image, 0, y - (sourceRow >> 16), 20);
            sourceRow += step;
        }
        return scaled;
    }

    /**
     * Finishes what loadCocktail began by parsing the rest of current.data. It reads the kind
     * (also copied to status), description, subtitle, pack id into count and type byte into flag,
     * then gets the pack's type into level and its title via loadPackInfo. Ingredients are
     * resolved through their records, with the "0" label turned back into a blank one.
     * current.data is released afterwards, and the three stores are closed.
     */
    public final void loadCocktailDetails() {
        try {
            ingredientStore = recordManager.openStore(ingredientStoreName, false);
            stepStore = recordManager.openStore(stepStoreName, false);
            buffer.reset();
            ByteArrayInputStream byteIn = new ByteArrayInputStream(current.data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            dataIn.readUTF();
            dataIn.readUTF();
            current.setKind(dataIn.readByte());
            current.status = current.getKind();
            current.setDescription(dataIn.readUTF());
            current.setSubtitle(dataIn.readUTF());
            int packRecordId = dataIn.readInt();
            current.setCount(packRecordId);
            current.setFlag(dataIn.readByte());
            loadPackInfo(packRecordId, current);
            byte ingredientTotal = dataIn.readByte();
            ItemData items[] = current.allocateItems(ingredientTotal);
            for (int i = 0; i < ingredientTotal; i++) {
                ItemData item = new ItemData();
                String label;
                // writeIngredientRefs stores a blank label as "0".
                if ((label = dataIn.readUTF()).equalsIgnoreCase("0")) {
                    item.setLabel("");
                } else {
                    item.setLabel(label);
                }
                int ingredientId = dataIn.readInt();
                tempBytes = ingredientStore.getRecord(ingredientId);
                ByteArrayInputStream byteIn2 = new ByteArrayInputStream(tempBytes);
                DataInputStream dataIn2 = new DataInputStream(byteIn2);
                item.setNumber(ingredientId);
                item.setText(dataIn2.readUTF());
                item.setFlags(dataIn2.readByte());
                item.setTypeCode(dataIn2.readByte());
                items[i] = item;
            }
            if (app.getEngine().isMetric()) {
                ShoppingListStore.convertToMetric(items);
            }
            byte nameTotal;
            // names has one slot per stored step id; found counts only those whose records still
            // exist, and only they are copied into the cocktail.
            String names[] = new String[nameTotal = dataIn.readByte()];
            int found = 0;
            for (int i = 0; i < nameTotal; i++) {
                try {
                    tempBytes = stepStore.getRecord(dataIn.readInt());
                    ByteArrayInputStream byteIn2 = new ByteArrayInputStream(tempBytes);
                    DataInputStream dataIn2 = new DataInputStream(byteIn2);
                    names[found++] = dataIn2.readUTF();
                } catch (Exception e) {
                }
            }
            String allocated[] = current.allocateNames((byte) found);
            if (found != 0) {
                System.arraycopy(names, 0, allocated, 0, found);
            }
            try {
                if (AppController.ingredientForm == null) {
                    AppController.ingredientForm = new IngredientForm();
                }
            } catch (Exception e) {
            }
            current.data = null;
            AppController.loader.requestPause();
        } catch (RecordStoreNotFoundException e) {
            worker.setPendingValue(-11);
        } catch (RecordStoreException e) {
            worker.setPendingValue(-10);
        } catch (IOException e) {
            worker.setPendingValue(-4);
        } finally {
            try {
                current.data = null;
                recordManager.closeStore(cocktailStoreName);
                recordManager.closeStore(ingredientStoreName);
                recordManager.closeStore(stepStoreName);
                cocktailStore = null;
                ingredientStore = null;
                stepStore = null;
            } catch (Exception e) {
            }
        }
        System.gc();
    }

    /**
     * Copies the pack's type byte into level and its title into the cocktail; saveCocktail later
     * passes level as the storage type.
     */
    public final void loadPackInfo(int packRecordId, CocktailData cocktail) {
        try {
            packStore = recordManager.openStore(packStoreName, false);
            tempBytes = packStore.getRecord(packRecordId);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(tempBytes);
            DataInputStream dataIn = new DataInputStream(byteIn);
            cocktail.level = dataIn.readByte();
            dataIn.readUTF();
            cocktail.setTitle(dataIn.readUTF());
        } catch (RecordStoreNotFoundException e) {
            worker.setPendingValue(-11);
        } catch (RecordStoreException e) {
            worker.setPendingValue(-10);
        } catch (IOException e) {
            worker.setPendingValue(-4);
        } finally {
            try {
                recordManager.closeStore(packStoreName);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rewrites the current cocktail's record field by field with rating in place of the kind byte,
     * so the field order must match writeCocktailRecord exactly. The kind column of the matching
     * index entry is updated and the index rewritten. Returns the entry number.
     */
    public final int updateCocktailRating(byte rating) throws Exception {
        cocktailStore = recordManager.openStore(cocktailStoreName, false);
        recordBytes = cocktailStore.getRecord(current.getIndex());
        ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
        DataInputStream dataIn = new DataInputStream(byteIn);
        String name = dataIn.readUTF();
        out.writeUTF(name);
        out.writeUTF(dataIn.readUTF());
        dataIn.readByte();
        out.writeByte(rating);
        current.setKind(rating);
        out.writeUTF(dataIn.readUTF());
        out.writeUTF(dataIn.readUTF());
        out.writeInt(dataIn.readInt());
        out.writeByte(dataIn.readByte());
        byte ingredientTotal = dataIn.readByte();
        out.writeByte(ingredientTotal);
        for (int i = 0; i < ingredientTotal; i++) {
            out.writeUTF(dataIn.readUTF());
            out.writeInt(dataIn.readInt());
        }

        byte nameTotal = dataIn.readByte();
        out.writeByte(nameTotal);
        for (int i = 0; i < nameTotal; i++) {
            out.writeInt(dataIn.readInt());
        }

        out.writeInt(dataIn.readInt());
        recordBytes = buffer.toByteArray();
        buffer.reset();
        cocktailStore.setRecord(current.getIndex(), recordBytes, 0, recordBytes.length);
        // The entry is found by name, which writeCocktailRecord keeps unique by renaming
        // duplicates.
        int found = findCocktailIndex(name);
        cocktailIndex[found + 2] = String.valueOf(rating);
        writeIndex(1);
        return found / 3;
    }

    /**
     * Serializes the selected cocktails into pendingPackData; each element of selection is an
     * Integer entry number, multiplied by 3 to reach the id column. After each cocktail, a true
     * worker.isRunning() stops the worker and clears pendingPackData; finishing every cocktail
     * pauses the worker instead.
     */
    public final void exportCocktails(Vector selection) {
        try {
            tempBytes = null;
            int index = 0;
            loadCocktailIndex();
            pendingPackData = new Object[selection.size()];
            Enumeration enumeration = selection.elements();
            do {
                if (!enumeration.hasMoreElements()) {
                    worker.requestPause();
                    return;
                }
                pendingPackData[index++] = exportCocktail(Integer.parseInt(cocktailIndex[((Integer) enumeration.nextElement()).intValue() * 3]));
            } while (!worker.isRunning());
            worker.requestStop();
            pendingPackData = null;
            buffer.reset();
        } catch (RecordStoreException e) {
            worker.setPendingValue(-10);
        } catch (IOException e) {
            worker.setPendingValue(-4);
        } catch (Exception e) {
            worker.setPendingValue(-3);
        } finally {
            buffer.reset();
        }
    }

    /**
     * Builds the transfer form importPendingPack reads: name, note, description, subtitle,
     * ingredients as (label, ingredient name, flags, type code), the step names that still
     * resolve, then the picture length and bytes. Kind, pack id and type are skipped. A true
     * worker.isRunning() at any of the four checkpoints returns null.
     */
    public final byte[] exportCocktail(int recordId) {
        try {
            cocktailStore = recordManager.openStore(cocktailStoreName, false);
            ingredientStore = recordManager.openStore(ingredientStoreName, false);
            categoryStore = recordManager.openStore(categoryStoreName, false);
            stepStore = recordManager.openStore(stepStoreName, false);
            buffer.reset();
            recordBytes = cocktailStore.getRecord(recordId);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
            DataInputStream dataIn = new DataInputStream(byteIn);
            out.writeUTF(dataIn.readUTF());
            if (worker.isRunning()) {
                worker.requestStop();
                closeStores();
                buffer.reset();
                return null;
            }
            // The note is kept to find the picture file at the end.
            String note = dataIn.readUTF();
            out.writeUTF(note);
            dataIn.readByte();
            out.writeUTF(dataIn.readUTF());
            out.writeUTF(dataIn.readUTF());
            dataIn.readInt();
            dataIn.readByte();
            byte ingredientTotal = dataIn.readByte();
            out.writeByte(ingredientTotal);
            if (worker.isRunning()) {
                worker.requestStop();
                closeStores();
                buffer.reset();
                return null;
            }
            for (int i = 0; i < ingredientTotal; i++) {
                out.writeUTF(dataIn.readUTF());
                tempBytes = ingredientStore.getRecord(dataIn.readInt());
                ByteArrayInputStream byteIn2 = new ByteArrayInputStream(tempBytes);
                DataInputStream dataIn2 = new DataInputStream(byteIn2);
                out.writeUTF(dataIn2.readUTF());
                out.writeByte(dataIn2.readByte());
                out.writeByte(dataIn2.readByte());
            }
            if (worker.isRunning()) {
                worker.requestStop();
                closeStores();
                buffer.reset();
                return null;
            }
            int found = 0;
            byte nameTotal;
            String names[] = new String[nameTotal = dataIn.readByte()];
            for (int i = 0; i < nameTotal; i++) {
                try {
                    tempBytes = stepStore.getRecord(dataIn.readInt());
                    ByteArrayInputStream byteIn2 = new ByteArrayInputStream(tempBytes);
                    DataInputStream dataIn2 = new DataInputStream(byteIn2);
                    names[found++] = dataIn2.readUTF();
                } catch (Exception e) {
                }
            }
            out.writeByte(found);
            for (int i = 0; i < found; i++) {
                out.writeUTF(names[i]);
            }
            if (worker.isRunning()) {
                worker.requestStop();
                closeStores();
                buffer.reset();
                return null;
            }
            try {
                recordBytes = readImageData(note);
            } catch (Exception e) {
            }
            out.writeInt(recordBytes.length);
            out.write(recordBytes);
            recordBytes = null;
        } catch (RecordStoreException e) {
            worker.setPendingValue(-10);
        } catch (IOException e) {
            worker.setPendingValue(-4);
        } finally {
            closeStores();
            recordBytes = buffer.toByteArray();
            buffer.reset();
        }
        return recordBytes;
    }

    /**
     * Reads a cocktail picture file whole. A "1_" note maps to the user pictures folder under the
     * capitalized name; any other note maps to a JPEG in the media folder, with apostrophes
     * replaced by spaces. A missing or unopenable file throws.
     */
    public final byte[] readImageData(String note) throws Exception {
        FileConnection connection = null;
        DataInputStream dataIn;
        int size;
        if (note.startsWith("1_")) {
            try {
                if (!(connection = (FileConnection) Connector.open(imagePath(AppController.capitalizeWords(note.substring(2).toLowerCase()))))
                        .exists()) {
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception e) {
                    }
                    throw new Exception("Exception");
                }
                dataIn = connection.openDataInputStream();
                size = (int) connection.fileSize();
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
                if (connection != null) {
                    connection.close();
                }
                throw new Exception("Exception");
            }
        } else {
            try {
                String imageName = note.replace('\'', ' ');
                if (!(connection = (FileConnection) Connector.open(new StringBuffer()
                        .append("file:///fs/media/CocktailManager/").append(imageName).append(".jpg").toString())).exists()) {
                    if (connection != null) {
                        connection.close();
                    }
                    throw new Exception("Exception");
                }
                size = (int) connection.fileSize();
                dataIn = connection.openDataInputStream();
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                if (connection != null) {
                    connection.close();
                }
                throw new Exception("Exception");
            }
        }
        tempBytes = new byte[size];
        dataIn.readFully(tempBytes);
        dataIn.close();
        return tempBytes;
    }

    /**
     * Lists, in index order, every cocktail referenced by at least one of the given ingredient ids
     * (passed as strings); the Hashtable keys merge cocktails shared by several ingredients.
     * Unreadable ingredient records are skipped.
     */
    public final void loadCocktailsByIngredients(Vector ingredientIds) {
        try {
            results.removeAllElements();
            ingredientStore = recordManager.openStore(ingredientStoreName, false);
            loadCocktailIndex();
            Enumeration enumeration = ingredientIds.elements();
            Hashtable cocktailIds = new Hashtable();
            while (enumeration.hasMoreElements()) {
                try {
                    recordBytes = ingredientStore.getRecord(Integer.parseInt((String) enumeration.nextElement()));
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
                    DataInputStream dataIn = new DataInputStream(byteIn);
                    dataIn.readUTF();
                    dataIn.readByte();
                    dataIn.readByte();
                    int readInt = dataIn.readInt();
                    for (int i = 0; i < readInt; i++) {
                        cocktailIds.put(new Integer(dataIn.readInt()), new Integer(i));
                    }
                } catch (Exception e) {
                }
            }
            Enumeration keys = cocktailIds.keys();
            int total = 0;
            int matched = 0;
            int ids[] = new int[cocktailIds.size()];
            while (keys.hasMoreElements()) {
                ids[total++] = ((Integer) keys.nextElement()).intValue();
            }
            for (int i = 0; i < cocktailCount; i += 3) {
                for (int j = 0; j < total; j++) {
                    if (Integer.parseInt(cocktailIndex[i]) == ids[j]) {
                        results.addElement(joinKey(cocktailIndex[i + 1], joinKey(cocktailIndex[i + 2], cocktailIndex[i])));
                        // Scanning stops once every collected id has been matched.
                        if (++matched == total) {
                            i = cocktailCount;
                        }
                        break;
                    }
                }
            }
            AppController.loader.requestPause();
        } catch (RecordStoreException e) {
            worker.setPendingValue(-10);
        } catch (IOException e) {
            worker.setPendingValue(-4);
        } catch (Exception e) {
            worker.setPendingValue(-3);
        } finally {
            try {
                recordManager.closeStore(ingredientStoreName);
            } catch (Exception e) {
            }
        }
    }

    // Sorts the chosen index by name and returns where the entry at position ended up
    private int sortIndex(int which, int position) {
        // which 1, 2 and 4 select the cocktail, ingredient and type indexes; any other value sorts
        // nothing and returns position unchanged. Both position and the result are array offsets.
        this.sortPivot = position;
        switch (which) {
            case 1:
                if (cocktailCount > 0) {
                    quickSort(cocktailIndex, 0, cocktailCount / 3 - 1);
                }
                break;
            case 2:
                if (ingredientCount > 0) {
                    quickSort(ingredientIndex, 0, ingredientCount / 3 - 1);
                }
                break;
            case 4:
                if (typeCount > 0) {
                    quickSort(typeIndex, 0, typeCount / 3 - 1);
                }
                break;
            default:
                break;
        }
        return this.sortPivot;
    }

    /**
     * Quicksorts entries low to high of a triple array by name, using case-sensitive compareTo and
     * moving whole triples. Whenever a swap moves the entry at sortPivot, sortPivot follows it, so
     * sortIndex can report where a newly added or renamed entry landed.
     */
    private void quickSort(String[] index, int low, int high) {
        int left = low;
        int right = high;
        // The middle entry's name is the pivot; entry k's name sits at k * 3 + 1.
        String pivot = index[(low + high) / 2 * 3 + 1];
        while (true) {
            if (index[left * 3 + 1].compareTo(pivot) < 0) {
                left++;
                continue;
            }
            while (index[right * 3 + 1].compareTo(pivot) > 0) {
                right--;
            }
            if (left <= right) {
                if (sortPivot == left * 3) {
                    sortPivot = right * 3;
                } else if (sortPivot == right * 3) {
                    sortPivot = left * 3;
                }
                String id = index[left * 3];
                String name = index[left * 3 + 1];
                String flag = index[left * 3 + 2];
                index[left * 3] = index[right * 3];
                index[left * 3 + 1] = index[right * 3 + 1];
                index[left * 3 + 2] = index[right * 3 + 2];
                index[right * 3] = id;
                index[right * 3 + 1] = name;
                index[right * 3 + 2] = flag;
                left++;
                right--;
            }
            if (left > right) {
                if (low < right) {
                    quickSort(index, low, right);
                }
                if (left < high) {
                    quickSort(index, left, high);
                }
                return;
            }
        }
    }

    /**
     * Writes the cocktail (1) or ingredient (2) index into record 1 of its store as an entry count
     * followed by (int id, UTF name, byte) per entry; the store must be open and record 1 must
     * already exist.
     */
    private void writeIndex(int which) throws Exception {
        switch (which) {
            case 1:
                out.writeInt(cocktailCount / 3);
                for (int i = 0; i < cocktailCount; i += 3) {
                    out.writeInt(Integer.parseInt(cocktailIndex[i]));
                    out.writeUTF(cocktailIndex[i + 1]);
                    out.writeByte(Byte.parseByte(cocktailIndex[i + 2]));
                }
                recordBytes = buffer.toByteArray();
                cocktailStore.setRecord(1, recordBytes, 0, recordBytes.length);
                buffer.reset();
                return;
            case 2:
                out.writeInt(ingredientCount / 3);
                for (int i = 0; i < ingredientCount; i += 3) {
                    out.writeInt(Integer.parseInt(ingredientIndex[i]));
                    out.writeUTF(ingredientIndex[i + 1]);
                    out.writeByte(Byte.parseByte(ingredientIndex[i + 2]));
                }
                recordBytes = buffer.toByteArray();
                ingredientStore.setRecord(1, recordBytes, 0, recordBytes.length);
                buffer.reset();
                break;
            default:
                break;
        }
    }

    public final String[] getCocktailIndex() {
        return cocktailIndex;
    }

    public final String[] getIngredientIndex() {
        return ingredientIndex;
    }

    public final String[] getCategoryIndex() {
        return categoryIndex;
    }

    public final String[] getStepIndex() {
        return stepIndex;
    }

    public final Vector getResults() {
        return results;
    }

    public final CocktailData getCurrent() {
        return current;
    }

    public final void clearCurrent() {
        current = null;
    }

    /**
     * Joins with "~#~" through the shared AppController.sb; nested calls work because the inner
     * result is already a String before the outer call clears the builder.
     */
    public final String joinKey(String first, String second) {
        AppController.sb.delete(0, AppController.sb.length());
        AppController.sb.append(first).append("~#~").append(second);
        return AppController.sb.toString();
    }

    /**
     * Drops the pack, cocktail and category stores; the ingredient and step stores are kept.
     */
    public final void clearStores() {
        recordManager.deleteStore(packStoreName);
        recordManager.deleteStore(cocktailStoreName);
        recordManager.deleteStore(categoryStoreName);
    }

    /**
     * Closes the five data stores, ignoring failures; the cache and backup stores are left alone.
     */
    public final void closeStores() {
        try {
            recordManager.closeStore(ingredientStoreName);
        } catch (Exception e) {
        }
        try {
            recordManager.closeStore(stepStoreName);
        } catch (Exception e) {
        }
        try {
            recordManager.closeStore(cocktailStoreName);
        } catch (Exception e) {
        }
        try {
            recordManager.closeStore(packStoreName);
        } catch (Exception e) {
        }
        try {
            recordManager.closeStore(categoryStoreName);
        } catch (Exception e) {
        }
    }

    public final String getCocktailStoreName() {
        return cocktailStoreName;
    }

    public final String getIngredientStoreName() {
        return ingredientStoreName;
    }

    /**
     * Writes a picture to imagePath(name), creating the folder chain and the file when missing.
     * Raw bytes waiting in app.getPendingData() are written unchanged; otherwise the image is
     * encoded first. The pending data is cleared after writing, and errors are ignored.
     */
    public final void saveImage(Image image, String name) {
        FileConnection connection = null;
        DataOutputStream dataOut = null;
        try {
            createImageFolder();
            byte imageData[];
            if ((imageData = app.getPendingData()) == null) {
                ImageEncoder encoder = ImageEncoder.createEncoder(1);
                try {
                    imageData = encoder.encodeOffscreen(image, 0, 0, image.getWidth(), image.getHeight());
                } catch (Exception e) {
                }
            }
            if (!(connection = (FileConnection) Connector.open(imagePath(name))).exists()) {
                connection.create();
            }
            (dataOut = connection.openDataOutputStream()).write(imageData);
            app.clearPendingData();
        } catch (Exception e) {
        } finally {
            try {
                if (dataOut != null) {
                    dataOut.close();
                }
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the picture path in the shared AppController.sb, so the name "Mojito" ends in
     * ".../CocktailManager/Mojito.jpg".
     */
    public final String imagePath(String name) {
        AppController.sb.delete(0, AppController.sb.length());
        AppController.sb.append("file:///fs/MyStuff/Pictures/CocktailManager/").append(name).append(".jpg");
        return AppController.sb.toString();
    }

    public final void createImageFolder() {
        FileConnection connection = null;
        try {
            String remaining = "file:///fs/MyStuff/Pictures/CocktailManager/".substring(11);
            String path = "file:///fs/";
            int slash = 0;
            // Creates every missing folder of the picture path one level at a time
            while (slash != -1) {
                if ((slash = remaining.indexOf("/")) != -1) {
                    String folder = new StringBuffer().append(remaining.substring(0, slash)).append("/").toString();
                    if (!(connection = (FileConnection) Connector.open(new StringBuffer().append(path).append(folder)
                            .toString())).exists()) {
                        connection.mkdir();
                    }
                    path = new StringBuffer().append(path).append(folder).toString();
                    connection.close();
                    remaining = remaining.substring(slash + 1);
                }
            }
        } catch (Exception e) {
            try {
                connection.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns the cocktail ids listed in a pack record, or null when it lists none; packStore must
     * be open.
     */
    public final int[] readPackCocktailIds(int packRecordId) throws Exception {
        int ids[] = null;
        recordBytes = packStore.getRecord(packRecordId);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(recordBytes);
        DataInputStream dataIn = new DataInputStream(byteIn);
        dataIn.readByte();
        dataIn.readUTF();
        dataIn.readUTF();
        int readInt;
        if ((readInt = dataIn.readInt()) > 0) {
            ids = new int[readInt];
            for (int i = 0; i < readInt; i++) {
                ids[i] = dataIn.readInt();
            }
        }
        try {
            byteIn.close();
            dataIn.close();
        } catch (Exception e) {
        }
        return ids;
    }

    /**
     * Installs the bundled pack as a new type 6 pack under the next pack id when three times its
     * size figure is below the free space. Otherwise it loads the indexes and builds the menus as
     * for an installed state, then throws RecordStoreFullException.
     */
    public final void installPack() throws Exception {
        CocktailData cocktails[] = readPackFile();
        cocktailStore = recordManager.openStore(cocktailStoreName, true);
        if (packCount * 3 < cocktailStore.getSizeAvailable()) {
            packStore = recordManager.openStore(packStoreName, true);
            lastRecordId = packStore.getNextRecordID();
            storeCocktails((byte) 6, lastRecordId, cocktails);
            recordManager.closeStore(packStoreName);
            recordManager.closeStore(cocktailStoreName);
            return;
        }
        loadAllIndexes();
        loadTypeIndex();
        AppController.menus.loadCocktailList();
        AppController.menus.addMainCommands();
        recordManager.closeStore(cocktailStoreName);
        throw new RecordStoreFullException("INSTALLATION SKIPPED");
    }

    /**
     * Deletes a step record and removes its pair at entry position from stepIndex. Example: with 4
     * steps (count 8), removing position 1 copies slots 0-1 and then slots 4-7 into a 6-slot
     * array. Removing the only step just sets the count to 0.
     */
    public final void deleteStep(int recordId, int position) throws Exception {
        int start = position * 2;
        stepStore = recordManager.openStore(stepStoreName, false);
        stepStore.deleteRecord(recordId);
        if (stepCount == 2) {
            stepCount = 0;
        } else {
            String newIndex[] = new String[stepCount - 2];
            System.arraycopy(stepIndex, 0, newIndex, 0, start);
            if (start + 2 + 1 < stepCount) {
                System.arraycopy(stepIndex, start + 2, newIndex, start, stepCount - (start + 2));
            }
            stepCount -= 2;
            stepIndex = newIndex;
        }
        recordManager.closeStore(stepStoreName);
    }

    /**
     * Deletes the ingredient at entry position unless a cocktail still references it, which gives
     * pending value -51 and result -99. The deletion is journaled as code 10 then 11, so a restart
     * rebuilds the ingredient index, and the finally block drops the cache store. Removing the
     * last entry writes an empty index record; otherwise the entry is cut out and the index
     * rewritten. Returns 1 on success.
     */
    final byte deleteIngredient(int position) {
        int result = 1;
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;
        try {
            int start = position * 3;
            ingredientStore = recordManager.openStore(ingredientStoreName, false);
            cacheStore = recordManager.openStore(cacheStoreName, true);
            int ingredientId = Integer.parseInt(ingredientIndex[start]);
            recordBytes = ingredientStore.getRecord(ingredientId);
            byteIn = new ByteArrayInputStream(recordBytes);
            dataIn = new DataInputStream(byteIn);
            dataIn.readUTF();
            dataIn.readByte();
            dataIn.readByte();
            if (dataIn.readInt() > 0) {
                result = -99;
                worker.setPendingValue(-51);
            } else {
                cacheBuffer.reset();
                cacheOut.writeByte(10);
                cacheOut.writeInt(ingredientId);
                tempBytes = cacheBuffer.toByteArray();
                cacheBuffer.reset();
                cacheStore.addRecord(tempBytes, 0, tempBytes.length);
                cacheBuffer.reset();
                cacheOut.writeByte(11);
                tempBytes = cacheBuffer.toByteArray();
                cacheBuffer.reset();
                cacheStore.addRecord(tempBytes, 0, tempBytes.length);
                ingredientStore.deleteRecord(ingredientId);
                // Three slots means the deleted ingredient was the only entry.
                if (ingredientCount == 3) {
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(byteOut);
                    dataOut.writeInt(0);
                    tempBytes = byteOut.toByteArray();
                    if (ingredientStore.getNumRecords() == 0) {
                        ingredientStore.addRecord(tempBytes, 0, tempBytes.length);
                    } else {
                        ingredientStore.setRecord(1, tempBytes, 0, tempBytes.length);
                    }
                    ingredientCount = 0;
                    try {
                        dataOut.close();
                        byteOut.close();
                    } catch (Exception e) {
                    }
                } else {
                    String newIndex[] = new String[ingredientCount - 3];
                    System.arraycopy(ingredientIndex, 0, newIndex, 0, start);
                    // The tail is copied only when the removed entry is not the last one.
                    if (start + 3 + 1 < ingredientCount) {
                        System.arraycopy(ingredientIndex, start + 3, newIndex, start, ingredientCount - (start + 3));
                    }
                    ingredientCount -= 3;
                    ingredientIndex = newIndex;
                    writeIndex(2);
                }
            }
        } catch (Exception e) {
            result = -99;
            worker.setPendingValue(-3);
        } finally {
            tempBytes = null;
            recordManager.deleteStore(cacheStoreName);
            try {
                recordManager.closeStore(ingredientStoreName);
            } catch (Exception e) {
            }
            try {
                byteIn.close();
            } catch (Exception e) {
            }
            try {
                dataIn.close();
            } catch (Exception e) {
            }
        }
        return (byte) result;
    }

}
