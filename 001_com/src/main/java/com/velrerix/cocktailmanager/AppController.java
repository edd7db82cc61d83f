/*
 * Runs the MIDlet's whole screen flow as one numbered state machine. The constructor starts a
 * thread that loops in run on the static state, handles one case per pass and sleeps about 10 ms.
 * Each case draws a screen, starts work on the CocktailWorker loader, or waits on a timer. Every
 * write to state goes through the synchronized tryChangeState, which succeeds only while state
 * still equals the value the caller expected, so the loop and handleMessage can both move the
 * machine without one change overwriting the other. Work usually takes two states: an entry state
 * that calls advanceIfIdle, then a result state that reads loader.consumeStatus through
 * routeByMode or a routeAfter method; alert states start a three-second timer with markTime. The
 * class also loads shared images and feature flags, plays a MIDI theme, keeps a ten-row navigation
 * stack and has string helpers that share one static StringBuffer.
 */
package com.velrerix.cocktailmanager;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStoreFullException;

import com.velrerix.framework.Settings;
import com.velrerix.framework.StateThread;
import com.velrerix.framework.bt.BluetoothDiscovery;
import com.velrerix.framework.bt.BluetoothServer;
import com.velrerix.framework.io.Message;
import com.velrerix.framework.io.MessageStreamConnection;
import com.velrerix.framework.utils.LocaleStrings;

/**
 * Implements Runnable for the state loop in run, and PlayerListener so that playerUpdate can
 * release the theme player when the tune ends. Nearly all fields are static and the constructor
 * overwrites the static midlet, display and canvas references, so the statics hold whichever
 * instance was built last.
 */
public final class AppController implements Runnable, PlayerListener
{

    // State machine for the application screens and thread actions
    public static short state = -9999;
    /**
     * Marks which flow reached the shared wait states. Case 119 sets it to 119, case 115 resets it
     * to -1000 once it has routed to 112, and case 230 tests it for 18.
     */
    public static short waitState = -1000;
    /**
     * Read only by case 194, where the value 190 selects the first group of messages and any other
     * value selects the second.
     */
    public static short savedState = -1000;
    public static CocktailManagerMIDlet midlet;
    private static Display display;
    /**
     * Loop thread running run; it is started at the end of the constructor and ends when state
     * drops to -99 or below or a case throws.
     */
    public Thread thread;
    /**
     * Background worker shared by all work states. advanceIfIdle moves on only when loader.reset()
     * returns true, result states read its outcome through consumeStatus, and run sets this field
     * to null on exit.
     */
    public static CocktailWorker loader;
    public static MainCanvas mainCanvas;
    /**
     * Settings object built in the constructor; setMusicEnabled reads its switch 0.
     */
    private static Settings engine;

    // Bluetooth wrapper objects
    public static BluetoothDiscovery btClient;
    /**
     * Released by closeBtSession, which stops it and sets it to null, so a second call does
     * nothing.
     */
    public static BluetoothServer btSession;

    // Navigation stack for saving screen
    public static int[][] navStack = new int[10][2];
    /**
     * Index of the next navStack row that pushNav writes. navStack has 10 rows of {cur, counter},
     * so navDepth must stay between 0 and 9 whenever a row is read or written.
     */
    public static byte navDepth = 0;

    // Images used by the screens
    public static Image backgroundImage,
            bluetoothIcon,
            triangleImage,
            receiveImage,
            sendImage,
            sampledIcon,
            sortImage,
            categoryImage,
            starImage,
            packImage,
            logoImage;

    // Timing variable used to track length of state durations
    private static long startTime;
    // Enables reading the bluetooth compatibility list from the JAD
    public boolean bluetooth = false;

    // User interface screens ( alerts manages the alert boxes )
    static NavigationAlert alerts;
    /**
     * Menu screens, built in loadResources; states 17, 160 and 173 show its lists directly.
     */
    static CocktailMenuScreens menus;
    static SelectionList selectionList;
    static Assets assets;

    /**
     * Checked at the top of every loop pass. While it is true the loop only sleeps in 10 ms steps
     * and runs no case. Change it through setPaused so that the message connection pauses as well.
     */
    private static boolean paused = false;
    /**
     * Set by attachHandler when open returns 0 and cleared by closeHandler. While it is null,
     * sendMessage drops every message.
     */
    public MessageStreamConnection ioHandler;
    // Theme music player
    public Player player;
    /**
     * Taken from the player in playTheme and cleared by stopTheme; while it is null, adjustVolume
     * does nothing.
     */
    private VolumeControl volumeControl;

    // Data store object
    private static CocktailStore dataStore;

    // Shared buffer for string building
    public static StringBuffer sb = new StringBuffer();
    /**
     * Peer name taken from handleMessage case 2; states 95 and 124 add it to their alert text.
     */
    public String peerName;
    /**
     * Handshake verdict: 0 while undecided, 1 when accepted, -1 when rejected. handleMessage cases
     * 1 and 2 set it, and routeToContent in state 91 reads it.
     */
    public static byte contentStatus;
    /**
     * Peer version string taken from the handshake table under Constants.versionKey.
     */
    private String versionStr;
    /**
     * Gates states 122 and 123: while it is false they redraw but never call advanceIfIdle, so the
     * flow stays put.
     */
    public static boolean resume = false;
    /**
     * Rank images loaded by loadResources; index i holds the picture named rank(i+1).
     */
    public static Image[] cocktailImages;
    public static MmsMessenger mmsMessenger;
    public static ShoppingListStore shoppingList;
    public static IngredientForm ingredientForm;
    /**
     * Selects between flows in states 42, 90 and 123; the values tested there are 5 and 6.
     */
    public static byte mode = -1;
    private String alertText;
    public Vector items = new Vector();
    public Vector selectedItems = new Vector();
    /**
     * Handshake parameter table. Each message of type 1 or 2 replaces it with the table the peer
     * sent.
     */
    private Hashtable threadParams = new Hashtable();
    /**
     * Set by the class probes in loadResources; each flag is true only when every class probed for
     * it loaded without an exception.
     */
    public static boolean bluetoothAvailable, mmsAvailable;
    /**
     * Handshake arrival flag: state 75 clears it, handleMessage case 1 sets it, and state 505
     * waits for it before moving to 506.
     */
    public static boolean hasData;
    /**
     * The peer's choice from handleMessage case 2. Once state 509's timer runs out, a value of -1
     * leads to 122; any other value is sent back as message 3, then the flow moves to 91.
     */
    public static byte selectionCode = -1;
    /**
     * Entries from the JAD's BT-CompatableList, filled by parseBtList; it is created only when the
     * Bluetooth class resolves.
     */
    Vector devices;

    /**
     * The canvas exists before state 1 is set and shown, and the loop thread starts only after the
     * loader has been created and linked to the canvas, because the first cases call canvas
     * methods. Passing the current state as the expected value makes the move to 1 succeed unless
     * another thread changes state in between.
     */
    public AppController(CocktailManagerMIDlet midlet) throws Exception
    {
        AppController.midlet = midlet;
        display = Display.getDisplay(midlet);
        mainCanvas = new MainCanvas(this);
        tryChangeState((short) 1, state);
        display.setCurrent(mainCanvas);
        engine = new Settings(this);
        loader = CocktailWorker.getInstance(this);
        mainCanvas.navigator = loader;
        thread = new Thread(this);
        thread.start();
        // alerts is created after the thread starts. Any run() case that calls it before
        // this line would hit a null reference.
        alerts = new NavigationAlert(this);
    }

    /**
     * Builds strings, commands, stores, screens and images in a fixed order and probes the
     * optional APIs. It reports failure only through the loader: a RecordStoreFullException stores
     * -12 and any other exception stores -3, and every later step in the outer try is then
     * skipped. Image.createImage throws when a resource is missing, so a missing picture ends up
     * on the -3 path.
     */
    public final void loadResources()
    {
        try
        {
            // Loaded first, before any command, menu or screen is built.
            LocaleStrings.getInstance();
            alerts.initCommands();
            logoImage = Image.createImage("/res/icon.png");
            sampledIcon = Image.createImage("/res/SampledIcon.png");
            mainCanvas.createCommands();
            shoppingList = new ShoppingListStore(this);
            dataStore = new CocktailStore(this);
            menus = new CocktailMenuScreens(this);
            // Restarts the shared timer just before refreshPackState, so the next getElapsed check
            // measures from this point.
            markTime();
            dataStore.refreshPackState();
            menus.setupCommands();

            // Determine whether the bluetooth support is available
            try
            {
                // The flag is set to true first and cleared in the catch. Class.forName throws
                // ClassNotFoundException when the Bluetooth API is absent, so the flag stays true
                // only if the class resolves and the JAD parsing after it throws nothing.
                bluetoothAvailable = true;
                Class.forName("javax.bluetooth.LocalDevice");
                devices = new Vector();
                // Read app compatible list from jad
                if (this.bluetooth)
                {
                    // Runs only when the bluetooth field is true; its initializer is false. If
                    // BT-Version is missing, appVersion becomes null, parseVersion then throws in
                    // handleMessage case 1, and that case rejects every peer.
                    Constants.appVersion = midlet.getAppProperty("BT-Version");
                    String compatableList = midlet.getAppProperty("BT-CompatableList");
                    // Both attributes must be present. Otherwise compatibleVersions is not built
                    // here, and handleMessage case 1 then rejects any peer older than this build.
                    if (Constants.appVersion != null && compatableList != null)
                    {
                        parseBtList(compatableList);
                        int len;
                        // Copies the parsed entries into a String array. Example: the attribute
                        // "a,b," yields two entries, "a" and "b".
                        Constants.compatibleVersions = new String[len = devices.size()];
                        for (int i = 0; i < len; ++i)
                        {
                            Constants.compatibleVersions[i] = (String) devices.elementAt(i);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                bluetoothAvailable = false;
            }

            // Determine whether the mms support is available
            try
            {
                // Same probe pattern for the messaging API: all three classes must load for
                // mmsAvailable to stay true.
                mmsAvailable = true;
                Class.forName("javax.wireless.messaging.MessageConnection");
                Class.forName("javax.wireless.messaging.MultipartMessage");
                Class.forName("javax.wireless.messaging.MessagePart");
            }
            catch (Exception e)
            {
                mmsAvailable = false;
            }

            // Images used by the rest of application
            triangleImage = Image.createImage("/res/triangle.png");
            // Loaded after both probes, so their flags are already set even if an image fails here
            // and the outer catch runs.
            starImage = Image.createImage("/res/star.png");
            packImage = Image.createImage("/res/pack.png");
            sendImage = Image.createImage("/res/sendcocktail.png");
            categoryImage = Image.createImage("/res/category.png");
            receiveImage = Image.createImage("/res/receivecocktail.png");
            bluetoothIcon = Image.createImage("/res/bluetoothicon.png");
            sortImage = Image.createImage("/res/sort-by-ingredients.png");
            // The rank images: the detail form and the rating list need them before a browse by
            // rating has loaded them (loadRankImages then keeps these)
            cocktailImages = new Image[5];
            // Five passes, building the names rank1 to rank5.
            for (int i = 0; i < 5; ++i)
            {
                cocktailImages[i] = Image.createImage("/res/rank" + (i + 1) + ".png");
            }

            // Create the screens for the application
            selectionList = new SelectionList(this);
            // The screens are built after the images and stores above; a failure before this point
            // leaves selectionList and the screens after it unset.
            assets = new Assets(this);
            SettingsForm.getOrCreate(this);
            ingredientForm = new IngredientForm();
        }
        catch (RecordStoreFullException es)
        {
            // A full record store gets its own code so that later states can show a different
            // message; state 19 and several result states test this same -12.
            loader.setPendingValue(-12);
        }
        catch (Exception e)
        {
            // Every other failure, including a missing image, ends here with -3.
            loader.setPendingValue(-3);
        }

    }

    /**
     * Pauses the state loop and MessageStreamConnection together. The loop thread stays alive and
     * checks the flag every 10 ms until it is cleared.
     */
    public static final void setPaused(boolean paused)
    {
        AppController.paused = paused;
        MessageStreamConnection.setPaused(paused);
    }

    public static final boolean isPaused()
    {
        return paused;
    }

    public final Settings getEngine()
    {
        return engine;
    }

    public final BluetoothDiscovery getBtClient()
    {
        return btClient;
    }

    public static final CocktailStore getDataStore()
    {
        return dataStore;
    }

    /**
     * Lazily creates the messenger on first use. Case 187 uses mmsMessenger directly and depends on
     * it having been created here before.
     */
    public final MmsMessenger getMmsMessenger()
    {
        if (mmsMessenger == null)
        {
            mmsMessenger = new MmsMessenger(this);
        }
        return mmsMessenger;
    }

    public final CocktailWorker getLoaderInstance()
    {
        return loader;
    }

    public static final Display getDisplay()
    {
        return display;
    }

    public final MainCanvas getMainCanvas()
    {
        return mainCanvas;
    }

    public final CocktailManagerMIDlet getMidlet()
    {
        return midlet;
    }

    /**
     * Stops the server and forgets it; states 83 and 123 call this before they move on.
     */
    public final void closeBtSession()
    {
        if (btSession != null)
        {
            btSession.stop();
            btSession = null;
        }
    }

    /**
     * Each pass runs at most one case and then sleeps 10 ms, so a state that does not change runs
     * its case again up to about a hundred times a second. Entry states therefore guard one-off
     * work with advanceIfIdle or tryChangeState. An exception thrown by any case leaves the loop
     * through the outer catch, which also skips the loader shutdown at the end.
     */
    public final void run()
    {
        try
        {
            // Setting state to -99 or below stops the machine; routeByMode treats -99 as "no
            // route", so it never moves there.
            while (state > -99)
            {
                // While paused, no case runs and this 10 ms sleep stands in for the one at the end
                // of the pass.
                if (paused)
                {
                    Thread.sleep(10);
                    continue;
                }

                // States with no case here, such as 18, 31 or 43, fall into default and idle until
                // something else calls tryChangeState.
                switch (state)
                {
                    // Startup chain 1 to 7: each state runs one canvas update or poll step plus
                    // handleKeys. No line in this class moves between these states.
                    case 1:
                        mainCanvas.updateStartup();
                        mainCanvas.handleKeys();
                        break;

                    case 2:
                        mainCanvas.updateSiemensSplash();
                        mainCanvas.handleKeys();
                        break;

                    case 3:
                        mainCanvas.pollSiemensSplash();
                        mainCanvas.handleKeys();
                        break;

                    case 4:
                        mainCanvas.updateSoftexSplash();
                        mainCanvas.handleKeys();
                        break;

                    case 5:
                        mainCanvas.pollSoftexSplash();
                        mainCanvas.handleKeys();
                        break;

                    case 6:
                        mainCanvas.updateAppSplash();
                        mainCanvas.handleKeys();
                        break;

                    case 7:
                        mainCanvas.pollAppSplash();
                        mainCanvas.handleKeys();
                        break;

                    // General data error alert
                    case 8:
                        // markTime before showError starts the clock that state 9 reads.
                        markTime();
                        alerts.showError();
                        break;

                    // Quit after the error alert has been shown
                    case 9:
                        // More than 2999 ms means at least 3000 ms since the last markTime.
                        if (getElapsed() > 2999)
                        {
                            midlet.quit();
                        }
                        break;

                    // Pack installation warning
                    case 10:
                        // Restarts the shared timer that the following wait state measures from.
                        markTime();
                        alerts.showWarning();
                        break;

                    // Low memory wait
                    case 11:
                        // Measures from the last markTime, whichever state called it; if that call
                        // was long ago, the wait ends at once.
                        if (getElapsed() > 2999)
                        {
                            tryChangeState((short) 17, (short) 11);
                        }
                        break;

                    // Entry pattern, repeated below with small changes: clear the canvas lines,
                    // set string 8 as the title, then advanceIfIdle moves to 15 only when
                    // loader.reset() returns true. Until then 14 runs again each tick and clears
                    // the lines again.
                    case 14:
                        mainCanvas.setFullScreenMode(false);
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        advanceIfIdle((short) 15, (short) 14);
                        mainCanvas.refresh();
                        mainCanvas.handleKeys();
                        break;

                    case 15:
                        // Result state; the canvas method reads the outcome and picks the next
                        // state.
                        mainCanvas.packInstallResults();
                        mainCanvas.handleKeys();
                        break;

                    // Display the cocktail list
                    case 17:
                        // Shows the cocktail list and parks in 18, which has no case, so the loop
                        // idles until something else changes state.
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        mainCanvas.removeBackCommand();
                        mainCanvas.setFullScreenMode(false);
                        display.setCurrent(menus.cocktailList);
                        tryChangeState((short) 18, (short) 17);
                        break;

                    // The codes -3 and -12 match the values loadResources hands the loader on a
                    // general failure and on a full record store; -13 adds string 87 before string
                    // 9.
                    case 19:
                        if (StateThread.getPendingValue() == -3)
                        {
                            alerts.showInfo((short) 19, (short) 20,
                                    LocaleStrings.getString(37),
                                    LocaleStrings.getString(150));
                            break;
                        }
                        if (StateThread.getPendingValue() == -12)
                        {
                            alerts.showInfo((short) 19, (short) 20,
                                    LocaleStrings.getString(37),
                                    LocaleStrings.getString(9));
                            break;
                        }
                        if (StateThread.getPendingValue() == -13)
                        {
                            alerts.showInfo((short) 19, (short) 20,
                                    LocaleStrings.getString(37),
                                    LocaleStrings.getString(87) + " " + LocaleStrings.getString(9));
                        }
                        // Any other pending value shows nothing, and 19 stays set.
                        break;

                    // Key -12 (end) on a logo ends the program
                    case 21:
                        midlet.quit();
                        break;

                    // Same entry pattern as 14. setCurrent is called only when the canvas is not
                    // already the current displayable.
                    case 22:
                        mainCanvas.removeBackCommand();
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        advanceIfIdle((short) 23, (short) 22);
                        mainCanvas.refresh();
                        break;

                    case 23:
                        // Example: routeByMode(23, 24, 25, -99) moves to 24 on status 4 and to 25
                        // on status 5. Status 3 has no route, and a negative status means no
                        // result yet, so 23 runs again next tick.
                        routeByMode((short) 23, (short) 24, (short) 25, (short) -99);
                        mainCanvas.refresh();
                        break;

                    case 24:
                        // Lines are cleared between showing the image and the move to 27, so the
                        // detail load in 27 starts from an empty canvas.
                        assets.showImage();
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        tryChangeState((short) 27, (short) 24);
                        break;

                    case 25:
                        // Alert and menu cases like this one call their show method on every tick
                        // while the state is unchanged; none of them moves the state here.
                        alerts.showNoPicture();
                        break;

                    case 27:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        // Entry step for the detail load; 28 reads its outcome.
                        advanceIfIdle((short) 28, (short) 27);
                        break;

                    case 28:
                        // Result state of the detail load started by 27.
                        mainCanvas.cocktailDetailsResults();
                        break;

                    case 30:
                        assets.showDetail();
                        break;

                    case 32:
                        // Single-call cases like this one leave the next transition to the called
                        // method; the loop only repeats the call.
                        menus.showBrowseMenu();
                        break;

                    case 34:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        // Unlike the entry states above, there is no advanceIfIdle here; this loop
                        // never moves 34 to 35.
                        mainCanvas.ingredientPickerInit();
                        break;

                    case 35:
                        mainCanvas.ingredientPickerResults();
                        break;

                    case 37:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        mainCanvas.ingredientSearchInit();
                        break;

                    case 38:
                        mainCanvas.ingredientSearchResults();
                        break;

                    case 42:
                        // Only modes 5 and 6 have text; any other mode shows nothing, and 42 stays
                        // set.
                        if (mode == 5)
                        {
                            alerts.showInfo((short) 42, (short) 43,
                                    LocaleStrings.getString(153),
                                    LocaleStrings.getString(84));
                        }
                        else if (mode == 6)
                        {
                            alerts.showInfo((short) 42, (short) 43,
                                    LocaleStrings.getString(40),
                                    LocaleStrings.getString(84));
                        }
                        break;

                    case 46:
                        // Opens the chosen result; the loop keeps calling this until state
                        // changes.
                        menus.openSelectedResult();
                        break;

                    case 49:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        // Entry step for the rating list; 50 reads the result.
                        advanceIfIdle((short) 50, (short) 49);
                        mainCanvas.refresh();
                        break;

                    case 50:
                        mainCanvas.ratingListResults();
                        break;

                    case 53:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        // With no stored results, the loader must fetch them first through
                        // advanceIfIdle. Otherwise the results already held are shown at once and
                        // the loader is not used.
                        if (dataStore.getResults().size() == 0)
                        {
                            advanceIfIdle((short) 54, (short) 53);
                        }
                        else
                        {
                            tryChangeState((short) 54, (short) 53);
                            // The state changes before the list is built, so a later tick cannot
                            // build it a second time.
                            menus.showRatingCocktails();
                        }
                        mainCanvas.refresh();
                        break;

                    case 54:
                        mainCanvas.ratingCocktailsResults();
                        break;

                    case 57:
                        // Rating screen; repeated each tick like the other single-call cases.
                        menus.showRatingScreen();
                        break;

                    case 59:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        advanceIfIdle((short) 60, (short) 59);
                        mainCanvas.refresh();
                        break;

                    case 60:
                        mainCanvas.saveRatingResults();
                        break;

                    case 62:
                        // Confirm prompt; the second argument names the follow-on state, as with
                        // every showConfirm and showInfo call below.
                        alerts.showConfirm((short) 62, (short) 63,
                                LocaleStrings.getString(77),
                                LocaleStrings.getString(243));
                        break;

                    case 64:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        advanceIfIdle((short) 65, (short) 64);
                        mainCanvas.refresh();
                        break;

                    case 65:
                        mainCanvas.deleteCocktailResults();
                        break;

                    case 67:
                        menus.showBtMenu();
                        break;

                    case 69:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        // Starts the device search after clearing old lines; 70 then polls it.
                        mainCanvas.deviceSearchInit();
                        break;

                    case 70:
                        // Keys are read first, then the 150 ms pause plus the loop's 10 ms slows
                        // polling to about six passes a second.
                        mainCanvas.handleKeys();
                        Thread.sleep(150);
                        mainCanvas.deviceSearchResults();
                        break;

                    case 72:
                        // Shown when the device search fails; repeated each tick while 72 holds.
                        alerts.showBtSearchFailed();
                        break;

                    case 74:
                        // CocktailMenuScreens.mode 0 gives the short text; any other value adds
                        // string 254 on a new line.
                        if (CocktailMenuScreens.mode == 0)
                        {
                            alerts.showInfo((short) 74, (short) 107,
                                    LocaleStrings.getString(40),
                                    LocaleStrings.getString(50));
                            break;
                        }
                        alerts.showInfo((short) 74, (short) 107,
                                LocaleStrings.getString(40),
                                LocaleStrings.getString(50) + "\n" + LocaleStrings.getString(254));
                        // Reset after use, so the longer text appears only once per setting of the
                        // mode.
                        CocktailMenuScreens.mode = 0;
                        break;

                    case 75:
                        // Cleared before connecting, so state 505 waits for a new handshake
                        // instead of acting on an old one.
                        hasData = false;
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.deviceConnectInit();
                        break;

                    case 76:
                        mainCanvas.deviceConnectResults();
                        break;

                    case 77:
                        alerts.showConnectionError();
                        break;

                    case 79:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        // Server side of the link, mirroring the client connect in 75.
                        mainCanvas.serverConnect();
                        break;

                    case 80:
                        // Runs every tick while 80 holds.
                        mainCanvas.btConnect();
                        break;

                    case 81:
                        alerts.showBtStartFailed();
                        break;

                    // Exit
                    case 83:
                        // Stops the server first; returnToBtMenu then runs on each tick until
                        // state changes.
                        closeBtSession();
                        mainCanvas.returnToBtMenu();
                        break;

                    // Invalid client session established
                    case 87:
                        // Starts the timer that 89 reads, three seconds before the move to 123.
                        markTime();
                        alerts.showInfo((short) 87, (short) 89, LocaleStrings.getString(8),
                                LocaleStrings.getString(38));
                        break;

                    // Invalid client version detected
                    case 88:
                        // Starts the timer that 90 reads.
                        markTime();
                        alerts.showInfo((short) 88, (short) 90, LocaleStrings.getString(8),
                                LocaleStrings.getString(46));
                        break;

                    // After three seconds the session falls through to 123, which decides between
                    // detail form, menu and waiting.
                    case 89:
                        if (getElapsed() > 2999)
                        {
                            tryChangeState((short) 123, (short) 89);
                        }
                        break;

                    case 90:
                        // Mode 6 goes to the selection list in 134; every other mode goes back
                        // through the entry state 92.
                        if (getElapsed() > 2999)
                        {
                            if (mode == 6)
                            {
                                tryChangeState((short) 134, (short) 90);
                                break;
                            }
                            tryChangeState((short) 92, (short) 90);
                        }
                        break;

                    case 91:
                        // Runs again each tick while contentStatus is 0, so 91 waits until a
                        // handshake verdict arrives.
                        routeToContent();
                        break;

                    case 92:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        // Entry step for the export; 93 reads the loader result.
                        advanceIfIdle((short) 93, (short) 92);
                        mainCanvas.refresh();
                        break;

                    case 93:
                        // Status 4 sends the exported cocktails (94), status 5 shows the alert in
                        // 510, and status 3 ends the link through 105.
                        routeByMode((short) 93, (short) 94, (short) 510, (short) 105);
                        mainCanvas.refresh();
                        mainCanvas.handleKeys();
                        break;

                    case 94:
                        // Runs each tick while 94 holds.
                        mainCanvas.sendExportedCocktails();
                        break;

                    case 95:
                        // peerName comes from handleMessage case 2; if none has arrived, string
                        // concatenation writes "null" into the text.
                        alerts.showConfirm((short) 95, (short) 96, LocaleStrings.getString(40),
                                LocaleStrings.getString(134) + " " + peerName + "?");
                        break;

                    case 97:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        // The back command is removed and then added once, so 98 runs with a
                        // single back command on the canvas.
                        mainCanvas.addBackCommand();
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        mainCanvas.refresh();
                        // State 98 is one of the three states where handleMessage case 4 accepts
                        // incoming data.
                        tryChangeState((short) 98, (short) 97);
                        break;

                    case 98:
                        // Waits at about six passes a second while keys and redraws go on;
                        // handleMessage case 4 moves it to 119.
                        Thread.sleep(150);
                        mainCanvas.refresh();
                        mainCanvas.handleKeys();
                        break;

                    case 99:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        advanceIfIdle((short) 100, (short) 99);
                        mainCanvas.refresh();
                        break;

                    case 100:
                        // Result state of the import started from 99.
                        mainCanvas.importPackResults();
                        break;

                    case 101:
                        markTime();
                        // The timer starts before the alert; 102 moves to 120 three seconds later.
                        alerts.showInfo((short) 101, (short) 102,
                                LocaleStrings.getString(40),
                                LocaleStrings.getString(135));
                        break;

                    case 102:
                        // Leads to the parked state 120, which shows the canvas and then idles in
                        // 121.
                        if (getElapsed() > 2999)
                        {
                            tryChangeState((short) 120, (short) 102);
                        }
                        break;

                    case 103:
                        // The timer starts after the alert here; no wait state in this class reads
                        // it for 103.
                        alerts.showConnectionLost();
                        markTime();
                        break;

                    case 105:
                        // The link has ended. This end is closed too, so that the peer's pending read
                        // ends and the peer goes on to its menu.
                        closeHandler(false);
                        // closeHandler(false) sends no message 7, unlike the close in case 128.
                        alerts.showPeerClosed();
                        markTime();
                        break;

                    case 108:
                        // The timer restarts after each call, and the call repeats every tick
                        // while 108 holds.
                        alerts.showInfo((short) 108, (short) 109,
                                LocaleStrings.getString(40),
                                LocaleStrings.getString(207));
                        markTime();
                        break;

                    case 110:
                        alerts.showConfirm((short) 110, (short) 111,
                                LocaleStrings.getString(40),
                                LocaleStrings.getString(137));
                        break;

                    case 112:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        advanceIfIdle((short) 113, (short) 112);
                        mainCanvas.refresh();
                        break;

                    case 113:
                        mainCanvas.packListResults();
                        break;

                    case 115:
                    {
                        mainCanvas.refresh();
                        byte pollResult;
                        // Only status 4 moves on: if case 119 set waitState, it is reset and the
                        // flow goes to the pack list at 112; otherwise it goes back to the menu at
                        // 83. Any other non-negative status is read and dropped, and 115 keeps
                        // polling.
                        if ((pollResult = loader.consumeStatus()) > -1 && pollResult == 4)
                        {
                            if (waitState == 119)
                            {
                                waitState = -1000;
                                tryChangeState((short) 112, (short) 115);
                                break;
                            }
                            tryChangeState((short) 83, (short) 115);
                        }
                        break;
                    }

                    case 116:
                        // Result state reached from 123 when a handler is still open.
                        mainCanvas.connectionCloseResults();
                        break;

                    case 117:
                        alerts.showConfirm((short) 117, (short) 118, LocaleStrings.getString(40),
                                LocaleStrings.getString(137));
                        break;

                    case 119:
                        // Path taken after data arrives in handleMessage case 4: mark waitState,
                        // then 122, which with resume set calls advanceIfIdle to 115, and 115 then
                        // sends the flow to 112 because of this mark.
                        Thread.sleep(150);
                        mainCanvas.refresh();
                        waitState = 119;
                        tryChangeState((short) 122, (short) 119);
                        break;

                    case 120:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        // Shows the canvas and moves to 121 in the same pass, so this setup runs
                        // once.
                        tryChangeState((short) 121, (short) 120);
                        mainCanvas.refresh();
                        break;

                    case 121:
                        // Parked: redraws every 160 ms or so and never changes state here.
                        Thread.sleep(150);
                        mainCanvas.refresh();
                        break;

                    case 122:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        mainCanvas.refresh();
                        // Without resume, 122 keeps redrawing and waits.
                        if (resume)
                        {
                            advanceIfIdle((short) 115, (short) 122);
                        }
                        break;

                    case 123:
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        mainCanvas.refresh();
                        // With an open handler, 123 waits for resume and then goes to 116. With no
                        // handler, mode 6 returns to the menu; any other mode closes the server
                        // and shows the detail form.
                        if (ioHandler != null)
                        {
                            if (resume)
                            {
                                advanceIfIdle((short) 116, (short) 123);
                            }
                            break;
                        }
                        // Mode 6 returns to the menu state 83 instead of the detail form.
                        if (mode == 6)
                        {
                            tryChangeState((short) 83, (short) 123);
                            break;
                        }
                        closeBtSession();
                        // The detail form is shown only if 123 was still current, so a change made
                        // meanwhile by another thread is not overridden.
                        if (tryChangeState((short) 31, (short) 123))
                        {
                            display.setCurrent(assets.detailForm);
                        }
                        break;

                    case 124:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        // The peer's name is appended to string 136; the timer starts after the
                        // alert.
                        alerts.showInfo((short) 124, (short) 125, LocaleStrings.getString(83),
                                LocaleStrings.getString(136) + " " + peerName);
                        markTime();
                        break;

                    case 125:
                        // Three seconds later the session moves on to 123.
                        if (getElapsed() > 2999)
                        {
                            tryChangeState((short) 123, (short) 125);
                        }
                        break;

                    case 126:
                        // Confirm prompt for ending the session; 127 follows.
                        alerts.showConfirm((short) 126, (short) 127, LocaleStrings.getString(24),
                                LocaleStrings.getString(196));
                        break;

                    case 128:
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        // Sends message 7, which makes a peer running this code move to 105 and
                        // close its link, then goes to 123.
                        sendMessage((byte) 7, null);
                        mainCanvas.refresh();
                        tryChangeState((short) 123, (short) 128);
                        break;

                    case 129:
                        // Waiting for attachHandler, which moves 129 on to 500 when open succeeds
                        // and to 103 when it fails.
                        mainCanvas.handleKeys();
                        Thread.sleep(150);
                        mainCanvas.refresh();
                        break;

                    case 130:
                        // Timer for 131, which moves to 123 after three seconds.
                        markTime();
                        alerts.showInfo((short) 130, (short) 131,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(246));
                        break;

                    case 131:
                        if (getElapsed() > 2999)
                        {
                            tryChangeState((short) 123, (short) 131);
                        }
                        break;

                    case 132:
                        // Reached through handleMessage case 6; the timer for 133 starts after the
                        // alert.
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        alerts.showInfo((short) 132, (short) 133,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(245));
                        markTime();
                        break;

                    case 133:
                        if (getElapsed() > 2999)
                        {
                            tryChangeState((short) 123, (short) 133);
                        }
                        break;

                    case 134:
                        // Selection list for mode 6, reached from 90.
                        selectionList.showAll();
                        break;

                    case 136:
                        // -12 selects string 9, as in state 19; any other value gets string 245.
                        if (StateThread.getPendingValue() == -12)
                        {
                            alerts.showInfo((short) 136, (short) 137,
                                    LocaleStrings.getString(40),
                                    LocaleStrings.getString(9));
                        }
                        else
                        {
                            alerts.showInfo((short) 136, (short) 137,
                                    LocaleStrings.getString(40),
                                    LocaleStrings.getString(245));
                        }
                        markTime();
                        break;

                    case 138:
                        markTime();
                        alerts.showInfo((short) 138, (short) 139,
                                LocaleStrings.getString(40),
                                LocaleStrings.getString(80));
                        break;

                    case 139:
                        // After three seconds, goes to 128, which tells the peer to close.
                        if (getElapsed() > 2999)
                        {
                            tryChangeState((short) 128, (short) 139);
                        }
                        break;

                    case 141:
                        // Settings screen; repeated each tick while 141 holds.
                        SettingsForm.getInstance().show();
                        break;

                    case 143:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        advanceIfIdle((short) 144, (short) 143);
                        mainCanvas.refresh();
                        break;

                    case 144:
                        mainCanvas.refresh();
                        // Status 4 leads to 150, status 5 to 148, and status 3 is not routed.
                        routeByMode((short) 144, (short) 150, (short) 148, (short) -99);
                        break;

                    case 146:
                        alerts.showConfirm((short) 146, (short) 147,
                                LocaleStrings.getString(35),
                                LocaleStrings.getString(65));
                        break;

                    case 148:
                        alerts.showInfo((short) 148, (short) 149,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(66));
                        markTime();
                        break;

                    case 150:
                        alerts.showInfo((short) 150, (short) 151,
                                LocaleStrings.getString(43),
                                LocaleStrings.getString(63));
                        markTime();
                        break;

                    case 152:
                        alerts.showConfirm((short) 152, (short) 153,
                                LocaleStrings.getString(8),
                                LocaleStrings.getString(130));
                        break;

                    case 154:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        mainCanvas.addBackCommand();
                        // Builds the off-screen buffer that states 156, 158 and 160 release by
                        // setting both of its fields to null.
                        mainCanvas.createOffscreen();
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        advanceIfIdle((short) 155, (short) 154);
                        mainCanvas.refresh();
                        break;

                    case 155:
                        mainCanvas.refresh();
                        mainCanvas.handleKeys();
                        // Status 4 leads to the confirm in 156, status 5 to the error in 158, and
                        // status 3 goes straight back to the list through 160.
                        routeByMode((short) 155, (short) 156, (short) 158, (short) 160);
                        break;

                    case 156:
                        alerts.showConfirm((short) 156, (short) 157,
                                LocaleStrings.getString(105),
                                LocaleStrings.getString(143));
                        // The buffer is dropped each tick once the result is known; repeated
                        // nulling does no harm.
                        mainCanvas.offGraphics = null;
                        mainCanvas.offscreen = null;
                        break;

                    case 158:
                    {
                        String title;
                        // Pending value -35 gets strings 142 and 105, 2 gets 67, 6 gets 198, and
                        // any other value gets the general string 66.
                        if (StateThread.pendingValue == -35)
                        {
                            alertText = LocaleStrings.getString(142);
                            title = LocaleStrings.getString(105);
                        }
                        else if (StateThread.pendingValue == 2)
                        {
                            alertText = LocaleStrings.getString(67);
                            title = LocaleStrings.getString(37);
                        }
                        else if (StateThread.pendingValue == 6)
                        {
                            alertText = LocaleStrings.getString(198);
                            title = LocaleStrings.getString(37);
                        }
                        else
                        {
                            alertText = LocaleStrings.getString(66);
                            title = LocaleStrings.getString(37);
                        }

                        alerts.showInfo((short) 158, (short) 159, title, alertText);

                        mainCanvas.offGraphics = null;
                        mainCanvas.offscreen = null;
                        markTime();
                        break;
                    }

                    // Return to the cocktail list
                    case 160:
                        // The state changes before the list is shown, unlike 17, which shows the
                        // list first.
                        tryChangeState((short) 18, (short) 160);
                        display.setCurrent(menus.cocktailList);
                        mainCanvas.offGraphics = null;
                        mainCanvas.offscreen = null;
                        mainCanvas.removeBackCommand();
                        break;

                    case 162:
                        alerts.showInfo((short) 162, (short) 163,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(141));
                        markTime();
                        break;

                    case 164:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        mainCanvas.categoryListInit();
                        break;

                    case 165:
                        mainCanvas.categoryListResults();
                        break;

                    case 167:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        mainCanvas.categoryCocktailsInit();
                        break;

                    case 168:
                        mainCanvas.categoryCocktailsResults();
                        break;

                    case 170:
                        alerts.showInfo((short) 170, (short) 171,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(80));
                        break;

                    case 173:
                        menus.showPackList();
                        // The pack list is filled before the state changes, then browseList is
                        // shown with 174 current.
                        tryChangeState((short) 174, (short) 173);
                        display.setCurrent(menus.browseList);
                        break;

                    case 177:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        display.setCurrent(mainCanvas);
                        advanceIfIdle((short) 178, (short) 177);
                        break;

                    case 178:
                        routeByMode((short) 178, (short) 181, (short) 179, (short) -99);
                        break;

                    case 179:
                        markTime();
                        alerts.showInfo((short) 179, (short) 180,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(202));
                        break;

                    case 181:
                        // The number input is shown only if 181 was still current, so a second
                        // tick cannot open it again.
                        if (tryChangeState((short) 182, (short) 181))
                        {
                            SettingsForm.getInstance().showNumberInput();
                        }
                        break;

                    case 183:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        display.setCurrent(mainCanvas);
                        advanceIfIdle((short) 184, (short) 183);
                        break;

                    case 184:
                        mainCanvas.refresh();
                        routeByMode((short) 184, (short) 187, (short) 185, (short) -99);
                        break;

                    case 185:
                        markTime();
                        alerts.showInfo((short) 185, (short) 186,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(68));
                        break;

                    case 187:
                        // Leaves the MMS flow: clears the messenger's parts and shows the detail
                        // form, but only if 187 was still current.
                        boolean b = tryChangeState((short) 31, (short) 187);
                        if (b)
                        {
                            mmsMessenger.clearParts();
                            display.setCurrent(assets.detailForm);
                        }
                        break;

                    case 188:
                        markTime();
                        alerts.showInfo((short) 188, (short) 189,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(27));
                        break;

                    case 190:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        display.setCurrent(mainCanvas);
                        advanceIfIdle((short) 191, (short) 190);
                        break;

                    case 191:
                        mainCanvas.refresh();
                        routeByMode((short) 191, (short) 192, (short) 194, (short) -99);
                        break;

                    // Validate form selection
                    case 192:
                        // Moves to 193 and then focuses the selected form item, once.
                        boolean valid = tryChangeState((short) 193, (short) 192);
                        if (valid)
                        {
                            ingredientForm.focusSelected();
                        }
                        break;

                    case 194:
                        // savedState 190 marks the flow from states 190 and 191, which shows
                        // storage-related texts under title 37.
                        if (savedState == 190)
                        {
                            if (StateThread.pendingValue == -12)
                            {
                                sb.delete(0, sb.length());
                                sb.append(LocaleStrings.getString(9)).append(" ").append(
                                        LocaleStrings.getString(123));
                                alertText = sb.toString();
                            }
                            else if (StateThread.pendingValue == 27)
                            {
                                sb.delete(0, sb.length());
                                sb.append(LocaleStrings.getString(212)).append(" ").append(
                                        LocaleStrings.getString(123));
                                alertText = sb.toString();
                            }
                            else if (StateThread.pendingValue == 10)
                            {
                                sb.delete(0, sb.length());
                                // append(int) adds the digits 20 after string 152 and a space.
                                sb.append(LocaleStrings.getString(152)).append(" ").append(20);
                                alertText = sb.toString();
                            }
                            else
                            {
                                alertText = LocaleStrings.getString(66);
                            }

                            alerts.showInfo((short) 194, (short) 196,
                                    LocaleStrings.getString(37),
                                    alertText);
                        }
                        else
                        {
                            // Any other savedState uses title 76 and checks only for code 29.
                            if (StateThread.pendingValue == 29)
                            {
                                alertText = LocaleStrings.getString(216);
                            }
                            else
                            {
                                alertText = LocaleStrings.getString(121);
                            }

                            alerts.showInfo((short) 194, (short) 196,
                                    LocaleStrings.getString(76),
                                    alertText);
                        }

                        markTime();
                        break;

                    case 196:
                        // && stops at the first false, so popNav runs only after three seconds and
                        // only if the move to 17 succeeded.
                        if (getElapsed() > 2999 && tryChangeState((short) 17, (short) 196))
                        {
                            popNav();
                        }
                        break;

                    case 197:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }

                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        else
                        {
                            mainCanvas.refresh();
                        }

                        // The editor is rebuilt before the move to 198, so the focus call below
                        // finds the new items.
                        ingredientForm.rebuildEditor();

                        if (tryChangeState((short) 198, (short) 197))
                        {
                            ingredientForm.focusSelected();
                        }
                        break;

                    case 199:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }

                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        else
                        {
                            mainCanvas.refresh();
                        }

                        // The list is refreshed and the selected index updated before the form
                        // item is focused.
                        ingredientForm.refreshList();
                        ingredientForm.updateSelectedIndex();
                        if (tryChangeState((short) 193, (short) 199))
                        {
                            ingredientForm.focusSelected();
                        }
                        break;

                    case 200:
                        alerts.showConfirm((short) 200, (short) 201,
                                LocaleStrings.getString(89),
                                LocaleStrings.getString(117));
                        break;

                    case 202:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        advanceIfIdle((short) 203, (short) 202);
                        break;

                    case 203:
                        mainCanvas.refresh();
                        routeByMode((short) 203, (short) 206, (short) 204, (short) -99);
                        break;

                    case 204:
                        // -12 gets string 9 followed by string 124, 5 gets string 120, and
                        // anything else gets string 124 alone.
                        if (StateThread.getPendingValue() == -12)
                        {
                            sb.delete(0, sb.length());
                            sb.append(LocaleStrings.getString(9)).append(" ").append(LocaleStrings.getString(124));
                            alerts.showInfo((short) 204, (short) 205,
                                    LocaleStrings.getString(89),
                                    sb.toString());
                        }
                        else if (StateThread.getPendingValue() == 5)
                        {
                            alerts.showInfo((short) 204, (short) 205,
                                    LocaleStrings.getString(89),
                                    LocaleStrings.getString(120));
                        }
                        else
                        {
                            alerts.showInfo((short) 204, (short) 205,
                                    LocaleStrings.getString(89),
                                    LocaleStrings.getString(124));
                        }

                        markTime();
                        break;

                    case 205:
                        if (getElapsed() >= 2999)
                        {
                            // Returns to the ingredient form once the move to 198 succeeds.
                            if (tryChangeState((short) 198, (short) 205))
                            {
                                display.setCurrent(ingredientForm.getForm());
                            }
                        }
                        break;

                    case 206:
                        mainCanvas.refresh();
                        // Goes straight on to 199, which refreshes the list and focuses the form.
                        tryChangeState((short) 199, (short) 206);
                        break;

                    case 207:
                        alerts.showConfirm((short) 207, (short) 208,
                                LocaleStrings.getString(77),
                                LocaleStrings.getString(79));
                        break;

                    // Shopping list instructions
                    case 209:
                        alerts.showConfirm((short) 209, (short) 210,
                                LocaleStrings.getString(89),
                                LocaleStrings.getString(70));
                        break;

                    case 211:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        advanceIfIdle((short) 212, (short) 211);
                        break;

                    case 212:
                        mainCanvas.refresh();
                        routeByMode((short) 212, (short) 213, (short) 215, (short) -99);
                        break;

                    case 213:
                        alerts.showInfo((short) 213, (short) 214,
                                LocaleStrings.getString(83),
                                LocaleStrings.getString(118));
                        markTime();
                        break;

                    case 214:
                        if (getElapsed() >= 2999)
                        {
                            // A non-empty shopping list returns to the form at 193; an empty one
                            // goes back to the cocktail list at 17.
                            if (shoppingList.getCount() > 0)
                            {
                                if (tryChangeState((short) 193, (short) 214))
                                {
                                    display.setCurrent(ingredientForm.getForm());
                                }
                            }
                            else
                            {
                                tryChangeState((short) 17, (short) 214);
                            }
                        }
                        break;

                    case 215:
                        alerts.showInfo((short) 215, (short) 216,
                                LocaleStrings.getString(89),
                                LocaleStrings.getString(119));
                        markTime();
                        break;

                    case 216:
                        if (getElapsed() >= 2999)
                        {
                            if (tryChangeState((short) 193, (short) 216))
                            {
                                display.setCurrent(ingredientForm.getForm());
                            }
                        }
                        break;

                    case 217:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        advanceIfIdle((short) 218, (short) 217);
                        break;

                    case 218:
                        mainCanvas.refresh();
                        routeByMode((short) 218, (short) 219, (short) 221, (short) -99);
                        break;

                    case 219:
                        alerts.showInfo((short) 219, (short) 220,
                                LocaleStrings.getString(83),
                                LocaleStrings.getString(125));
                        markTime();
                        break;

                    case 220:
                        if (getElapsed() >= 2999)
                        {
                            tryChangeState((short) 17, (short) 220);
                        }
                        break;

                    case 221:
                        alerts.showInfo((short) 221, (short) 222,
                                LocaleStrings.getString(89),
                                LocaleStrings.getString(126));
                        markTime();
                        break;

                    case 222:
                        if (getElapsed() >= 2999)
                        {
                            if (tryChangeState((short) 193, (short) 222))
                            {
                                display.setCurrent(ingredientForm.getForm());
                            }
                        }
                        break;

                    case 225:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        advanceIfIdle((short) 226, (short) 225);
                        break;

                    case 226:
                        mainCanvas.refresh();
                        routeByMode((short) 226, (short) 227, (short) 229, (short) -99);
                        break;

                    case 227:
                        boolean t = tryChangeState((short) 228, (short) 227);
                        if (t)
                        {
                            display.setCurrent(assets.detailForm);
                        }
                        break;

                    case 229:
                        if (StateThread.pendingValue == 29)
                        {
                            alertText = LocaleStrings.getString(216);
                        }
                        else
                        {
                            alertText = LocaleStrings.getString(122);
                        }

                        alerts.showInfo((short) 229, (short) 230,
                                LocaleStrings.getString(76),
                                alertText);
                        markTime();
                        break;

                    case 230:
                        if (getElapsed() >= 2999)
                        {
                            // waitState 18 sends the flow back to the cocktail list; any other
                            // value returns to the ingredient form.
                            if (waitState == 18)
                            {
                                tryChangeState((short) 17, (short) 230);
                            }
                            else
                            {
                                if (tryChangeState((short) 193, (short) 230))
                                {
                                    display.setCurrent(ingredientForm.getForm());
                                }
                            }
                        }
                        break;

                    case 231:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        advanceIfIdle((short) 232, (short) 231);
                        break;

                    case 232:
                        mainCanvas.refresh();
                        routeByMode((short) 232, (short) 235, (short) 233, (short) -99);
                        break;

                    case 233:
                        if (StateThread.pendingValue == 27)
                        {
                            sb.delete(0, sb.length());
                            sb.append(LocaleStrings.getString(212)).append(" ").append(
                                    LocaleStrings.getString(123));
                            alertText = sb.toString();
                        }
                        else if (StateThread.pendingValue == 10)
                        {
                            sb.delete(0, sb.length());
                            sb.append(LocaleStrings.getString(152)).append(" ").append(20);
                            alertText = sb.toString();
                        }
                        else
                        {
                            alertText = LocaleStrings.getString(123);
                        }

                        alerts.showInfo((short) 233, (short) 234,
                                LocaleStrings.getString(89),
                                alertText);
                        markTime();
                        break;

                    case 234:
                        if (getElapsed() >= 2999)
                        {
                            if (tryChangeState((short) 31, (short) 234))
                            {
                                display.setCurrent(assets.detailForm);
                            }
                        }
                        break;

                    case 235:
                        alerts.showInfo((short) 235, (short) 236,
                                LocaleStrings.getString(83),
                                LocaleStrings.getString(175));
                        markTime();
                        break;

                    case 236:
                        if (getElapsed() >= 2999)
                        {
                            if (tryChangeState((short) 31, (short) 236))
                            {
                                display.setCurrent(assets.detailForm);
                            }
                        }
                        break;

                    // React to shopping item selection
                    case 237:
                        // The canvas is shown first while the MMS form is built, then 238 switches
                        // to the form.
                        display.setCurrent(mainCanvas);
                        assets.showShoppingListMmsForm();
                        tryChangeState((short) 238, (short) 237);
                        break;

                    // React to shopping item selection
                    case 238:
                        // Moves input focus to the quantity field of the form shown in the
                        // previous state.
                        // setCurrentItem should also show the form, but some phones only move the
                        // focus with it.
                        display.setCurrent(assets.editForm);
                        display.setCurrentItem(assets.phoneNumberField);
                        tryChangeState((short) 239, (short) 238);
                        break;

                    case 241:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        display.setCurrent(mainCanvas);
                        advanceIfIdle((short) 242, (short) 241);
                        break;

                    case 242:
                        // Status 4 reuses 238 to show the form again; status 5 goes to the alert
                        // in 243.
                        routeByMode((short) 242, (short) 238, (short) 243, (short) -99);
                        mainCanvas.refresh();
                        break;

                    case 243:
                        alerts.showInfo((short) 243, (short) 244,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(68));
                        break;

                    case 245:
                        alerts.showInfo((short) 245, (short) 246,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(27));
                        break;

                    case 251:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        getDisplay().setCurrent(mainCanvas);
                        advanceIfIdle((short) 252, (short) 251);
                        break;

                    case 252:
                        mainCanvas.refresh();
                        // Status 4 shows the edit form, and any other non-negative status goes to
                        // the alert in 381.
                        routeAfterCheck();
                        break;

                    case 254:
                        assets.showIngredients();
                        break;

                    case 256:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        getDisplay().setCurrent(mainCanvas);
                        mainCanvas.refresh();
                        advanceIfIdle((short) 257, (short) 256);
                        break;

                    case 257:
                        mainCanvas.saveCocktailResults();
                        break;

                    case 259:
                        menus.showStepList();
                        break;

                    case 261:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        getDisplay().setCurrent(mainCanvas);
                        mainCanvas.refresh();
                        advanceIfIdle((short) 262, (short) 261);
                        break;

                    case 262:
                        mainCanvas.cameraPrompt();
                        break;

                    case 263:
                        mainCanvas.handleKeys();
                        break;

                    case 264:
                        // When an image is waiting, the label text and its clear command are
                        // replaced.
                        if (Assets.pendingImage != null)
                        {
                            Assets.imageLabel.setText(LocaleStrings.getString(203));
                            Assets.imageLabel.removeCommand(Assets.clearImageCommand);
                            // A new Command is created on each pass; the old one is removed first,
                            // so only one clear command stays attached.
                            Assets.clearImageCommand = new Command(LocaleStrings.getString(32), Command.ITEM, 0);
                            Assets.imageLabel.addCommand(Assets.clearImageCommand);
                        }
                        // Runs even when pendingImage is null, and setting a null image clears the
                        // image item.
                        Assets.coverImage.setImage(Assets.pendingImage);
                        if (tryChangeState((short) 253, (short) 264))
                        {
                            display.setCurrent(assets.editForm);
                        }
                        break;

                    case 265:
                        alerts.showInfo((short) 265, (short) 266,
                                LocaleStrings.getString(61),
                                LocaleStrings.getString(194));
                        break;

                    case 267:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        tryChangeState((short) 268, (short) 267);
                        break;

                    case 268:
                        menus.showIngredientPickList();
                        break;

                    case 270:
                        menus.addPickedIngredient();
                        break;

                    case 271:
                        alerts.showInfo((short) 271, (short) 272,
                                LocaleStrings.getString(83),
                                LocaleStrings.getString(180));
                        break;

                    case 273:
                        alerts.showInfo((short) 273, (short) 274,
                                LocaleStrings.getString(76),
                                LocaleStrings.getString(226));
                        break;

                    case 275:
                        assets.showIngredientForm();
                        break;

                    case 277:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        display.setCurrent(mainCanvas);
                        advanceIfIdle((short) 278, (short) 277);
                        break;

                    case 278:
                        mainCanvas.refresh();
                        routeAfterIngredientSave();
                        break;

                    case 279:
                        menus.showStepPickList();
                        break;

                    case 283:
                        menus.addSelected();
                        break;

                    case 284:
                        alerts.showInfo((short) 284, (short) 285,
                                LocaleStrings.getString(83),
                                LocaleStrings.getString(181));
                        break;

                    case 286:
                        alerts.showInfo((short) 286, (short) 287,
                                LocaleStrings.getString(76),
                                LocaleStrings.getString(227));
                        break;

                    case 288:
                        alerts.showInfo((short) 288, (short) 289,
                                LocaleStrings.getString(76),
                                Assets.message);
                        break;

                    case 290:
                        alerts.showInfo((short) 290, (short) 291,
                                LocaleStrings.getString(76),
                                Assets.message);
                        break;

                    case 292:
                        alerts.showConfirm((short) 292, (short) 293,
                                LocaleStrings.getString(77),
                                LocaleStrings.getString(241));
                        break;

                    case 294:
                        assets.clearIngredients();
                        break;

                    case 295:
                        alerts.showConfirm((short) 295, (short) 296,
                                LocaleStrings.getString(77),
                                LocaleStrings.getString(240));
                        break;

                    case 297:
                        assets.deletePendingItem();
                        break;

                    case 298:
                        alerts.showConfirm((short) 298, (short) 299,
                                LocaleStrings.getString(77),
                                LocaleStrings.getString(240));
                        break;

                    case 300:
                        menus.removeSelected();
                        break;

                    case 301:
                        alerts.showConfirm((short) 301, (short) 302,
                                LocaleStrings.getString(77),
                                LocaleStrings.getString(241));
                        break;

                    case 303:
                        menus.clearSelected();
                        break;

                    case 304:
                        assets.showStepForm();
                        break;

                    case 306:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        display.setCurrent(mainCanvas);
                        advanceIfIdle((short) 307, (short) 306);
                        mainCanvas.refresh();
                        break;

                    case 307:
                        mainCanvas.refresh();
                        routeAfterStepSave();
                        break;

                    case 308:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        display.setCurrent(mainCanvas);
                        advanceIfIdle((short) 309, (short) 308);
                        mainCanvas.refresh();
                        break;

                    case 309:
                        mainCanvas.refresh();
                        routeAfterIngredientLoad();
                        break;

                    case 310:
                        // The text comes from Assets.message, which routeAfterIngredientLoad fills
                        // before moving here; 312, 314, 318 and 324 get theirs from the other
                        // routeAfter methods in the same way.
                        alerts.showInfo((short) 310, (short) 311,
                                LocaleStrings.getString(76),
                                Assets.message);
                        break;

                    case 312:
                        alerts.showInfo((short) 312, (short) 313,
                                LocaleStrings.getString(76),
                                Assets.message);
                        break;

                    case 314:
                        alerts.showInfo((short) 314, (short) 315,
                                LocaleStrings.getString(76),
                                Assets.message);
                        break;

                    case 316:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        display.setCurrent(mainCanvas);
                        advanceIfIdle((short) 317, (short) 316);
                        break;

                    case 317:
                        mainCanvas.refresh();
                        routeAfterStepDelete();
                        break;

                    case 318:
                        alerts.showInfo((short) 318, (short) 319,
                                LocaleStrings.getString(155),
                                Assets.message);
                        break;

                    case 320:
                        alerts.showConfirm((short) 320, (short) 321,
                                LocaleStrings.getString(77),
                                LocaleStrings.getString(178));
                        break;

                    case 322:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        display.setCurrent(mainCanvas);
                        advanceIfIdle((short) 323, (short) 322);
                        break;

                    case 323:
                        mainCanvas.refresh();
                        routeAfterIngredientDelete();
                        break;

                    case 324:
                        alerts.showInfo((short) 324, (short) 325,
                                LocaleStrings.getString(76),
                                Assets.message);
                        break;

                    case 326:
                        alerts.showConfirm((short) 326, (short) 327,
                                LocaleStrings.getString(77),
                                LocaleStrings.getString(177));
                        break;

                    case 328:
                        alerts.showConfirm((short) 328, (short) 329,
                                LocaleStrings.getString(77),
                                LocaleStrings.getString(215));
                        break;

                    case 330:
                        alerts.showInfo((short) 330, (short) 331,
                                LocaleStrings.getString(8),
                                LocaleStrings.getString(207));
                        break;

                    case 332:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        // Same choice as 53: with no results held, the loader fetches them;
                        // otherwise they are shown at once.
                        if (dataStore.getResults().size() == 0)
                        {
                            mainCanvas.removeBackCommand();
                            mainCanvas.setTitle(LocaleStrings.getString(8));
                            if (display.getCurrent() != mainCanvas)
                            {
                                display.setCurrent(mainCanvas);
                            }
                            mainCanvas.refresh();
                            advanceIfIdle((short) 333, (short) 332);
                        }
                        else
                        {
                            // The state changes before the list is built, so it is built only
                            // once.
                            tryChangeState((short) 333, (short) 332);
                            menus.showPackCocktails();
                        }
                        break;

                    case 333:
                        mainCanvas.packCocktailsResults();
                        break;

                    case 336:
                        assets.showEditNameForm();
                        break;

                    case 338:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        advanceIfIdle((short) 339, (short) 338);
                        break;

                    case 339:
                        routeByMode((short) 339, (short) 341, (short) 361, (short) -99);
                        mainCanvas.refresh();
                        break;

                    case 341:
                        alerts.showInfo((short) 341, (short) 342,
                                LocaleStrings.getString(56),
                                LocaleStrings.getString(151));
                        markTime();
                        break;

                    case 343:
                        alerts.showInfo((short) 343, (short) 344,
                                LocaleStrings.getString(8),
                                LocaleStrings.getString(149));
                        break;

                    case 346:
                        assets.showNewNameForm();
                        break;

                    case 348:
                        advanceIfIdle((short) 349, (short) 348);
                        mainCanvas.refresh();
                        break;

                    case 349:
                        mainCanvas.newPackResults();
                        break;

                    case 352:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        // Sets the store's pendingOps to -1 before the delete starts.
                        dataStore.pendingOps = -1;
                        mainCanvas.removeBackCommand();
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        // Adds backCommand directly, right after removeBackCommand.
                        mainCanvas.addCommand(mainCanvas.backCommand);
                        display.setCurrent(mainCanvas);
                        advanceIfIdle((short) 353, (short) 352);
                        break;

                    case 353:
                        mainCanvas.refresh();
                        // The result is checked on every pass, with keys read after it.
                        mainCanvas.deletePackResults();
                        mainCanvas.handleKeys();
                        break;

                    case 355:
                        alerts.showInfo((short) 355, (short) 356,
                                LocaleStrings.getString(83),
                                LocaleStrings.getString(145));
                        markTime();
                        break;

                    case 359:
                        // The alert key is compared case-insensitively with string 153 to choose
                        // string 224 or 225, each followed by the number 10.
                        if (alerts.lookupKey.equalsIgnoreCase(
                                LocaleStrings.getString(153)))
                        {
                            alerts.showInfo((short) 359, (short) 360,
                                    LocaleStrings.getString(153),
                                    LocaleStrings.getString(224) + " " + String.valueOf(10));
                        }
                        else
                        {
                            alerts.showInfo((short) 359, (short) 360,
                                    LocaleStrings.getString(153),
                                    LocaleStrings.getString(225) + " " + String.valueOf(10));
                        }
                        break;

                    case 361:
                        // Codes -3, -33 and -12 choose strings 66, 149 and 9; any other value
                        // shows nothing, and 361 stays set.
                        if (StateThread.getPendingValue() == -3)
                        {
                            alerts.showInfo((short) 361, (short) 362,
                                    LocaleStrings.getString(147),
                                    LocaleStrings.getString(66));
                        }
                        else if (StateThread.getPendingValue() == -33)
                        {
                            alerts.showInfo((short) 361, (short) 362,
                                    LocaleStrings.getString(147),
                                    LocaleStrings.getString(149));
                        }
                        else if (StateThread.getPendingValue() == -12)
                        {
                            alerts.showInfo((short) 361, (short) 362,
                                    LocaleStrings.getString(147),
                                    LocaleStrings.getString(9));
                        }
                        break;

                    case 363:
                        mainCanvas.takeSnapshot();
                        break;

                    case 365:
                        alerts.showInfo((short) 365, (short) 366,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(150));
                        break;

                    case 370:
                        SettingsForm.getInstance().showAbout();
                        break;

                    case 379:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        display.setCurrent(mainCanvas);
                        mainCanvas.refresh();
                        // The canvas is shown and redrawn around showSummary, then listForm is
                        // shown only if 379 was still current.
                        assets.showSummary();
                        mainCanvas.refresh();

                        if (tryChangeState((short) 380, (short) 379))
                        {
                            display.setCurrent(assets.listForm);
                        }
                        break;

                    case 381:
                        alerts.showInfo((short) 381, (short) 382,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(66));
                        break;

                    case 383:
                        display.setCurrent(mainCanvas);
                        mainCanvas.refresh();
                        advanceIfIdle((short) 384, (short) 383);
                        break;

                    case 384:
                        mainCanvas.refresh();
                        mainCanvas.handleKeys();
                        // Status 4 leads to 385, status 5 to 386, and status 3 returns to the
                        // cocktail list at 17.
                        routeByMode((short) 384, (short) 385, (short) 386, (short) 17);
                        break;

                    case 385:
                        alerts.showInfo((short) 385, (short) 388,
                                LocaleStrings.getString(105),
                                LocaleStrings.getString(21));
                        break;

                    case 386:
                        alerts.showInfo((short) 386, (short) 387,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(198));
                        break;

                    case 389:
                        assets.showFindForm();
                        break;

                    case 391:
                        markTime();
                        alerts.showInfo((short) 391, (short) 392,
                                LocaleStrings.getString(24),
                                LocaleStrings.getString(253));
                        break;

                    case 393:
                        markTime();
                        alerts.showInfo((short) 393, (short) 394,
                                LocaleStrings.getString(24),
                                LocaleStrings.getString(249));
                        break;

                    case 394:
                        if (getElapsed() > 2999)
                        {
                            tryChangeState((short) 390, (short) 394);
                            display.setCurrent(assets.searchForm);
                        }
                        break;

                    case 395:
                        alerts.showInfo((short) 365, (short) 366,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(9));
                        break;

                    case 396:
                        alerts.showInfo((short) 396, (short) 397,
                                LocaleStrings.getString(20),
                                LocaleStrings.getString(71));
                        markTime();
                        break;

                    case 398:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        mainCanvas.setTitle(LocaleStrings.getString(8));
                        mainCanvas.removeBackCommand();
                        if (display.getCurrent() != mainCanvas)
                        {
                            display.setCurrent(mainCanvas);
                        }
                        assets.validateNewName();
                        mainCanvas.refresh();
                        break;

                    case 399:
                        alerts.showInfo((short) 399, (short) 400,
                                LocaleStrings.getString(83),
                                LocaleStrings.getString(242));
                        break;

                    case 401:
                        alerts.showInfo((short) 401, (short) 402,
                                LocaleStrings.getString(83),
                                LocaleStrings.getString(242));
                        break;

                    case 403:
                        alerts.showInfo((short) 403, (short) 404,
                                LocaleStrings.getString(155),
                                LocaleStrings.getString(71));
                        break;

                    case 405:
                        alerts.showInfo((short) 405, (short) 406,
                                LocaleStrings.getString(83),
                                LocaleStrings.getString(242));
                        break;

                    case 407:
                        alerts.showInfo((short) 407, (short) 408,
                                LocaleStrings.getString(83),
                                LocaleStrings.getString(242));
                        break;

                    case 410:
                        alerts.showInfo((short) 410, (short) 411,
                                LocaleStrings.getString(37),
                                LocaleStrings.getString(31));
                        break;

                    // About splash screen
                    case 500:
                        if (mainCanvas.lines != null)
                        {
                            mainCanvas.lines.removeAllElements();
                        }
                        // Starts the timer, then sends the version number, once per tick while 500
                        // holds.
                        markTime();
                        mainCanvas.sendVersionNumber();
                        break;

                    case 501:
                        mainCanvas.handleKeys();
                        mainCanvas.refresh();
                        break;

                    case 503:
                        markTime();
                        alerts.showInfo((short) 503, (short) 504,
                                LocaleStrings.getString(8),
                                LocaleStrings.getString(247));
                        break;

                    case 504:
                        if (getElapsed() > 2999)
                        {
                            tryChangeState((short) 123, (short) 504);
                        }
                        break;

                    case 505:
                        // Waits until handleMessage case 1 sets hasData, reading keys and
                        // redrawing meanwhile.
                        if (hasData)
                        {
                            tryChangeState((short) 506, (short) 505);
                        }
                        else
                        {
                            mainCanvas.handleKeys();
                            mainCanvas.refresh();
                        }
                        break;

                    case 506:
                        // Sends this side's version and compatibility data.
                        mainCanvas.sendClientVersionAndCompatability();
                        break;

                    case 507:
                        mainCanvas.handleKeys();
                        mainCanvas.refresh();
                        break;

                    case 508:
                        markTime();
                        alerts.showInfo((short) 508, (short) 509,
                                LocaleStrings.getString(40),
                                LocaleStrings.getString(247));
                        break;

                    case 509:
                        if (getElapsed() > 2999)
                        {
                            // Once three seconds have passed, a selectionCode of -1 goes to 122.
                            // Any other code is sent back as message 3 and the flow moves to 91 to
                            // wait for the verdict; on a peer running this code and waiting in
                            // 507, 0 leads to 503 and 1 to 88.
                            if (selectionCode == -1)
                            {
                                tryChangeState((short) 122, (short) 509);
                            }
                            else
                            {
                                sendMessage((byte) 3, new Byte(selectionCode));
                                tryChangeState((short) 91, (short) 509);
                            }
                        }
                        break;

                    case 510:
                        alerts.showInfo((short) 510, (short) 511,
                                LocaleStrings.getString(40),
                                LocaleStrings.getString(69));
                        break;

                    default:
                        break;
                }
                // A fixed 10 ms pause after every case, so even states that do nothing do not keep
                // the CPU busy.
                Thread.sleep(10);
            }
            // Shutdown of the worker: when the loader reports state 1 it is interrupted; otherwise
            // it is reset and joined before the reference is dropped.
            if (loader.getCurrentState() == 1)
            {
                loader.interrupt();
            }
            else
            {
                loader.reset();
                loader.join();
            }
            // After this, any call that touches the loader, such as advanceIfIdle or routeByMode,
            // would find it null.
            loader = null;

        }
        catch (Exception e)
        {
        }
    }

    /**
     * One clock is shared by all timed states; each call restarts it, so every wait measures from
     * the most recent call, whichever state made it.
     */
    public static final void markTime()
    {
        startTime = System.currentTimeMillis();
    }

    /**
     * Milliseconds since the last markTime; if markTime has never run, startTime is 0 and the
     * result is the current wall-clock time.
     */
    public static final long getElapsed()
    {
        return System.currentTimeMillis() - startTime;
    }

    // Switches to nextState only while the machine is still in the requested state
    static final synchronized boolean tryChangeState(short nextState, short requested)
    {
        // Synchronized on the class, so the compare and the write happen as one step for every
        // caller. A caller that passed a state it read earlier gets false if another thread has
        // moved the machine since. Each successful change also calls clearKeyQueue on the canvas.
        if (requested == state)
        {
            state = nextState;
            mainCanvas.clearKeyQueue();
            return true;
        }
        return false;
    }

    public static final synchronized boolean advanceIfIdle(short nextState, short requested)
    {
        // && stops at the first false, so loader.reset() is called only while the state still
        // matches. The nested tryChangeState takes the same class lock again, which Java's
        // reentrant locks allow.
        if (requested == state && loader.reset())
        {
            tryChangeState(nextState, requested);
            return true;
        }
        return false;
    }

    // Chooses the next state from the loader result; -99 disables a route
    public static final void routeByMode(short base, short nextState1, short nextState2, short nextState3)
    {
        byte md;
        // A negative status means no result yet. Example: routeByMode(155, 156, 158, 160) moves to
        // 156 on status 4, to 158 on 5 and to 160 on 3. With -99 in a slot, that status is read
        // and dropped and the base state stays.
        if ((md = loader.consumeStatus()) > -1)
        {
            if (md == 4)
            {
                tryChangeState(nextState1, base);
                return;
            }
            if (nextState2 != -99 && md == 5)
            {
                tryChangeState(nextState2, base);
                return;
            }
            if (nextState3 != -99 && md == 3)
            {
                tryChangeState(nextState3, base);
            }
        }
    }

    /**
     * Result state 252: status 4 moves to 253 and shows the edit form; any other non-negative
     * status goes to 381.
     */
    public static final void routeAfterCheck()
    {
        byte status;
        if ((status = loader.consumeStatus()) > -1)
        {
            if (status == 4)
            {
                tryChangeState((short) 253, (short) 252);
                display.setCurrent(assets.editForm);
            }
            else
            {
                tryChangeState((short) 381, (short) 252);
            }
        }
    }

    /**
     * Builds and starts a MIDI player for the theme resource. On any failure in the try, the
     * player and the stream are closed in a second try whose errors are ignored, and the player
     * field may still point to the closed player.
     */
    public final void playTheme()
    {
        InputStream in = null;
        try
        {
            in = getClass().getResourceAsStream("/res/theme.mid");
            // The player reads the stream passed in; the stream is closed here only on the failure
            // path.
            player = Manager.createPlayer(in, "audio/midi");
            player.addPlayerListener(this);
            player.prefetch();
            // A loop count of 1 plays the tune once; playerUpdate then releases the player at
            // END_OF_MEDIA.
            player.setLoopCount(1);
            volumeControl = (VolumeControl) (player.getControl(
                    "VolumeControl"));
            // 100 is the top of VolumeControl's 0 to 100 range.
            volumeControl.setLevel(100);
            player.start();
        }
        catch (Exception e)
        {
            // Cleanup on failure; a failed close, including one on a null stream, is swallowed by
            // the inner catch.
            try
            {
                if (player != null)
                {
                    player.close();
                }
                in.close();
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * When settings switch 0 is off, the player is stopped, closed and dropped whatever enabled
     * says. When the switch is on and enabled is true, a missing player is rebuilt through
     * playTheme and an existing one is restarted. When the switch is on and enabled is false,
     * nothing changes. Any exception is swallowed.
     */
    public final void setMusicEnabled(boolean enabled)
    {
        try
        {
            // Setting 0 is the music switch
            if (!engine.isOn((byte) 0))
            {
                if (player != null)
                {
                    player.stop();
                    player.close();
                    player = null;
                }
            }
            else if (enabled)
            {
                if (player == null)
                {
                    playTheme();
                }
                else
                {
                    player.start();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Closes and drops both the player and its volume control; a second call finds player null and
     * does nothing.
     */
    public final void stopTheme()
    {
        try
        {
            if (player != null)
            {
                player.close();
                player = null;
                volumeControl = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    public final boolean isThemePlaying()
    {
        // 400 is Player.STARTED in the media API, so this returns true only while the tune is
        // playing, not when the player is merely created or prefetched.
        if (player != null && player.getState() == 400)
        {
            return true;
        }
        return false;
    }

    /**
     * Steps the level by 25. Example: 90 + 25 asks for 115, and VolumeControl.setLevel clamps
     * values above 100 to 100.
     */
    public final void adjustVolume(boolean increase)
    {
        if (volumeControl != null)
        {
            int currentLevel = volumeControl.getLevel();
            if (increase)
            {
                volumeControl.setLevel(currentLevel + 25);
            }
            else
            {
                volumeControl.setLevel(currentLevel - 25);
            }
        }
    }

    /**
     * Example: "  gin and tonic " becomes "Gin And Tonic". Only the space character separates
     * words, and runs of spaces keep the flag set until the next non-space. The argument must hold
     * at least one non-space character, since setCharAt(0) needs a first character. It shares the
     * static sb with parseVersion and several states, so calls must not overlap across threads.
     */
    public static final String capitalizeWords(String item)
    {
        if (item == null)
        {
            return null;
        }
        // Trimmed first, so leading spaces do not hide the first letter and len counts only the
        // kept text.
        item = item.trim();
        int len = item.length();
        // Reset buffer with only trimmed version of item
        sb.delete(0, sb.length());
        sb.append(item);
        // Upcase first letter
        sb.setCharAt(0,
                Character.toUpperCase(sb.charAt(0)));
        // Check for space characters and capitalize following letter
        if (len > 1)
        {
            int i = 1;
            boolean changeChar = false;
            // Walks from index 1; index 0 is already upper-cased above.
            while (i < len)
            {
                // If this letter is the first char since the space, capitalize it
                if (changeChar)
                {
                    if (sb.charAt(i) != ' ')
                    {
                        sb.setCharAt(i,
                                Character.toUpperCase(sb.charAt(i)));
                        changeChar = false;
                    }
                }
                // If this letter is a space, signal character change
                if (sb.charAt(i) == ' ')
                {
                    changeChar = true;
                }
                i++;
            }
        }
        // Return the item with the initial capitals
        return sb.toString();
    }

    /**
     * Example: "  lime juice" becomes "Lime juice"; only the first character changes. The same
     * rule as capitalizeWords holds: the trimmed text must not be empty.
     */
    public static final String capitalizeFirst(String item)
    {
        if (item == null)
        {
            return null;
        }
        item = item.trim();
        // Reset buffer with only trimmed version of item
        sb.delete(0, sb.length());
        sb.append(item);
        // Upcase first letter
        sb.setCharAt(0,
                Character.toUpperCase(sb.charAt(0)));
        return sb.toString();
    }

    /**
     * The error argument is ignored. This blocks until the loader is running, then jumps to
     * 103.
     */
    public final void onConnectionError(int error)
    {
        awaitReady((short) 103);
    }

    /**
     * Moves to 103 from whatever state is current; this does not happen if state changes between
     * reading it and the call.
     */
    public final void onAcceptError(int error)
    {
        tryChangeState((short) 103, state);
    }

    /**
     * Opens the connection with this object as its owner and keeps it when open returns 0. On
     * failure it closes the handler and moves 129 to 103. If 129 is still current after that, the
     * handshake starts at 500, and if that move loses a race it falls back to 128, which tells the
     * peer to close.
     */
    public final void attachHandler(MessageStreamConnection handler)
    {
        if (handler.open(this) == 0)
        {
            ioHandler = handler;
        }
        else
        {
            if (handler != null)
            {
                handler.close();
            }
            tryChangeState((short) 103, (short) 129);
        }

        // After a failed open, state is no longer 129 if the move to 103 took effect, so this
        // block runs only after a successful open.
        if (state == 129)
        {
            if (!tryChangeState((short) 500, (short) 129))
            {
                tryChangeState((short) 128, state);
            }
        }
    }

    /**
     * Handles one message from the peer; run never calls it, so each move uses tryChangeState with
     * an expected state. Types 1 and 2 carry handshake data, 3 carries the peer's verdict, 4
     * carries data stored in pendingPackData, 5 and 6 force the alert states 124 and 132, and 7
     * moves to 105.
     */
    public final void handleMessage(Message msg)
    {
        switch (msg.type)
        {
            // Handshake from the peer. The peer's version is compared with BT-Version from the
            // JAD. An equal version is accepted (1). An older version is accepted only if it
            // appears in the compatible list; otherwise, as with missing or unparsable versions,
            // it gets -1. A newer peer gets 0 and decides from its own list (case 2). hasData lets
            // state 505 move on.
            case 1:
                // Starts undecided; a peer newer than this build leaves it at 0.
                contentStatus = 0;
                threadParams = (Hashtable) msg.body;
                // The table replaces the one kept from any earlier message.
                versionStr = (String) threadParams.get(Constants.versionKey);
                if (versionStr != null)
                {
                    try
                    {
                        // Parse the given versions
                        int currVersion = parseVersion(versionStr);
                        // Example: appVersion "1.2.3.4.5" parses to 234; a peer version
                        // "1.2.3.3.0" parses to 233, which is lower, so it passes only if its
                        // exact string is in compatibleVersions.
                        int targetVersion = parseVersion(Constants.appVersion);
                        if (currVersion < targetVersion)
                        {
                            contentStatus = -1;
                            if (Constants.compatibleVersions != null)
                            {
                                int size = Constants.compatibleVersions.length;
                                for (int i = 0; i < size; ++i)
                                {
                                    if (versionStr.equalsIgnoreCase(
                                            Constants.compatibleVersions[i]))
                                    {
                                        contentStatus = 1;
                                        break;
                                    }
                                }
                            }
                        }
                        else if (currVersion == targetVersion)
                        {
                            contentStatus = 1;
                        }
                    }
                    catch (Exception e)
                    {
                        // Covers a null appVersion and any version parseVersion cannot split or
                        // parse.
                        contentStatus = -1;

                    }
                }
                else
                {
                    contentStatus = -1;
                }
                hasData = true;
                break;

            // Accepted only while waiting in 501. The body is {Hashtable params, Byte
            // selectionCode, String peerName}. For code 0, the peer version must appear in the
            // compatible list to go on to the confirm state 95; otherwise the flow goes to 508.
            case 2:
                if (state == 501)
                {
                    Object[] objs = (Object[]) msg.body;
                    if (threadParams != null)
                    {
                        // Clears the old table before replacing it, and the old reference may be
                        // the body of an earlier type 1 message.
                        threadParams.clear();
                    }
                    threadParams = (Hashtable) objs[0];
                    versionStr = (String) threadParams.get(Constants.versionKey);
                    selectionCode = ((Byte) objs[1]).byteValue();
                    peerName = (String) objs[2];

                    contentStatus = 0;
                    // Code 0 checks the compatible list, -1 always declines through 508, and 1
                    // always goes to the confirm in 95. Any other code changes nothing, and 501
                    // stays set.
                    if (selectionCode == 0)
                    {
                        if (Constants.compatibleVersions != null)
                        {
                            int size = Constants.compatibleVersions.length;
                            for (int i = 0; i < size; ++i)
                            {
                                if (versionStr.equalsIgnoreCase(
                                        Constants.compatibleVersions[i]))
                                {
                                    contentStatus = 1;
                                    break;
                                }
                            }
                        }
                        if (contentStatus == 1)
                        {
                            tryChangeState((short) 95, (short) 501);
                        }
                        else
                        {
                            tryChangeState((short) 508, (short) 501);
                        }
                    }
                    else if (selectionCode == -1)
                    {
                        tryChangeState((short) 508, (short) 501);
                    }
                    else if (selectionCode == 1)
                    {
                        tryChangeState((short) 95, (short) 501);
                    }
                }
                break;

            case 3:
                // The verdict counts only while waiting in 507: 0 leads to 503, -1 to 87 and 1 to
                // 88.
                if (state == 507)
                {
                    byte selCode;
                    if ((selCode = ((Byte) msg.body).byteValue()) == 0)
                    {
                        tryChangeState((short) 503, (short) 507);
                    }
                    else if (selCode == -1)
                    {
                        tryChangeState((short) 87, (short) 507);
                    }
                    else if (selCode == 1)
                    {
                        tryChangeState((short) 88, (short) 507);
                    }
                }
                break;

            case 4:
                // Data is accepted only in 98, 110 or 111; in any other state the message is
                // ignored.
                if (state == 98 || state == 110 || state == 111)
                {
                    markTime();
                    // The store's reference is cleared and then replaced, and message type 5 goes
                    // back before the state change; on a peer running this code, that type moves
                    // it to 124.
                    dataStore.pendingPackData = null;
                    dataStore.pendingPackData = (Object[]) msg.body;
                    sendMessage((byte) 5, null);
                    // Only one of these three can match, since state held one of them a moment
                    // ago. If it has moved since, none succeeds and the data stays stored.
                    if (tryChangeState((short) 119, (short) 98))
                    {
                    }
                    else if (tryChangeState((short) 119, (short) 110))
                    {
                    }
                    else if (tryChangeState((short) 119, (short) 111))
                    {
                    }
                }
                break;

            case 5:
                // Retries until the move lands: state is read before the synchronized call, so if
                // another thread changes it in between, the expected value no longer matches and
                // the loop reads state again.
                while (!tryChangeState((short) 124, state))
                {
                }
                break;

            case 6:
                // Same retry loop as type 5, landing in 132.
                while (!tryChangeState((short) 132, state))
                {
                }
                break;

            case 7:
                // During the export in 92 or 93, the close is honored only while loader.isReady()
                // returns false; in every other state it goes to 105 at once.
                if (state == 92 || state == 93)
                {
                    if (!loader.isReady())
                    {
                        while (!tryChangeState((short) 105, state))
                        {
                        }
                    }
                }
                else
                {
                    while (!tryChangeState((short) 105, state))
                    {
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void sendMessage(byte cd, Object obj)
    {
        // The message is built before the null check; with no handler it is discarded without an
        // error.
        Message msg = new Message(cd, obj);
        if (ioHandler == null)
        {
            return;
        }
        ioHandler.send(msg);
    }

    /**
     * State 91 runs this every tick. -1 goes to 123 and 1 goes to 97; 0 changes nothing, so 91
     * repeats until a verdict arrives.
     */
    public final void routeToContent()
    {
        if (display.getCurrent() != mainCanvas)
        {
            display.setCurrent(mainCanvas);
        }
        if (contentStatus == -1 || contentStatus == -1)
        {
            tryChangeState((short) 123, (short) 91);
        }
        else if (contentStatus == 1)
        {
            tryChangeState((short) 97, (short) 91);
        }
        mainCanvas.refresh();
    }

    /**
     * With sendTerm true, type 7 is sent before closing so that a peer running this code moves to
     * 105; the field is then null, so a second call does nothing.
     */
    public final void closeHandler(boolean sendTerm)
    {
        if (ioHandler != null)
        {
            if (sendTerm)
            {
                sendMessage((byte) 7, null);
            }
            ioHandler.close();
            ioHandler = null;
        }
    }

    /**
     * Blocks the calling thread until loader.isRunning() returns true under the loader's lock,
     * then moves from the current state to futureState. It checks every 100 ms with no time limit.
     */
    public final void awaitReady(short futureState)
    {
        while (true)
        {
            synchronized (loader)
            {
                if (loader.isRunning())
                {
                    tryChangeState(futureState, state);
                    return;
                }
                // The result of isReady is not used here; only isRunning ends the wait.
                loader.isReady();
            }
            try
            {
                // The sleep runs outside the synchronized block, so the loader's lock is free
                // between checks.
                Thread.sleep(100);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Writes {cur, counter} at navDepth and advances only when inc is true. With inc false, the
     * next push overwrites the same row. Example: pushNav(4, 2, true) at depth 0 fills row 0 and
     * leaves navDepth at 1.
     */
    public static final void pushNav(int cur, int counter, boolean inc)
    {
        navStack[navDepth][0] = cur;
        navStack[navDepth][1] = counter;
        if (inc)
        {
            navDepth++;
        }
    }

    /**
     * Zeroes the row at navDepth, then steps back. Example: after pushNav(4, 2, true) from depth
     * 0, popNav zeroes row 1 and sets navDepth to 0, and row 0 still holds {4, 2} for the caller
     * to read. A pop at depth 0 leaves navDepth at -1.
     */
    public static final void popNav()
    {
        navStack[navDepth][1] = 0;
        navStack[navDepth--][0] = 0;
    }

    /**
     * Zeroes all ten rows and resets the depth.
     */
    public static final void clearNav()
    {
        int size = navStack.length;
        for (byte i = 0; i < size; i++)
        {
            navStack[i][1] = 0;
            navStack[i][0] = 0;
        }
        navDepth = 0;
    }

    /**
     * Result state 278: status 4 limits the value field and shows the excluded list in 269. Any
     * other non-negative status sets Assets.message from the pending code (5 to string 64, -50 to
     * 158, -12 to 9, else 37) and goes to 312, which shows that text.
     */
    public static final void routeAfterIngredientSave()
    {
        byte status;
        if ((status = loader.consumeStatus()) > -1)
        {
            if (status == 4)
            {
                // Caps the value field at 20 characters before the next list is shown.
                Assets.valueField.setMaxSize(20);
                tryChangeState((short) 269, (short) 278);
                display.setCurrent(menus.excludedList);
            }
            else
            {
                if (StateThread.getPendingValue() == 5)
                {
                    Assets.message = LocaleStrings.getString(64);
                }
                else if (StateThread.getPendingValue() == -50)
                {
                    Assets.message = LocaleStrings.getString(158);
                }
                else if (StateThread.getPendingValue() == -12)
                {
                    Assets.message = LocaleStrings.getString(9);
                }
                else
                {
                    Assets.message = LocaleStrings.getString(37);
                }
                tryChangeState((short) 312, (short) 278);
            }
        }
    }

    /**
     * Result state 309: status 4 opens the ingredient form in 275. Otherwise -51 selects string
     * 208 and anything else selects 37, and 310 shows the text.
     */
    public static final void routeAfterIngredientLoad()
    {
        byte status;
        if ((status = loader.consumeStatus()) > -1)
        {
            if (status == 4)
            {
                tryChangeState((short) 275, (short) 309);
            }
            else
            {
                if (StateThread.getPendingValue() == -51)
                {
                    Assets.message = LocaleStrings.getString(208);
                }
                else
                {
                    Assets.message = LocaleStrings.getString(37);
                }
                tryChangeState((short) 310, (short) 309);
            }
        }
    }

    /**
     * Status 4 opens the entry list. The message choices match routeAfterIngredientSave, except -50 maps
     * to text 157 instead of 158.
     */
    public static final void routeAfterStepSave()
    {
        byte status;
        if ((status = loader.consumeStatus()) > -1)
        {
            if (status == 4)
            {
                // The state changes before setMaxSize here, the reverse of
                // routeAfterIngredientSave; both run before the list is shown.
                tryChangeState((short) 280, (short) 307);
                Assets.valueField.setMaxSize(20);
                display.setCurrent(menus.stepPickList);
            }
            else
            {
                if (StateThread.getPendingValue() == 5)
                {
                    Assets.message = LocaleStrings.getString(64);
                }
                else if (StateThread.getPendingValue() == -50)
                {
                    Assets.message = LocaleStrings.getString(157);
                }
                else if (StateThread.getPendingValue() == -12)
                {
                    Assets.message = LocaleStrings.getString(9);
                }
                else
                {
                    Assets.message = LocaleStrings.getString(37);
                }
                tryChangeState((short) 314, (short) 307);
            }
        }
    }

    /**
     * Result state 317: status 4 goes to 403, and any other status stores string 37 and goes to
     * 318.
     */
    public static final void routeAfterStepDelete()
    {
        byte status;
        if ((status = loader.consumeStatus()) > -1)
        {
            if (status == 4)
            {
                tryChangeState((short) 403, (short) 317);
            }
            else
            {
                Assets.message = LocaleStrings.getString(37);
                tryChangeState((short) 318, (short) 317);
            }
        }
    }

    /**
     * Result state 323: status 4 goes to 396; otherwise -51 selects string 231 and anything else
     * 37, shown by 324.
     */
    public static final void routeAfterIngredientDelete()
    {
        byte status;
        if ((status = loader.consumeStatus()) > -1)
        {
            if (status == 4)
            {
                tryChangeState((short) 396, (short) 323);
            }
            else
            {
                if (StateThread.getPendingValue() == -51)
                {
                    Assets.message = LocaleStrings.getString(231);
                }
                else
                {
                    Assets.message = LocaleStrings.getString(37);
                }
                tryChangeState((short) 324, (short) 323);
            }
        }
    }

    // Concatenates three dot-separated parts of the version string into one number
    private int parseVersion(String version) throws Exception
    {
        // Skips the text before the first dot and joins the next three dot-terminated parts.
        // Example: "1.2.3.4.5" gives "2", "3", "4", so "234" becomes 234. A string with fewer than
        // four dots makes substring throw, which the caller treats as a rejection. The shared sb
        // is reset first.
        int pos, pos2;
        // Reset the buffer
        sb.delete(0, sb.length());
        // Each pass starts where the last cut left off, so from the second pass on, version begins
        // with a dot and pos is 0.
        for (int i = 0; i < 3; ++i)
        {
            pos = version.indexOf(".");
            pos2 = version.substring(pos + 1).indexOf(".");
            sb.append(version.substring(pos + 1,
                    pos + 1 + pos2));
            // Keeps the dot that ended this part as the start of the next pass.
            version = version.substring(pos + 1 + pos2);
        }
        // Leading zeros vanish in parseInt: parts "0", "2", "3" give 23.
        return Integer.parseInt(sb.toString());
    }

    // Splits the comma-terminated list into devices
    private void parseBtList(String list)
    {
        // Only text followed by a comma is kept: "a,b,c" gives "a" and "b", and an empty string
        // gives nothing. The caller must create devices before this runs.
        int pos;
        // Each pass removes one entry and its comma, so the loop ends when no comma is left.
        while (list.indexOf(",") != -1)
        {
            pos = list.indexOf(",");
            devices.addElement(list.substring(0, pos));
            list = list.substring(pos + 1);
        }

    }

    /**
     * Returns the canvas's snapshot bytes as held, or null when no canvas exists; clearPendingData
     * drops them.
     */
    public final byte[] getPendingData()
    {
        if (mainCanvas != null)
        {
            return mainCanvas.snapshotBytes;
        }
        return null;
    }

    /**
     * Drops the canvas's snapshot bytes; does nothing when no canvas exists.
     */
    public final void clearPendingData()
    {
        if (mainCanvas != null)
        {
            mainCanvas.snapshotBytes = null;
        }
    }

    /**
     * Only end-of-media from the current theme player counts. It closes and drops the player, so a
     * later setMusicEnabled(true) builds a new one through playTheme.
     */
    public final void playerUpdate(Player player, String event, Object data)
    {
        if (player == this.player && event == PlayerListener.END_OF_MEDIA)
        {
            stopTheme();
        }
    }
}
