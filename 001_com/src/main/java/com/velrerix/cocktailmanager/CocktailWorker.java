/*
 * Runs one background thread that does the application's slow work away from the screens: loading
 * and editing cocktail data, HTTP update checks, Bluetooth discovery and connection, MMS building
 * and sending, and shopping-list changes. The run loop reads the shared AppController.state every
 * 100 ms and dispatches to the task for that number. Every case except default first calls
 * transition(1) and does its work only when that returns true. Tasks report back through
 * transition 3, 4 or 5, a result code in setPendingValue, requestPause or requestStop. Most tasks
 * read and change static state in AppController, its menus and assets, and the CocktailStore in
 * store, which startUp fills in.
 */
package com.velrerix.cocktailmanager;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreFullException;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.bt.BluetoothDiscovery;
import com.velrerix.framework.io.MessageStreamConnection;
import com.velrerix.framework.utils.LocaleStrings;

/**
 * getInstance creates at most one worker. Construction starts the thread at once, so the run loop
 * can begin before the caller gets the reference back.
 */
public final class CocktailWorker extends StateThread {

    /**
     * Set once in the constructor. The tasks reach the engine, MMS messenger, Bluetooth client,
     * peer name and input fields through it.
     */
    private AppController app = null;

    /**
     * Holds the single worker created by getInstance.
     */
    private static CocktailWorker instance;

    /**
     * Static and assigned only in startUp within this class, so tasks that use store need a
     * startup state (2, 4 or 6) to have been served first; before that it is null.
     */
    private static CocktailStore store;

    /**
     * Public and reused by checkForUpdate for both requests; that method's finally block sets it
     * back to null after a successful close.
     */
    public HttpConnection connection = null;


    private CocktailWorker(AppController app) {

        this.app = app;

        // Starting here means the thread runs as soon as the first getInstance call builds it.
        start();
    }



    /**
     * Synchronized so two first callers cannot create two threads. The app argument is used only
     * on the first call and ignored afterwards.
     */
    public static final synchronized CocktailWorker getInstance(
                                                AppController app) {
        if (instance == null) {
            instance = new CocktailWorker(app);
        }
        return instance;
    }



    private void startUp() {

        app.getEngine().loadSettings();

        // When the main canvas is shown and engine flag 0 is on, settings are applied now. When
        // the canvas is hidden, the same flag only sets CocktailManagerMIDlet.resumeRequested.
        if (app.getMainCanvas().isShown()) {
            if (app.getEngine().isOn((byte) 0)) {
                app.getEngine().applySettings(true, false);
            }
        }
        else {
            if (app.getEngine().isOn((byte) 0)) {
                CocktailManagerMIDlet.resumeRequested = true;
            }
        }

        // load locale strings
        LocaleStrings.getInstance().load(this);

        app.getEngine().updateUnitLabels();

        // A not-ready check after the locale load stops the thread, but the check after
        // loadResources only returns. In neither case is store assigned or requestPause called.
        if (!isReady()) {
            requestStop();
            return;
        }

        app.loadResources();

        if (!isReady()) {
            return;
        }

        // Reached only after both readiness checks have passed.
        store = AppController.getDataStore();

        requestPause();
    }


    /**
     * Sends two HTTP requests, first to the Cocktail-Jar-URL property and then to
     * Cocktail-Jad-URL, each with a composed User-Agent header. Only two HTTP_OK answers lead to
     * transition 4. A missing URL or another status gives -35, status -1 gives 2, an IOException
     * gives 2 or a stop, and any other exception gives -3.
     */
    public final void checkForUpdate() {

        try {

            // get url from jad property
            String url = AppController.midlet.getAppProperty("Cocktail-Jar-URL");

            // Without the JAR URL nothing is opened and the result is -35.
            if (url == null) {
                setPendingValue(-35);
                return;
            }

            // internal constants
            String SPACE = " ";
            String SLASH = "/";
            String VERSION_END = "L";

            String platform = System.getProperty("microedition.platform");

            // If MIDlet-Name were absent, trim would throw and the generic catch below would
            // report -3.
            String appName = AppController.midlet.getAppProperty("MIDlet-Name").trim();

            String version = AppController.midlet.getAppProperty("MIDlet-Version");

            // Both the platform and a non-empty version are required; either failure throws an
            // Exception that ends as -3.
            if (platform != null && version != null) {
                version = version.trim();
                int len = version.length();

                if (len > 0) {

                    // Everything from the first L on is dropped, so a version of 2.1L3 becomes
                    // 2.1; a version with no L stays whole.
                    int endPos = version.indexOf(VERSION_END);

                    if (endPos != -1) {
                        version = version.substring(0, endPos);

                    }
                }
                else
                    throw new Exception("Exception invalid version number");
            }
            else
                throw new Exception("Exception in User Agent");

            // The header order is profiles then configuration, e.g. "... MIDP-2.0/CLDC-1.1".
            String profiles = System.getProperty("microedition.profiles");
            String configuration = System.getProperty("microedition.configuration");

            // compose user agent string
            StringBuffer uaSB = new StringBuffer();
            uaSB.append(platform);
            uaSB.append(SPACE);
            uaSB.append(appName);
            uaSB.append(SLASH);
            uaSB.append(version);

            // When either system property is null, the profile/configuration part is left off
            // entirely. For example, platform X1, name Cocktails and version 2.1 give just X1
            // Cocktails/2.1.
            if (profiles != null && configuration != null) {
                uaSB.append(SPACE);
                uaSB.append(profiles);
                uaSB.append(SLASH);
                uaSB.append(configuration);
            }

            // string containing value for the user-agent field
            String userAgent = uaSB.toString();

            int statusCode;

            // Opened read-only with the timeouts flag set through the third argument.
            connection =
                    (HttpConnection) Connector.open(url, Connector.READ, true);

            connection.setRequestProperty("User-Agent", userAgent);

            // isRunning is checked before the first response is read and again after both
            // requests. When it returns true, the task takes transition 3 and returns, and the
            // finally block still closes the connection.
            if (isRunning()) {
                transition((byte) 3);
                return;
            }

            // On an HttpConnection, getResponseCode is where the request goes out and the answer
            // is read, so network errors surface here as IOException.
            statusCode = connection.getResponseCode();

            if (statusCode == HttpConnection.HTTP_OK) {

                // The second request reuses the same connection field, so the first connection is
                // closed before it. Only the last connection is closed in finally.
                url = AppController.midlet.getAppProperty("Cocktail-Jad-URL");

                // If the first answer is good but there is no JAD URL, the status becomes -2,
                // which falls into the -35 branch below.
                if (url != null) {

                    connection.close();
                    connection = (HttpConnection) Connector.open(
                            url, Connector.READ, true);

                    connection.setRequestProperty("User-Agent", userAgent);

                    statusCode = connection.getResponseCode();
                }
                else
                    statusCode = -2;
            }

            if (isRunning()) {
                transition((byte) 3);
                return;
            }

            // Worked cases: 200 then 200 gives transition 4; 200 then 404 gives -35; a first
            // answer of -1 skips the second request and gives 2.
            if (statusCode == HttpConnection.HTTP_OK) {
                transition((byte) 4);
            }
            else if (statusCode == -1) {
                setPendingValue(2);
            }
            else {
                setPendingValue(-35);
            }
        }
        catch (IOException ioe) {

            // An IOException while the state reads 2 stops the thread; in any other state it is
            // reported as result 2.
            if (getCurrentState() == 2)
                requestStop();
            else
                setPendingValue(2);
        }
        catch (Exception e) {
            setPendingValue(-3);
        }
        finally  {

            // Closing and clearing happen together, so the field is null after a normal close. A
            // failed close is tried once more, and a second error is ignored.
            try {
                connection.close();
                connection = null;
            }
            catch (Exception ex) {
                try {
                    connection.close();
                }
                catch (Exception ex1) {}
            }
        }
    }



    /**
     * Loads /res/rank1.png to /res/rank5.png into slots 0 to 4. The array is created only when it
     * is null, so later calls reuse the images already loaded.
     */
    public final void loadRankImages() {

        // load rank images
        try {
            if (AppController.cocktailImages == null) {
                AppController.cocktailImages = new Image[5];
                // The loop counts 1 to 5 for the file names and stores at i-1; for example, i = 3
                // loads rank3.png into slot 2.
                for (int i = 1; i <= AppController.cocktailImages.length; i++) {
                    AppController.cocktailImages[i-1] = Image.createImage(
                                        "/res/rank" + i + ".png");
                }
            }
            // clean heap
            System.gc();
            requestPause();
        }
        catch (Exception e) {
            // Any load failure is reported as -34, and requestPause is skipped.
            setPendingValue(-34);
        }

    }


    /**
     * Saves the form first. Only a zero result goes on to apply settings with the flags false,
     * true and then transition 4. A non-zero result goes to 5 with nothing applied.
     */
    public final void saveAndApplySettings() {

        byte result = SettingsForm.getInstance().saveSettings();
        if (result != 0) {
            transition((byte) 5);
            return;
        }

        app.getEngine().applySettings(false, true);

        transition((byte) 4);
    }


    /**
     * A non-zero send status is stored directly in pendingValue before transition 5, so the
     * failure code stays available to whoever handles state 5.
     */
    public final void sendCocktailMms() {

        byte status = app.getMmsMessenger().sendParts();
        if ( status == 0) {
            transition((byte) 4);
        }
        else {
            pendingValue = status;
            transition((byte) 5);
        }
    }


    /**
     * MmsMessenger.totalSize is reset before building, so the size is counted from zero for this
     * message.
     */
    public final void buildCocktailMms() {

        MmsMessenger.totalSize = 0;

        byte status = app.getMmsMessenger().buildParts();
        if ( status == 0) {
            transition((byte) 4);
        }
        else {
            pendingValue = status;
            transition((byte) 5);
        }
    }


    /**
     * Loads the shopping list. When the saved state is 190, it adds the cocktail at the current
     * navigation row or increments its count; in other saved states it just opens the list with
     * row 0 selected. Success refreshes the list form and takes transition 4, and every failure
     * code goes to setPendingValue.
     */
    private void openShoppingList() {

        byte result = 0;

        try {
            result = AppController.shoppingList.load();
            if (result == 0) {

                byte reason = 0;
                int addedId = -1;

                if (AppController.savedState == 190) {
                    // add the cocktail or count it once more

                    int current = AppController.navStack[AppController.navDepth][0];

                    // cocktailIndex keeps three strings per cocktail, with the id at current*3 and
                    // the name at current*3+1. For example, current 4 reads the id from slot 12
                    // and the name from slot 13.
                    String name = store.cocktailIndex[current * 3 + 1];

                    int cocktailId = Integer.parseInt(store.cocktailIndex[current * 3]);

                    // Status 26 leads to incrementing the saved amount, 29 to adding a new entry,
                    // and 27 is passed on as the result. Any other status leaves result 0 and
                    // addedId -1, so the form is refreshed with index -1.
                    reason = AppController.shoppingList.getEntryStatus(cocktailId);

                    if (reason == 26) {

                        result = AppController.shoppingList.saveIncrementedAmount(cocktailId);

                        // find its row
                        if (result == 0) {
                            // The increment is saved first. The in-memory row is searched and
                            // incremented only when saving returned 0, and its position becomes
                            // the row to select.
                            addedId = AppController.shoppingList.findAndIncrement(cocktailId);
                        }

                    } else if (reason == 29) {

                        // check max item count is not reached
                        if (AppController.shoppingList.getCount() < 20) {

                            result = AppController.shoppingList.addItem(cocktailId, name);

                            if (result == 0) {
                                // add to selected
                                AppController.shoppingList.addFirst(cocktailId, name);
                                // addFirst puts the new entry at the front, which is why row 0 is
                                // selected afterwards.
                                addedId = 0;
                            }

                        } else {
                            result = 10;
                        }

                    } else if (reason == 27) {
                        result = reason;
                    }

                } else {
                    // Opening without adding selects the first row. An empty list reports 29
                    // instead of opening.
                    addedId = 0;
                    // check if not empty
                    if (AppController.shoppingList.getCount() <= 0) {
                        result = 29;
                    }
                }

                if (result == 0) {
                    // select it in the list form
                    AppController.ingredientForm.setSelectedIndex(addedId);
                    AppController.ingredientForm.refreshList();
                    transition((byte) 4);
                }
                else
                    setPendingValue(result);

            }
            else
                setPendingValue(result);
        }
        catch (Exception ex) {
            // Any exception, such as a cocktail id string that does not parse, ends as -3.
            setPendingValue(-3);
        }
    }



    /**
     * Same select-or-add rules as openShoppingList, but for store.getCurrent(). The list is not
     * reloaded in mode 7, and the detail screen is refreshed only in mode 7.
     */
    private void addCurrentToShoppingList() {

        byte result = 0;

        // In mode 7 the list is used as it is in memory. In other modes, a failed load goes to
        // transition 5 without a pending value.
        if (AppController.mode != 7)
            result = AppController.shoppingList.load();

        if (result != 0) {
            transition((byte) 5);
            return;
        }

        int addedId = -1;

        // add the cocktail or count it once more
        int cocktailId = store.getCurrent().getIndex();

        // There is no try block here, so an exception from the list or the store reaches the catch
        // in run and ends as -3.
        String name = store.getCurrent().getName();

        // The status codes and the 20-entry cap work exactly as in openShoppingList, but the id is
        // the current cocktail's getIndex value rather than a parsed index string.
        byte reason = AppController.shoppingList.getEntryStatus(cocktailId);

        if (reason == 26) {

            result = AppController.shoppingList.saveIncrementedAmount(cocktailId);

            // find its row
            if (result == 0) {
                addedId = AppController.shoppingList.findAndIncrement(cocktailId);
            }

        } else if (reason == 29) {

            // check max item count is not reached
            if (AppController.shoppingList.getCount() < 20) {

                result = AppController.shoppingList.addItem(cocktailId, name);

                if (result == 0) {
                    // add to selected
                    AppController.shoppingList.addFirst(cocktailId, name);
                    addedId = 0;
                }

            } else {
                result = 10;
            }

        } else if (reason == 27) {
            result = reason;
        }

        if (result == 0) {
            if (AppController.mode == 7) {
                // select it in the list form
                AppController.ingredientForm.setSelectedIndex(addedId);
                AppController.ingredientForm.refreshList();
            }

            transition((byte) 4);
        }
        else
            setPendingValue(result);
    }



    /**
     * Inputs are validated before anything is written. Invalid inputs give 5, and updateAmounts is
     * not called.
     */
    private void saveQuantities() {

        if (!AppController.ingredientForm.validateInputs()) {
            setPendingValue(5);
            return;
        }

        byte result = AppController.shoppingList.updateAmounts();
        if (result == 0) {
            transition((byte) 4);
        }
        else
            setPendingValue(result);
    }



    private void removeFromShoppingList() {

        // An empty name removes the cocktail selected in the list form.
        byte result = AppController.shoppingList.removeItem("");
        // A non-zero removal result goes to transition 5 without a pending value, unlike
        // saveQuantities, which reports its code.
        if (result != 0) {
            transition((byte) 5);
            return;
        }

        transition((byte) 4);
    }


    private void clearShoppingList() {

        byte result = AppController.shoppingList.clear();
        // As with removal, a failed clear goes to transition 5 with no code set.
        if (result != 0) {
            transition((byte) 5);
            return;
        }

        transition((byte) 4);
    }


    private void loadShoppingSummary() {

        byte result = 0;

        // The list is loaded from storage only when waitState is 18; otherwise the entries already
        // in memory are summarized.
        if (AppController.waitState == 18) {
           result = AppController.shoppingList.load();
        }

        if (result == 0) {

            byte reason = 0;

            // An empty list reports 29 without building the summary.
            if (AppController.shoppingList.getCount() > 0)
                reason = AppController.assets.showShoppingSummary(true);
            else
                reason = 29;

            // The status from showShoppingSummary(true), or 29 for an empty list, decides between
            // transition 4 and a pending value.
            if (reason == 0) {
                transition((byte) 4);
            }
            else
                setPendingValue(reason);
        }
        else
            setPendingValue(result);
    }



    /**
     * Sends the shopping list by MMS. A zero result takes transition 4, and any other code goes to
     * setPendingValue.
     */
    private void sendShoppingListMms() {

        byte result = app.getMmsMessenger().sendShoppingListMessage();
        if (result == 0) {
            transition((byte) 4);
        }
        else
            setPendingValue(result);
    }



    /**
     * Runs device inquiry and then service search, passing this thread to both, with an isReady
     * check between them. A thread that is not ready is stopped before services are searched.
     */
    public final void searchDevices(BluetoothDiscovery btClient) {

        // search for device
        btClient.inquire(this);

        if (!isReady()) {
            requestStop();
            return;
        }

        // search for service
        btClient.searchAllServices(this);

        // requestPause follows the service search whatever it found.
        requestPause();
    }



    /**
     * Connects to the device on the selected row, using the same index into the discovered
     * services vector. It then opens the message stream and hands it to app.ioHandler.
     */
    public final void connectToSelectedDevice() {

        BluetoothDiscovery btClient = AppController.btClient;
        Vector services = btClient.getServices();

        int currentItem = AppController.menus.selectedIndex;
        app.peerName = AppController.menus.deviceList.
                        getString(currentItem);

        // A device with an empty name is shown under locale string 195.
        if (app.peerName.equals("")) {
            app.peerName = LocaleStrings.getString(195);
        }

        // If isRunning is already true here, the handler is closed and the thread stopped before
        // any connection attempt.
        if (isRunning()) {
            app.closeHandler(false);
            requestStop();
            return;
        }

        // The row must lie inside the services vector. With 3 services, rows 0 to 2 connect, and
        // row 3 or -1 does nothing further.
        if (currentItem != -1 && services.size() != 0 &&
                                        currentItem < services.size()) {
            int response;

            btClient.connect(currentItem, app, this);

            // Only states 1 and 2 after connect lead to opening the stream; any other state ends
            // the method with nothing else done.
            if ((getCurrentState() == 1 ||
                    getCurrentState() == 2)) {

                // open connection
                MessageStreamConnection connection =
                                    app.getBtClient().connection;

                response = connection.open(app);

                // A successful open becomes the ioHandler in both branches. When isRunning is true
                // the thread is stopped instead of paused.
                if (isRunning() && response == 0) {
                    app.ioHandler = connection;
                    requestStop();
                    return;
                }

                if (response == 0) {
                    app.ioHandler = connection;
                    requestPause();
                }
                else {
                    // On a non-zero response the stream is closed and the response code becomes
                    // the pending value. The return on setPendingValue's result ends the method
                    // either way.
                    if (connection != null) {
                        connection.close();
                    }
                    if (setPendingValue(response))
                        return;
                }
            }
        }
    }



    /**
     * Shared success step for several tasks, so they all end through transition 4.
     */
    private void finish() {

        transition((byte) 4);
    }



    /**
     * Loops until AppController.state drops to -99 or below, sleeping 100 ms and calling
     * waitWhileIdle before each dispatch. The state is read afresh on every pass, so whatever code
     * sets AppController.state chooses the next task.
     */
    public final void run() {

        try {

            while (AppController.state > -99) {

                // Thread.sleep makes the loop interruptible. An InterruptedException skips the
                // inner catch and reaches the outer one, which ends run.
                Thread.sleep(100);

                waitWhileIdle();

                // A task that throws ends as failed (-3), so later states are still served.
                try {
                switch (AppController.state) {

                    // States 2, 4 and 6 fall through to the same startup task.
                    case 2:

                    case 4:

                    case 6:

                        // Every case gates its work on transition(1) returning true. When it
                        // returns false, the pass does nothing and the loop polls again.
                        if (transition((byte) 1)) {
                            startUp();
                        }
                        break;


                    case 15:

                        try {

                            if (transition((byte) 1)) {

                                // The pack is installed before the type index is loaded, and
                                // requestPause is called only when both succeed.
                                store.installPack();

                                store.loadTypeIndex();

                                requestPause();
                            }
                        }
                        catch (RecordStoreFullException ex) {

                            // A RecordStoreFullException whose message is exactly INSTALLATION
                            // SKIPPED gives -13; any other message, including null, gives -12.
                            if (ex.getMessage() != null &&
                                ex.getMessage().equals("INSTALLATION SKIPPED")) {
                                setPendingValue(-13);
                            }
                            else
                                setPendingValue(-12);
                        }
                        catch (Exception ex) {
                            setPendingValue(-3);
                        }
                        break;


                    case 23:

                        try {

                            if (transition((byte) 1)) {
                                // The navStack row depends on mode: row 0 in mode 1, the current
                                // depth in mode 7, row 3 otherwise. Column 1 holds the id passed
                                // to loadCocktail.
                                if (AppController.mode == 1) {
                                    // Mode 1 always reads row 0, so the navigation depth is
                                    // ignored there.
                                    store.
                                        loadCocktail(AppController.
                                        navStack[0][1]);

                                } else
                                if (AppController.mode == 7) {
                                    store.
                                        loadCocktail(AppController.
                                        navStack[AppController.navDepth][1]);

                                }
                                else {
                                    store.
                                    loadCocktail(AppController.
                                    navStack[3][1]);
                                }
                            }
                        }
                        catch (Exception ex) {
                            setPendingValue(-3);
                        }
                        break;


                    case 28:

                        if (transition((byte) 1)) {
                            // This case has no try block and no requestPause here; exceptions from
                            // loadCocktailDetails reach the inner catch of run and end as -3.
                            store.loadCocktailDetails();
                        }
                        break;


                    case 35:

                        if (transition((byte) 1)) {
                            try {
                                // An IOException while loading the ingredient index gives -4, and
                                // any other exception gives -3.
                                store.loadIngredientIndex();

                                requestPause();

                            }
                            catch (IOException ex) {

                                setPendingValue(-4);

                            }
                            catch (Exception ex) {

                                setPendingValue(-3);
                            }
                        }
                        break;


                    case 38:

                        if (transition((byte) 1)) {

                            // The items chosen in the selection list decide which cocktails are
                            // loaded.
                            store.loadCocktailsByIngredients(AppController.selectionList.selectedItems);
                        }
                        break;


                    case 50:

                        if (transition((byte) 1)) {
                            loadRankImages();

                        }
                        break;


                    case 54:
                    {
                        // The rating is 5 minus the selected position, so position 0 maps to rating
                        // 5 and position 4 to rating 1.
                        int rating = 5 - AppController.navStack[2][0];

                        if (transition((byte) 1)) {

                            store.loadCocktailsByRating(rating);
                        }
                        break;
                    }


                    case 60:

                        if (transition((byte) 1)) {
                            try {

                                // The old rating comes from getKind and the new one from the menu
                                // position; for example, position 2 gives 3. Equal values skip the
                                // store write but still pause.
                                byte oldRating = store.getCurrent().getKind();
                                byte newRating = (byte) (5 - AppController.
                                        menus.menuList.getSelectedIndex());

                                if (oldRating != newRating) {

                                    // The returned index is the cocktailList row relabelled below.
                                    int index = store.updateCocktailRating(newRating);

                                    // rated items get an icon, unrated ones an extra space
                                    if (oldRating == 0 && newRating > 0) {
                                        // Only a change between 0 and a positive rating touches
                                        // the row. Going from 0 to 3 sets one leading space plus
                                        // sampledIcon, 3 to 0 sets two spaces and no icon, and 2
                                        // to 4 leaves the row as it is.
                                        AppController.menus.cocktailList.set(index,
                                                " " + store.getCurrent().getName(),
                                                AppController.sampledIcon);
                                    }
                                    else if (oldRating > 0 && newRating == 0) {
                                        AppController.menus.cocktailList.set(index,
                                                "  " + store.getCurrent().getName(),
                                                null);
                                    }
                                }

                                requestPause();
                            }
                            catch (RecordStoreFullException ex) {
                                setPendingValue(-12);
                            }
                            catch (Exception ex) {
                                setPendingValue(-3);
                            }
                            finally {
                                // The cocktail store is closed whether or not the update worked,
                                // and errors while closing are ignored.
                                try {
                                    RecordStoreManager.getInstance().closeStore(CocktailStore.cocktailStoreName);
                                }
                                catch (Exception ex) {}
                            }
                        }
                        break;


                    case 65:

                        if (transition((byte) 1)) {

                            try {

                                // The index returned by deleteCocktail is the cocktailList row
                                // removed after the results are handled.
                                int index = store.deleteCocktail(store.getCurrent().getIndex(), true);

                                // Outside mode 1, the deleted cocktail is also removed from the
                                // search results and resultList at row navStack[3][0]. Errors
                                // there are swallowed so the main list is still updated.
                                if (AppController.mode != 1) {

                                    int resultIndex = AppController.navStack[3][0];

                                    try {
                                        store.getResults().removeElementAt(resultIndex);
                                        AppController.menus.resultList.delete(resultIndex);
                                    }
                                    catch (Exception ex) {}
                                }

                                AppController.menus.cocktailList.delete(index);

                                requestPause();
                            }
                            catch (Exception ex) {
                                setPendingValue(-3);
                            }
                            finally {

                                // Cleanup runs on success and failure alike: the shared buffer is
                                // reset, the stores closed, the cache store closed separately and
                                // a garbage collection requested.
                                store.buffer.reset();
                                store.closeStores();

                                try {
                                    RecordStoreManager.getInstance().closeStore(CocktailStore.cacheStoreName);
                                }
                                catch (Exception ex) {}
                                // clean heap
                                System.gc();
                            }
                        }
                        break;


                    case 70:

                        if (transition((byte) 1)) {
                            searchDevices(app.getBtClient());
                        }
                        break;


                    case 76:

                        if (transition((byte) 1)) {
                            connectToSelectedDevice();
                        }
                        break;


                    case 80:

                        if (transition((byte) 1)) {

                            // start sdp search
                            AppController.btSession.start(this,
                                   "6354b7301ccd11d996690800200c9a23");
                        }
                        break;


                    case 93:

                        if (transition((byte) 1)) {

                            // In mode 6 the checked content rows are copied into selectedItems as
                            // Integer indices before exporting them. Any other mode serializes the
                            // current cocktail into pendingPackData and finishes.
                            if (AppController.mode == 6) {

                                List contentList = AppController.selectionList;
                                int listSize = contentList.size();

                                // selectedItems is cleared first so that only rows checked now are
                                // exported. For example, rows 0 and 2 checked in a four-row list
                                // give 0 and 2.
                                AppController.selectionList.selectedItems.
                                                            removeAllElements();
                                for (int i = 0; i < listSize; i++) {
                                    if (contentList.isSelected(i)) {
                                        AppController.selectionList.
                                            selectedItems.addElement(
                                            new Integer(i));
                                    }
                                }

                                // export the selected cocktails
                                store.exportCocktails(AppController.selectionList.
                                            selectedItems);
                            }
                            else {

                                // export the current cocktail
                                store.pendingPackData = new Object[1];

                                int current = store.getCurrent().getIndex();
                                store.pendingPackData[0] =
                                    store.exportCocktail(current);

                                // Only the single-cocktail path calls finish here; the mode 6 path
                                // makes no transition in this case.
                                finish();
                            }
                        }
                        break;


                    case 100:

                        if (transition((byte) 1)) {

                            try {

                                String data = null;

                                Vector results = store.getResults();

                                // Results are read at selectedIndex - 1, so menu row 1 maps to the
                                // first result.
                                data = (String) results.elementAt(
                                                AppController.menus.selectedIndex - 1);

                                // The record index is the text between the first two ~#~ markers.
                                // For Mint~#~17~#~x, start is 7, the rest is 17~#~x, end is 2 and
                                // recordIndex is 17. If no second marker follows, end is -1 and
                                // substring throws, ending as -3.
                                int start = data.indexOf("~#~") +
                                                        "~#~".length();

                                data = data.substring(start);

                                int end = data.indexOf("~#~");

                                int recordIndex = Integer.parseInt(data.substring(0, end));

                                // import cocktails
                                store.importPendingPack(recordIndex);

                                // reload stored categories list
                                AppController.menus.loadCocktailList();

                                // reload main commands
                                AppController.menus.addMainCommands();

                                // Results are cleared only after the import, since the chosen
                                // entry was read from them above.
                                store.getResults().removeAllElements();

                                finish();
                            }
                            catch (RecordStoreFullException ex) {
                                setPendingValue(-12);
                            }
                            catch (Exception ex) {
                                setPendingValue(-3);
                            }
                            finally {
                                try {
                                    // The cocktail store is closed and pendingPackData released on
                                    // every path. A failing close skips both the release and the
                                    // collection.
                                    RecordStoreManager.
                                        getInstance().closeStore(CocktailStore.cocktailStoreName);
                                    // release some data
                                    store.pendingPackData = null;
                                    // clean heap
                                    System.gc();
                                }
                                catch (Exception ex) {}
                            }
                        }
                        break;


                    case 113:

                        if (transition((byte) 1)) {

                            store.loadCocktailsOfType((byte) 7);
                        }
                        break;


                    case 115:

                        // State 115 closes both the handler and the Bluetooth session, while 116
                        // below closes only the handler; both pause afterwards.
                        if (transition((byte) 1)) {
                            app.closeHandler(false);
                            app.closeBtSession();
                            requestPause();
                        }
                        break;


                    case 116:

                        if (transition((byte) 1)) {
                            app.closeHandler(false);
                            requestPause();
                        }
                        break;


                    case 144:

                        if (transition((byte) 1)) {

                            saveAndApplySettings();
                        }
                        break;


                    case 155:

                        if (transition((byte) 1)) {

                            checkForUpdate();
                        }
                        break;


                    case 165:

                        if (transition((byte) 1)) {
                            try {
                                // As with the ingredient index, an IOException gives -4 and other
                                // exceptions give -3.
                                store.loadCategoryIndex();

                                requestPause();

                            }
                            catch (IOException ex) {

                                setPendingValue(-4);

                            }
                            catch (Exception ex) {

                                setPendingValue(-3);
                            }
                        }
                        break;


                    case 168:

                        if (transition((byte) 1)) {

                            // The value in row 2, column 1 of navStack selects the category to
                            // load.
                            store.loadCategoryCocktails(AppController.navStack[2][1]);
                        }
                        break;


                    case 178:

                        if (transition((byte) 1)) {

                            buildCocktailMms();

                        }
                        break;


                    case 184:

                        if (transition((byte) 1)) {

                            sendCocktailMms();
                        }
                        break;


                    case 191:

                        if (transition((byte) 1)) {

                            openShoppingList();
                        }
                        break;


                    case 203:

                        if (transition((byte) 1)) {

                            saveQuantities();
                        }
                        break;


                    case 212:

                        if (transition((byte) 1)) {

                            removeFromShoppingList();

                        }
                        break;


                    case 218:

                        if (transition((byte) 1)) {

                            clearShoppingList();

                        }
                        break;


                    case 226:

                        if (transition((byte) 1)) {

                            loadShoppingSummary();
                        }
                        break;


                    case 232:

                        if (transition((byte) 1)) {

                            addCurrentToShoppingList();
                        }
                        break;


                    case 242:

                        if (transition((byte) 1)) {

                            sendShoppingListMms();
                        }
                        break;


                    case 252:

                        if (transition((byte) 1)) {

                            // The current cocktail is fetched through AppController.getDataStore
                            // rather than the store field.
                            AppController.assets.showEditForm(
                                    AppController.getDataStore().getCurrent());
                        }
                        break;


                    case 257:

                        if (transition((byte) 1)) {

                            AppController.assets.saveCocktail();
                        }
                        break;


                    case 262:

                        if (transition((byte) 1)) {

                            startCamera();

                        }
                        break;


                    case 278:

                        if (transition((byte) 1)) {

                            saveIngredient();

                        }
                        break;


                    case 307:

                        if (transition((byte) 1)) {

                            saveStep();

                        }
                        break;


                    case 309:

                        if (transition((byte) 1)) {

                            // ingredientIndex keeps three strings per ingredient with the number
                            // first, so list row 2 reads slot 6.
                            int num = Integer.parseInt(store.
                                    ingredientIndex[AppController.menus.excludedList.
                                            getSelectedIndex() * 3]);
                            store.loadIngredientDetails(num);
                        }
                        break;


                    case 317:

                        if (transition((byte) 1)) {

                            deleteSelectedStep();
                        }
                        break;


                    case 323:

                        if (transition((byte) 1)) {

                            deleteSelectedIngredient();
                        }
                        break;


                    case 333:

                        if (transition((byte) 1)) {

                            // The pack list is shown before its cocktails are loaded for the pack
                            // in navStack[2][1].
                            AppController.menus.showPackList();
                            store.loadPackCocktails(
                                        AppController.navStack[2][1]);
                        }
                        break;


                    case 339:

                        if (transition((byte) 1)) {
                            try {

                                // typeIndex holds three strings per category with the number
                                // first. The selected row times 3 points at that number, and the
                                // same slot is passed as the third argument.
                                int numberIdx = AppController.menus.selectedIndex * 3;
                                // Lowercasing before capitalizeWords means the stored name does
                                // not depend on how the letters were typed.
                                String name = AppController.
                                        capitalizeWords(Assets.
                                        renameField.getString().toLowerCase());

                                // compute index position
                                int position = store.renameCategory(Integer.
                                            parseInt(store.typeIndex[numberIdx]),
                                            name,
                                            numberIdx);

                                if (position != -1) {

                                    // renameCategory returns the new slot in typeIndex, and
                                    // dividing by 3 gives the list row; for example, slot 9 is row
                                    // 3. The old row is deleted and the name inserted at that row,
                                    // or appended when the row is past the end.
                                    int listIdx = position / 3;
                                    // update ui item
                                    AppController.menus.browseList.delete(
                                            AppController.menus.selectedIndex);

                                    if (listIdx >= AppController.menus.browseList.size())
                                        AppController.menus.browseList.append(name, null);
                                    else
                                        AppController.
                                            menus.browseList.insert(listIdx, name, null);

                                    AppController.menus.browseList.setSelectedIndex(listIdx, true);

                                    // update parent
                                    AppController.
                                            assets.editForm.addCommand(Assets.backCommand);
                                    AppController.
                                            assets.editForm.removeCommand(Assets.cancelCommand);

                                    // This case pauses AppController.loader instead of calling its
                                    // own requestPause. A rename that returns -1 changes no UI and
                                    // pauses nothing.
                                    AppController.loader.requestPause();
                                }
                            }
                            catch (RecordStoreFullException ex) {
                                setPendingValue(-12);
                            }
                            catch (Exception ex) {
                                setPendingValue(-3);
                            }
                            finally {
                                // The buffer is reset and the pack store closed on every path.
                                store.buffer.reset();
                                try {
                                    RecordStoreManager.getInstance().closeStore(CocktailStore.packStoreName);
                                }
                                catch (Exception ex) {}
                            }
                        }
                        break;


                    case 349:

                        if (transition((byte) 1)) {
                            try {

                                String name = AppController.
                                        capitalizeWords(Assets.
                                        newNameField.getString().toLowerCase());

                                int result = store.addCategory(name);
                                // A result of -99 leaves the UI as it was. Any other value swaps
                                // cancel for back on the list form.
                                if (result != -99) {
                                    // In mode 6 typeGroup is not touched, so only the command swap
                                    // happens.
                                    if (AppController.mode != 6) {
                                        // update ui item
                                        Assets.typeGroup.append(name, null);
                                        Assets.
                                                typeGroup.
                                                setSelectedIndex(Assets.
                                                typeGroup.size() - 1, true);
                                        Assets.
                                                typeGroup.removeCommand(Assets.
                                                selectCommand);
                                    }
                                    // update parent
                                    AppController.
                                            assets.listForm.
                                            addCommand(Assets.backCommand);
                                    AppController.
                                            assets.listForm.
                                            removeCommand(Assets.cancelCommand);
                                }
                            }
                            catch (RecordStoreFullException ex) {
                                setPendingValue(-12);
                            }
                            catch (Exception ex) {
                                setPendingValue(-3);
                            }
                            finally {
                                try {
                                    RecordStoreManager.getInstance().closeStore(CocktailStore.packStoreName);
                                }
                                catch (Exception ex) {}
                            }
                        }
                        break;


                    case 353:

                        if (transition((byte) 1)) {

                            try {

                                // The index array is captured before deletePack so the slot of the
                                // selected category can still be read from it.
                                String[] oldArray = store.typeIndex;
                                int selected = AppController.menus.selectedIndex * 3;
                                int type = Integer.parseInt(oldArray[selected]);

                                store.deletePack(type);

                                // The index array is shrunk locally only if deletePack left the
                                // state at 1. Otherwise the list is reloaded and transition 3 is
                                // taken.
                                if (getCurrentState() == 1) {
                                    int newCount = store.typeCount;

                                    // A count of 3 means one category was left, so deleting it
                                    // empties the index by setting the count alone.
                                    if (newCount == 3) {
                                        store.typeCount = 0;
                                    }
                                    else {

                                        // Removes the three slots at selected. With typeCount 9
                                        // and row 1, selected is 3, slots 0 to 2 are kept and
                                        // slots 6 to 8 move to 3 to 5. With row 2, selected is 6
                                        // and no tail copy happens.
                                        int sLen = selected;

                                        String[] newArray = new String[newCount - 3];
                                        System.arraycopy(oldArray, 0, newArray, 0, sLen);

                                        if (sLen + 4 < newCount)
                                            System.arraycopy(oldArray, sLen + 3, newArray, sLen, newCount - (sLen + 3));

                                        store.typeCount = newCount - 3;

                                        store.typeIndex = newArray;
                                    }

                                    // update ui item
                                    AppController.menus.browseList.delete(AppController.menus.selectedIndex);

                                    AppController.menus.loadCocktailList();

                                    // reload main commands
                                    AppController.menus.addMainCommands();

                                    finish();
                                }
                                else {
                                    AppController.menus.loadCocktailList();
                                    transition((byte) 3);
                                }

                            }
                            catch (Exception ex) {
                                // An exception anywhere in the deletion takes transition 5 without
                                // a pending value.
                                transition((byte) 5);
                            }
                            finally {

                                // As in the cocktail delete, the buffer, stores and cache store
                                // are released and a collection requested whatever happened.
                                store.buffer.reset();
                                store.closeStores();

                                try {
                                    RecordStoreManager.getInstance().closeStore(CocktailStore.cacheStoreName);
                                }
                                catch (Exception ex) {}
                                // clean heap
                                System.gc();
                            }
                        }
                        break;


                    case 384:

                        if (transition((byte) 1)) {

                            // State 384 does nothing but finish.
                            finish();
                        }
                        break;


                    default:
                        break;

                }//end switch
                }
                catch (Exception ex) {
                    setPendingValue(-3);
                }

            } // end while

        }
        catch (Exception ex) {
            // Only an exception outside the inner try, such as an interrupt during the sleep,
            // reaches here, and it ends the thread.
            return;
        }

    }



    /**
     * A camera that fails to start goes to state 5 with no pending value.
     */
    public final void startCamera() {

        try {
            AppController.mainCanvas.startCamera();

            finish();
        }
        catch (Exception ex){
            transition((byte) 5);
        }
    }



    /**
     * Adds a new step when storedName is null; otherwise renames the selected one, updating
     * selectedItems and the current cocktail's first matching step. Input status 0
     * and -2 are both accepted.
     */
    public final void saveStep() {

        int selected = 0;
        byte status = AppController.assets.validateField(Assets.valueField);
        if (status != 0 && status != -2) {
            setPendingValue(5);
            return;
        }

        // When a rename would give the same text as the selected row, ignoring case, nothing is
        // written and the thread just pauses.
        if (store.storedName != null && AppController.
                menus.stepPickList.size() > 0 &&
                AppController.menus.stepPickList.getString(AppController.
                menus.stepPickList.getSelectedIndex()).
                equalsIgnoreCase(Assets.valueField.getString())) {
            requestPause();
            return;
        }

        // New and renamed steps both get the name lowercased and then passed through
        // capitalizeWords.
        String name = AppController.capitalizeWords(Assets.valueField.getString().toLowerCase());

        if (store.storedName == null) {

            status = store.addStep(name);

            // Only status 1 from addStep counts as added.
            if (status == 1) {

                // The new step is appended and selected as the last row, and the list form gets
                // its back command restored.
                AppController.menus.stepPickList.append(name, null);

                AppController.
                        menus.stepPickList.setSelectedIndex(AppController.
                        menus.stepPickList.size() - 1, true);

                AppController.
                        assets.restoreBackCommand(AppController.assets.listForm);
            }
        }
        else {
            selected = AppController.
                    menus.stepPickList.getSelectedIndex();
            String oldName = AppController.
                    menus.stepPickList.getString(selected);

            // If renameStep returns -1, the list, selectedItems and the current cocktail stay
            // unchanged.
            int renamed = store.renameStep(name, oldName);

            if (renamed != -1) {
                // The row is deleted and reinserted at the same index, so the selection stays on
                // the renamed step.
                AppController.menus.stepPickList.delete(selected);

                AppController.
                    menus.stepPickList.insert(selected, name, null);

                AppController.
                    menus.stepPickList.setSelectedIndex(selected, true);

                // Only the first equal entry in selectedItems is replaced, matched exactly, while
                // the current cocktail's names are matched ignoring case.
                int found = app.selectedItems.indexOf(oldName);
                if (found > -1) {
                    app.selectedItems.setElementAt(name, found);
                }

                if (store.getCurrent() != null) {

                    String[] ingredients = store.getCurrent().names;

                    if (ingredients != null) {
                        String ingredient;
                        int len = ingredients.length;

                        for (int e = 0; e < len; e++) {

                            ingredient = ingredients[e];

                            if (oldName.equalsIgnoreCase(ingredient)) {
                                store.getCurrent().names[e] = name;
                                break;
                            }
                        }
                    }

                }
                AppController.
                            assets.restoreBackCommand(AppController.assets.listForm);
            }
        }
    }



    /**
     * Builds a fresh ItemData from the value field and the unit choice. It then adds it when
     * store.ingredient is null, or otherwise updates the selected ingredient while keeping its
     * flags and number.
     */
    public final void saveIngredient() {
        /*
         * Add a new ingredient or update the selected one
         */
        int selected = 0;
        int number = 0;

        byte status = AppController.assets.validateField(Assets.valueField);

        if (status != 0 && status != -2) {
            setPendingValue(5);
            return;
        }

        ItemData existing = store.ingredient;

        if (existing == null) {

            ItemData item = new ItemData();

            item.setText(AppController.capitalizeWords(Assets.valueField.getString().toLowerCase()));

            // unit item
            selected = Assets.unitGroup.getSelectedIndex();
            // The unit code is the chosen radio index plus one: index 0 gives code 1, and index 2
            // gives code 3.
            number = selected + 1;

            item.setTypeCode((byte) number);
            // New ingredients always start with flags 1.
            item.setFlags((byte) 1);

            // A returned row at or past the end of excludedList is appended rather than inserted.
            // A result of -1 leaves the list untouched.
            int index = store.addIngredient(item);

            if (index != -1) {

                if (index >= AppController.menus.excludedList.size())
                    AppController.menus.excludedList.append(item.getText(), null);
                else
                    AppController.menus.excludedList.insert(index, item.getText(), null);

                AppController.menus.excludedList.setSelectedIndex(index, true);

                AppController.assets.restoreBackCommand(AppController.assets.listForm);

            }

        } else {

            ItemData item = new ItemData();

            item.setText(AppController.capitalizeWords(Assets.valueField.getString().toLowerCase()));

            // unit item
            selected = Assets.unitGroup.getSelectedIndex();
            number = selected + 1;

            item.setTypeCode((byte) number);
            item.setFlags(store.ingredient.getFlags());
            item.setNumber(store.ingredient.getNumber());

            // The list row times 3 gives the slot in the store's three-strings-per-entry
            // ingredient index.
            int index = store.updateIngredient(item, AppController.menus.excludedList.getSelectedIndex() * 3);

            if (index != -1) {

                // The old row is removed first, then the updated name is placed at the returned
                // row and selected.
                AppController.menus.excludedList.delete(AppController.menus.excludedList.getSelectedIndex());

                if (index > AppController.menus.excludedList.size())
                    AppController.menus.excludedList.append(item.getText(), null);
                else
                    AppController.menus.excludedList.insert(index, item.getText(), null);

                AppController.menus.excludedList.setSelectedIndex(index, true);

                // update the input fields that use this ingredient
                int active = app.items.size();

                InputField field;
                for (int i = 0; i < active; i++) {
                    field = (InputField) app.items.elementAt(i);
                    if (field.item.getNumber() == item.getNumber()) {
                        field.item = item;
                        field.textField.
                                setLabel(app.getEngine().
                                formatLabel(item.getText(), item.getTypeCode()));

                        try {
                        // The old field is kept as parent only so its label can be copied into the
                        // replacement TextField.
                        Item parent = field.textField;
                        // Unit code 3 gets an empty free-text field of up to 50 characters. Any
                        // other code gets a decimal field of up to 7 characters that keeps its
                        // text, reset to 0 when it does not parse; for example, a bit becomes 0.
                        int inputType = item.getTypeCode() != 3 ? TextField.DECIMAL : TextField.ANY;
                        if (item.getTypeCode() != 3) {
                            try {
                                Double.parseDouble(field.textField.getString());
                            }
                            catch (Exception ne) {
                                field.textField.setString("0");
                                field.hint = "0";
                            }
                            field.textField = new TextField(
                                    parent.getLabel(),
                                    field.textField.getString(),
                                    7,
                                    inputType);

                        } else {
                            field.textField = new TextField(
                                    parent.getLabel(),
                                    "",
                                    50,
                                    inputType);
                            field.hint = "";
                        }
                    }
                        catch (Exception ex) {
                        }
                    }
                }

                AppController.assets.restoreBackCommand(AppController.assets.listForm);

            }
        }

    }



    /**
     * stepIndex holds two strings per entry and the first is the key. The name is removed from
     * selectedItems, the list, and the current cocktail's ingredients.
     */
    public final void deleteSelectedStep() {
        /*
         * Remove the step from the selected list
         */

        try {
            int selected = AppController.menus.stepPickList.getSelectedIndex();
            // The step number comes from slot selected*2, so row 3 reads slot 6, and
            // removeCocktailFromIngredient receives both that number and the row.
            int hnr = Integer.parseInt(store.stepIndex[selected * 2]);
            store.removeCocktailFromIngredient(hnr, selected);

            String value = AppController.menus.stepPickList.getString(selected);
            // selectedItems drops the first entry equal to the row text, matched exactly.
            app.selectedItems.removeElement(value);

            AppController.menus.stepPickList.delete(selected);

            if (store.getCurrent() != null) {
                String[] ingredientList = store.getCurrent().names;
                // remove from current cocktail

                String[] newList = null;
                int i = -1;
                if (ingredientList != null) {

                    int len = ingredientList.length;
                    int idx = 0;

                    for (int c = 0; c < len; c++) {
                        idx = c;
                        String next = ingredientList[c];

                        // The current cocktail's names are matched ignoring case, and only the
                        // first match is removed.
                        if (value.equalsIgnoreCase(next)) {
                            i = idx;
                            break;
                        }
                    }

                    if (i != -1) {

                        // For example, four names with a match at 1 copy name 0, then names 2 and
                        // 3 into places 1 and 2 of a three-slot array.
                        newList = new String[len - 1];

                        System.arraycopy(ingredientList, 0, newList, 0, i);

                        if (i + 1 < len)
                            System.arraycopy(ingredientList, i + 1, newList, i, len - 1 - i);

                        store.getCurrent().names = newList;
                    }
                }
            }

            requestPause();
        }
        catch (Exception ex) {

            // Any failure, including a step number string that does not parse, is reported as -3.
            setPendingValue(-3);
        }
    }



    public final void deleteSelectedIngredient() {
        /*
         * Delete the selected ingredient and its input field
         */

        try {
            int selected = AppController.menus.excludedList.getSelectedIndex();
            // The number is read before deleting so matching input fields can still be found
            // afterwards. Only result 1 from deleteIngredient updates the list and fields and
            // pauses.
            int key = Integer.parseInt(store.ingredientIndex[selected * 3]);

            byte result = store.deleteIngredient(selected);

            if (result == 1) {

                AppController.menus.excludedList.delete(
                    AppController.menus.excludedList.getSelectedIndex());

                Vector items = app.items;
                int low = items.size();

                InputField field;
                // Only the first input field with that number is removed. The loop stops there, so
                // the indices that shift after removeElementAt do not matter.
                for (int i = 0; i < low; i++) {
                    field = (InputField) items.elementAt(i);
                    if (field.item.getNumber() == key) {
                        items.removeElementAt(i);
                        break;
                    }
                }
                requestPause();
                return;
            }
        }
        catch (Exception ex) {

            setPendingValue(-3);
        }
    }

}
