/*
 * Runs a MIDlet for browsing, searching, rating, marking and downloading cocktails as a two-thread
 * state machine. commandAction runs on the UI thread and reacts to key commands by moving a shared
 * state byte through changeState. run runs on a secondary thread started in startApp: it builds
 * and shows the screen for the current state, then usually returns the state to 3, where it idles.
 * Screens reuse a few shared forms and lists, and CocktailStore supplies the names, flags,
 * categories, ratings and details they show. currentScreen records the screen on display and
 * sourceScreen the list a detail view came from; commandAction uses both to pick the next state.
 * Downloads are driven through a DownloadWorker, and start-up passes through three splash states
 * before the download prompt.
 */
package com.velrerix.CocktailManager;

import com.siemens.mp.io.File;
import com.siemens.mp.lcdui.XList;
import com.siemens.mp.lcdui.XListConfig;
import com.siemens.mp.lcdui.XListStateListener;
import com.siemens.mp.resource.Resource;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Acts as command listener for every screen it builds, as the Runnable of the secondary thread,
 * and as the highlight listener of packList. The static byte state is the only channel between the
 * two threads. startApp sets it to 1 before the thread exists; after that it changes only through
 * changeState, so a transition written as changeState(expected, next) is dropped when another
 * thread changed the state first.
 */
public class CocktailManagerMIDlet extends MIDlet implements CommandListener, Runnable, XListStateListener 
{
	
	/*** Secondary thread declarations.                                  */

    private boolean running = true;
    private final short maxRetries = 10;
    /**
     * Milliseconds that showMessage keeps the calling thread asleep after putting up the alert;
     * callers then put their own screen back.
     */
    private final short timeoutMillis = 2000;
    /**
     * Divisor in updateProgress that turns a report's count and elapsed time into the gauge step
     * used on each pass of state 29.
     */
    private final short progressStep = 300;
    /**
     * Pause of the idle state 3 on each loop pass. changeState sets it to 10, or to 300 when the
     * new state is 29, and the end of state 2 sets it back to 10.
     */
    private long sleepMillis = 10;
    private boolean busy = false;
	/**
	 * Cocktail shown by the picture and recipe screens. State 19 replaces it with what the store
	 * returns, and states 20, 22 and 23 and the delete command read it, so they rely on state 19
	 * having run first.
	 */
	public static Cocktail currentCocktail;
	/**
	 * Record-store backed data source created in startApp; releaseResources closes its stores and
	 * sets it to null.
	 */
	public static CocktailStore cache;
	/**
	 * Download worker, created on first use by getSession and kept afterwards; commandAction and
	 * states 21, 27, 29, 31, 36 and 37 call into it.
	 */
	public static DownloadWorker session;

	
	/*** Main thread declarations.                                       */

	private static byte state;
    /**
     * State that the last successful changeState left. commandAction tests it for 33 or 28 to tell
     * that dialogForm holds an info or delete dialog, which is true only until the next
     * transition.
     */
    private static byte previousState;
    private static byte pendingState = 0;
    private Display display;
    /**
     * Screen the worker last displayed. States that only show a message, or find nothing to list,
     * put this screen back afterwards.
     */
    private Displayable current;
    /**
     * Number of the screen on display. Building states set it, while states 28, 33, 35, 36 and 37
     * leave it as it is, so commands on their dialogs are routed by the screen they were opened
     * from.
     */
    private static byte currentScreen;
    /**
     * List state a detail view was opened from: 8, 10, 11, 13, 16 or 18. Cancel on the picture
     * screen and a failed lookup in state 19 go back to it, and a delete from the recipe screen
     * uses it to choose which list to rebuild.
     */
    private static byte sourceScreen;
    /**
     * The picture path that produced the picture now on detailForm. State 19 reloads the picture
     * only when the path changes, and state 26 clears this so the about image is not taken
     * for a cocktail picture.
     */
    private String loadedImagePath;
    private Image currentImage = null;
	/**
	 * Loaded in startApp before any label is read; every command label and screen title comes from
	 * Localizer by number.
	 */
	private static Localizer strings;

	/**
	 * okCommand and nextCommand share a label and key icon but are separate objects, so
	 * commandAction can tell them apart on the same dialog.
	 */
	private static Command okCommand;
    private static Command nextCommand;
	private static Command backCommand;
	private static Command cancelCommand;
	private static Command infoCommand;
    private static Command deleteCommand;
    private static Command rateCommand;
    private static Command markCommand;
    private static Command clearSelectionCommand;  
	/**
	 * confirmCommand is also the one command of the shared alert, and the first command of the
	 * info dialog shown by state 33.
	 */
	private static Command confirmCommand;
	private static Command stopCommand;
	private static Command retryCommand;
	private static Command exitCommand;
    /**
     * Non-interactive gauge shared by the progress screens of states 27, 29, 38 and 39; each of
     * them puts it on mainForm when it sets up.
     */
    private Gauge progressGauge = new Gauge("", false, 100, 0);
    /**
     * Position the state 29 animation has reached; state 27 reuses it as a looping counter.
     */
    private int progressValue = 0;
    private int progressMax = 0;
    /**
     * Sum of counts accepted by updateProgress; the state 29 animation never moves the gauge past
     * it.
     */
    private int totalProgress;
    /**
     * Count from the previous updateProgress report, used as the divisor when the next step size
     * is computed.
     */
    private int sampleSize;
    /**
     * Gauge units added to progressValue on each pass of state 29.
     */
    private int progressDelta;
    /**
     * percent and lastPercent let state 29 rewrite its percentage line only when the whole-number
     * value changes.
     */
    private int percent;
    private int lastPercent;
    /**
     * Scratch buffer for composed texts; each use clears it first and copies it out with toString.
     */
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Mark shown beside cocktails whose match flag is '1' in list screens, and on the recipe
     * screen when flags is 1.
     */
    public Image selectedIcon;
    public Image aboutIcon;
    public Image browseIcon;
    public Image downloadIcon;
    public Image quitIcon;
    public Image searchIcon;
    public Image modifyIcon;
    public Image headlineIcon;
    /**
     * Star images, loaded together by loadStarImages the first time state 9 or 20 needs them; a
     * null fiveStarIcon is the test for loading.
     */
    private Image fiveStarIcon;
    private Image fourStarIcon;
    private Image threeStarIcon;
    private Image twoStarIcon;
    private Image oneStarIcon = null;
    /**
     * Layouts 2 and 3 are the right and center constants of ImageItem. Both items are reused
     * across visits, and setImage swaps their picture.
     */
    private ImageItem ratingItem = new ImageItem("", null, 2, " "); 
    private ImageItem pictureItem = new ImageItem("", null, 3, " ");                     
    private SplashScreen splash;  
    
	/**
	 * mainForm hosts the search, mark, quit and progress screens, detailForm the picture and about
	 * screens, infoForm the recipe and download messages, and dialogForm the prompts. Each state
	 * empties the form it uses and clears its commands before reuse.
	 */
	public Form mainForm = new Form("");
	public com.siemens.mp.lcdui.Form detailForm = new com.siemens.mp.lcdui.Form();
	public Form infoForm = new Form("");
	public Form dialogForm = new Form("");      
	/**
	 * Position chosen in optionList on screen 11; -1 makes state 19 look the cocktail up by
	 * searchKey instead.
	 */
	private int selectedIndex = -1;
    /**
     * Index of the category picked on screen 7, passed to getNamesByCategory in state 8, while
     * categoryTitle keeps its text for the title.
     */
    private int selectedGroup = -1;
	/**
	 * Entry text chosen on a result list; on screens 8 and 18 this is the form produced by
	 * capitalizeWords.
	 */
	private String searchKey;
	/**
	 * Query text and the marked-only choice, read from the search form on confirm and used by
	 * state 16.
	 */
	private String searchText;
	private String categoryTitle;
	/**
	 * Pack name chosen on screen 12; state 13 lists that pack's cocktails and uses the name as its
	 * title.
	 */
	private String selectedPack;
	/**
	 * Star count chosen on screen 9, computed as 5 minus the list index, so the top entry is 5 and
	 * the last is 1.
	 */
	private byte rating;
	private boolean markedOnly;
    /**
     * Built by createOptionList and shown by state 11, which needs it to exist already.
     */
    public List optionList;
	/**
	 * Multiple-choice list built by createSelectionList and shown by state 17.
	 */
	private List selectionList; 
	/**
	 * menuList and resultList each serve several screens; every state that builds one deletes its
	 * entries and clears its commands first.
	 */
	private List menuList = new List(" ", List.IMPLICIT);
    private List resultList = new List(" ", List.IMPLICIT);
    /**
     * Siemens list of installed packs; the MIDlet listens to its highlight changes to show or hide
     * the delete command.
     */
    private XList packList = new XList(" ", List.IMPLICIT, new XListConfig());
    /**
     * One alert serves both the start-up error and showMessage; its confirm command is added once
     * in startApp.
     */
    private static final Alert alert = new Alert("");
    private static TextField searchField;
    /**
     * Rebuilt by state 15 with a single entry, so index 0 is the marked-only choice read on
     * confirm.
     */
    private static ChoiceGroup optionGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
    private boolean loading = false;
    /**
     * Set to 5 when the quit dialog (34) is opened from the main menu, and set to 1 by askExit.
     * Cancel or back on the quit dialog returns to the main menu when it is 5, and to the download
     * prompt (4) otherwise.
     */
    private byte mode;

	
	/*** Initialize the display and spawn the secondary thread. 			*/
	
	public void startApp()
	{
		// display is null only on the first call. A later call, after a pause, skips all set-up
		// and repeats only the steps at the end.
		if (display == null)
		{
            String error = null;
            strings = new Localizer();
            display = Display.getDisplay(this);
            
            try
			{
				// Strings are loaded before any command is built because every label comes from
				// Localizer. If loading fails, the error is a fixed English text, since no
				// localized text is available.
				strings.loadStrings();
			}
            catch (Exception ex)
            {
                error = "Error encountered during startup";
            }
			
            if (error == null)
            {
                // The Siemens Command subclass adds a center-key icon; the remaining commands are
                // plain MIDP commands.
                okCommand = new com.siemens.mp.lcdui.Command(Localizer.getString((byte) 3), Command.SCREEN, 2, Resource.getCenterKeyIcon(1));
                nextCommand = new com.siemens.mp.lcdui.Command(Localizer.getString((byte) 3), Command.SCREEN, 2, Resource.getCenterKeyIcon(1));
                backCommand = new com.siemens.mp.lcdui.Command(Localizer.getString((byte) 4), Command.SCREEN, 2, Resource.getCenterKeyIcon(3));
                confirmCommand = new com.siemens.mp.lcdui.Command(Localizer.getString((byte) 10), Command.SCREEN, 1, Resource.getCenterKeyIcon(1));
                stopCommand = new com.siemens.mp.lcdui.Command(Localizer.getString((byte) 36), Command.SCREEN, 1, Resource.getCenterKeyIcon(3));
				infoCommand = new Command(Localizer.getString((byte) 9), Command.SCREEN, 1);
                rateCommand = new Command(Localizer.getString((byte) 31), Command.SCREEN, 2);
                markCommand = new Command(Localizer.getString((byte) 32), Command.SCREEN, 2);
                clearSelectionCommand = new Command(Localizer.getString((byte) 15), Command.SCREEN, 1);
                retryCommand = new Command(Localizer.getString((byte) 37), Command.SCREEN, 1);
                deleteCommand = new Command(Localizer.getString((byte) 68), Command.SCREEN, 1);
				// The labels are empty because these commands are mapped to the BACK type. Cancel
				// has priority 2 and exit has priority 1.
				cancelCommand = new Command("", Command.BACK, 2);
				exitCommand = new Command("", Command.BACK, 1);
                // Search field with a maximum size of 50 characters, placed on the form built by
                // state 15.
                searchField = new TextField(Localizer.getString((byte) 20), "", 50, 1);
                alert.addCommand(confirmCommand);
				
				// Headline icons are decoration only: a failure here is printed and start-up goes
				// on.
				try
				{
					headlineIcon = Image.createImage("/res/icon.png");
					
					com.siemens.mp.lcdui.Displayable.setHeadlineIcon(menuList, headlineIcon);
					com.siemens.mp.lcdui.Displayable.setHeadlineIcon(resultList, headlineIcon);
					com.siemens.mp.lcdui.Displayable.setHeadlineIcon(packList, headlineIcon);
					com.siemens.mp.lcdui.Displayable.setHeadlineIcon(detailForm, headlineIcon);
					com.siemens.mp.lcdui.Displayable.setHeadlineIcon(infoForm, headlineIcon);
					com.siemens.mp.lcdui.Displayable.setHeadlineIcon(dialogForm, headlineIcon);
					com.siemens.mp.lcdui.Displayable.setHeadlineIcon(mainForm, headlineIcon);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				try
				{
					selectedIcon = Image.createImage("/res/SampledIcon.png");
					modifyIcon = Image.createImage("/res/modify.png");
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				try
				{
					// Opening the store is the step that can end start-up. A full record store and
					// any other failure produce the same message.
					currentCocktail = new Cocktail();
                    cache = new CocktailStore(this);
				}
                catch (RecordStoreFullException ex)
				{
                    error = Localizer.getString((byte) 52);
				}
				catch (Exception ex)
				{
                    error = Localizer.getString((byte) 52);
				}
            }
			
            if (error != null)
            {
                // On failure the alert is shown, the store is released and the MIDlet ends at
                // once, and the worker thread is never started.
                alert.setType(AlertType.INFO);
                alert.setTimeout(5);
                alert.setString(error);       
                display.setCurrent(alert);
                releaseResources();
                notifyDestroyed();
                return;
            }
            else
			{
                // state is assigned directly because no other thread exists yet; the worker starts
                // in state 1, the first splash step.
                splash = new SplashScreen(display, this, (byte) 4);
                state = 1;		
                current = splash;
                new Thread(this).start();
                mainForm.setCommandListener(this);                            
            }
        }
        
        // Runs on every startApp that did not fail above, resume included. Adding a command that
        // is already present does nothing, so repeating this has no effect.
        detailForm.addCommand(confirmCommand);
        detailForm.addCommand(cancelCommand);		
        // Set on every startApp that gets this far; run keeps looping only while this is true.
        running = true;		
	}	
	
	/**
	 * Releases the store and stops the loop, then tells the platform the MIDlet has ended,
	 * whatever the value of unconditional.
	 */
	public void destroyApp(boolean unconditional) 
	{
		releaseResources(); 				
		notifyDestroyed();		
	}
	
	/*** Empty function not implemented                                  */

	public void pauseApp() {}
	
	private void releaseResources()
	{
		// Clearing running ends the worker loop once the state step it is in has finished.
		running = false; 				
		
		if (cache != null)
		{
			// The null check lets this run more than once, as the quit path does.
			cache.closeStores();
		}
        
        cache = null;
	}
	
	/*** Create an option list with the supplied strings and icons.      */

    public List createOptionList(String[] items, Image[] icons)
    {
        // Builds a new implicit list from the caller's items and icons and stores it in
        // optionList, replacing any earlier one. State 11 shows it, and a select there passes the
        // chosen index to state 19.
        optionList = new List(Localizer.getString((byte) 11), List.IMPLICIT, items, icons);
        
        try
        {
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(optionList, headlineIcon);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        optionList.addCommand(cancelCommand);        
        optionList.setCommandListener(this);        
        return optionList;
    }
	
	/*** Create a selection list with the supplied strings.              */

	public List createSelectionList(String[] items)
	{
        // Builds a multiple-choice list with clear, confirm and cancel. Confirm starts the
        // ingredient search of state 18, and clear deselects every entry and redisplays the list.
        selectionList = new List(Localizer.getString((byte) 23), List.MULTIPLE, items, null);
        selectionList.addCommand(clearSelectionCommand);
        selectionList.addCommand(confirmCommand);
        selectionList.addCommand(cancelCommand);       
        selectionList.setCommandListener(this);              
		return selectionList;
	}   
  
	/*** Display a temporary message.                                    */
    
    private void showMessage(String s)
	{
        // Shows the shared alert, then puts the calling thread to sleep for timeoutMillis. The
        // worker states that call this then put current back on the display themselves.
        alert.setString(s);				       
        display.setCurrent(alert);
		
        try
        {
            Thread.sleep(timeoutMillis);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
	
	/*** Set the maximum progress bar value.                             */
	
	public void setProgressMax(int i)
	{
		// Stores the limit that state 29 uses for its percentage and that state 27 uses as its
		// wrap point, and applies it to the gauge.
		progressMax = i;
        progressGauge.setMaxValue(progressMax);
	}
	
	/*** Directly set the progress bar value.                            */

	public void setProgressValue(int i)
	{
		// Moves the gauge only; progressValue keeps whatever it held.
		progressGauge.setValue(i);
	}
	
	/*** Reset the metrics used to control the progress bar movement. 	*/
    
    public void resetProgress()
    {
        // Clears the counters behind the state 29 animation. progressDelta keeps its old value,
        // but progressValue cannot pass totalProgress, which is now 0, so the bar does not move
        // until the next report.
        sampleSize = totalProgress = progressValue = percent = 0;
    }
	
	/*** Update metrics used to control the progress bar.                */
    
    public void updateProgress(int count, long time)
	{
		// Takes a report of count new units that took time milliseconds. Example: after a reset,
		// count 2000 with time 600 gives a step of 2000*600/2000/300 = 4 and a totalProgress of
		// 2000. A following report of 1000 in 900 gives 1000*900/2000/300 = 1 and a total of 3000.
		// Each report first snaps progressValue to the total reached before it.
		progressValue = totalProgress;
		
        // The first report after a reset has no earlier count, so it becomes its own divisor.
        if (sampleSize == 0)
        {
            sampleSize = count;
        }
        
        // A count above progressMax is not added: the step becomes 0 and the total stays where it
        // was.
        if (count > progressMax)
        {
            progressDelta = 0;
            totalProgress = progressValue;
        }
        else
        {
            // count * time is computed in long before the cast, so the product itself does not
            // overflow int.
            progressDelta = (int)(count * time / sampleSize / progressStep);
            totalProgress += count; 
            sampleSize = count;
        }
	}
	
	/*** Change state if no other thread has changed it.  				*/ 
    
    public synchronized boolean changeState(byte expectedState, byte pendingState)
    {
        // Compare-and-set on the shared state, synchronized on the MIDlet. It returns false and
        // changes nothing when state is not expectedState. Most UI transitions expect 3, so a key
        // press while the worker is still building a screen is dropped. Example: while state 20 is
        // being built, changeState(3, 19) fails.
        if (state != expectedState)
        {
            return false;
        }
        
        // previousState is written only on success.
        state = pendingState;
        CocktailManagerMIDlet.previousState = expectedState;
        sleepMillis = 10;
        
        // The download progress state polls more slowly
        if (state == 29)
        {
            sleepMillis = 300;
        }
        else if (CocktailManagerMIDlet.previousState == 29)
        {
            sleepMillis = 10;
        }
        
        return true;
    }
    
	/*** Process input on the main thread (UI components).               */  
	
	public void commandAction(Command c, Displayable d) 
	{
        // Runs on the UI thread and mostly requests states; run builds the screens later. Dispatch
        // goes by command, then displayable, then currentScreen, and the first matching branch
        // wins, so the specific cancel branches must stay above the one that rebuilds the current
        // screen. Confirm or cancel on dialogForm just after an info or delete dialog is caught
        // early by testing previousState, which is 33 or 28 right after those states returned to
        // 3.
        if ((c == confirmCommand) && (d == mainForm))
        {
            switch (currentScreen) 
            {
                case 15:
                    // Both values are read here, before the state change, because state 16 reads
                    // searchText and markedOnly on the worker thread.
                    searchText = searchField.getString();
                    markedOnly = optionGroup.isSelected(0);
                    changeState((byte) 3, (byte) 16);
                    break;
                case 17:
                    changeState((byte) 3, (byte) 18);
                    break;
                case 30:
                    changeState((byte) 3, (byte) 5);
                    break;
                case 31:
                    changeState((byte) 3, (byte) 5);
                    break;
                default:
                    break;
            }
        }
        else if ((c == confirmCommand) && (d == detailForm))
        {
            switch (currentScreen) 
            {
                case 19:
                    // Confirm on the picture screen opens the recipe text of state 20; on the
                    // about screen it returns to the main menu.
                    changeState((byte) 3, (byte) 20);
                    break;
                case 26:
					changeState((byte) 3, (byte) 5);
                    break;
                default:
                    break;
            }
        }
        else if ((c == confirmCommand) && (d == infoForm))
        {
            if (currentScreen == 20)
            {
                // Confirm on the recipe screen returns to its picture screen, and on the install
                // count screen (25) to the main menu.
                changeState((byte) 3, (byte) 19);
            }
            else if (currentScreen == 25)
            {
                changeState((byte) 3, (byte) 5);
            }
        }
        else if ((c == confirmCommand) && (d == selectionList))
        {
            changeState((byte) 3, (byte) 18);
        }
        else if ((c == confirmCommand || c == cancelCommand) && (d == dialogForm) && (previousState == 33 || previousState == 28))
        {
            // Closing an info or delete dialog (states 33 and 28) rebuilds the screen it was opened
            // from.
            changeState((byte) 3, currentScreen);
        }
        else if ((c == markCommand) && (d == infoForm))
        {
            if (currentScreen == 20)
            {
                changeState((byte) 3, (byte) 22);
            }
        }
        else if ((c == rateCommand) && (d == infoForm))
        {
            if (currentScreen == 20)
            {
                changeState((byte) 3, (byte) 23);
            }
        }
        else if (c == clearSelectionCommand)
        {
            // Deselects every entry, then state 17 redisplays the list.
            boolean[] flags = new boolean[selectionList.size()];
            selectionList.getSelectedFlags(flags);
            
            for (int i = 0; i < flags.length; i++)
            {
                if (flags[i])
                {
                    selectionList.setSelectedIndex(i, false);
                }
            }
            
            changeState((byte) 3, (byte) 17);
        }
        else if ((c == backCommand) && (d == mainForm))
        {
            if (currentScreen == 22)
            {
                // Back from the mark dialog returns to the recipe; on the quit dialog, mode picks
                // between the main menu and the download prompt.
                changeState((byte) 3, (byte) 20);
            }
			else if (currentScreen == 34)
			{
				if (mode == 5)
				{
					changeState((byte) 3, (byte) 5);
				}
				else
				{
                    changeState((byte) 3, (byte) 4);
				}
			}
        }
        else if ((c == backCommand) && (d == infoForm))
        {
			if (currentScreen == 32)
			{
				// Back from the stop-reading prompt resumes the reading screen. State 29 skips
				// resetProgress because currentScreen is 32, so the bar keeps its counters.
				changeState((byte) 3, (byte) 29);				
			}
            else if (currentScreen == 21)
            {
				// currentScreen stays 21 when the stop prompt was opened from the download dialog
				// (see state 32), and back then rebuilds that dialog.
				changeState((byte) 3, (byte) 21);				
            }
        }
		else if ((c == backCommand) && (d == dialogForm))
		{
			if (currentScreen == 4)
			{
                changeState((byte) 3, (byte) 5);				
			}
			else if (currentScreen == 21)
			{
				// Back on the download dialog asks the session to retry and returns to the
				// connecting screen of state 27.
				session.retry();
                changeState((byte) 3, (byte) 27);
			}
			else
			{
				changeState((byte) 3, currentScreen);
			}
		}
        else if ((c == stopCommand) && (d == mainForm))
        {
            if (currentScreen == 38)
            {
                // Stop is accepted while the worker is still in loading state 38 or 39, so the
                // expected state is that state and not 3. setLoading(false) is called before the
                // change. The worker's own change to 17 or 7 after reloadIfDirty then fails, and
                // the search or browse menu is built instead.
                cache.setLoading(false);
                changeState((byte) 38, (byte) 14);
            }
            else if (currentScreen == 39)
            {
                cache.setLoading(false);
                changeState((byte) 39, (byte) 6);
            }
            else if (currentScreen == 29)
            {
                // Stop on the reading screen asks for confirmation (32); on the connecting screen
                // it cancels through state 36.
                changeState((byte) 29, (byte) 32);
            }
            else if (currentScreen == 27)
            {
                changeState((byte) 27, (byte) 36);
            }
        }        
        else if ((c == stopCommand) && (d == infoForm))
        {
            if (currentScreen == 24)
            {
                // The session is cancelled before this screen returns to the main
                // menu.
                session.changeState(DownloadWorker.WAIT, DownloadWorker.CANCEL);
				changeState((byte) 3, (byte) 5);
            }
        }        
        else if ((c == retryCommand) && (d == infoForm))
        {
            if (currentScreen == 24)
            {
                // Retry sends the session back to connecting and empties mainForm, so state 27
                // appends a fresh gauge.
                session.changeState(DownloadWorker.WAIT, DownloadWorker.CONNECT);
				
				while (mainForm.size() != 0)
				{
					mainForm.delete(0);
				}
				
                changeState((byte) 3, (byte) 27);
            }
        }                        
        else if ((c == nextCommand) && (d == dialogForm))
        {
            if (currentScreen == 21)
            {
                // Next on the download dialog starts the reading progress of state 29.
                changeState((byte) 3, (byte) 29);
            }
        }
        else if ((c == okCommand) && (d == mainForm))
        {
            if (currentScreen == 22)
            {
                // Flips the mark of the current cocktail in the store, then rebuilds the recipe
                // screen.
                cache.toggleSelected();
                changeState((byte) 3, (byte) 20);
            }
			else if (currentScreen == 34)
			{
				// releaseResources runs again inside destroyApp; cache is null by then, so the
				// stores are closed only once.
				releaseResources(); 				
                destroyApp(false);		
                notifyDestroyed();
			}
        }
		else if ((c == okCommand) && (d == infoForm))
		{
			if (currentScreen == 32) 
			{				
				// Ok on the stop prompt stops reading through state 37. When the prompt came from
				// the download dialog (currentScreen 21), ok cancels the session and returns to
				// the main menu.
				changeState((byte) 3, (byte) 37);				
			}
			else if (currentScreen == 21)
			{
				session.changeState(DownloadWorker.WAIT, DownloadWorker.CANCEL);
                changeState((byte) 3, (byte) 5);
			}
		}
		else if ((c == okCommand) && (d == dialogForm))
		{
			switch (currentScreen)
			{
				case 4:
					// Ok on the download prompt empties mainForm so state 27 adds the gauge, then
					// starts the connecting screen.
					while (mainForm.size() != 0)
					{
						mainForm.delete(0);
					}				
	                changeState((byte) 3, (byte) 27);
					break;
	            case 12:
	                // Deletes the pack highlighted in packList, then rebuilds the pack list.
	                cache.deletePackByName(packList.getString(packList.getSelectedIndex()));
	                changeState((byte) 3, (byte) 12);
	                break;
	            case 20:
	                // Deletes the shown cocktail by title. Lists from categories (8) and
	                // ingredients (18) are rebuilt through loading states 39 and 38, which reload
	                // the store only if it is dirty and then land on the category list or the
	                // ingredient selection. Other lists are rebuilt directly.
	                cache.deleteByName(currentCocktail.title);
	                
	                if (sourceScreen == 8)
	                {
	                    changeState((byte) 3, (byte) 39);
	                }
	                else if (sourceScreen == 18)
	                {
						changeState((byte) 3, (byte) 38);
	                }
	                else
	                {
	                    changeState((byte) 3, sourceScreen);
	                }
	                break;
	            default:
	                break;
			}
		}
        else if ((c == cancelCommand) && (currentScreen == 26))
        {
            // Cancel on the about screen returns to the main menu.
            changeState((byte) 3, (byte) 5);
        }
        else if ((c == cancelCommand) && (currentScreen == 21) && (d == dialogForm))
        {
            // Cancel on the download dialog asks whether to stop (32) instead of leaving at once.
            changeState((byte) 3, (byte) 32);
        }
        else if ((c == cancelCommand) && (currentScreen == 4))
        {
            changeState((byte) 3, (byte) 5);
        }
		else if ((c == cancelCommand) && (currentScreen == 22))
		{
            changeState((byte) 3, (byte) 20);
		}
		else if ((c == cancelCommand) && (currentScreen == 32))
		{
            changeState((byte) 3, (byte) 29);
		}
		else if ((c == cancelCommand) && (currentScreen == 21) && (d == infoForm))
		{
            changeState((byte) 3, (byte) 21);
		}
        else if ((c == cancelCommand) && (currentScreen == 38))
        {
            // As with stop, the expected state is the loading state and not 3.
            cache.setLoading(false);
            changeState((byte) 38, (byte) 14);
        }
        else if ((c == cancelCommand) && (currentScreen == 39))
        {
            cache.setLoading(false);
            changeState((byte) 39, (byte) 6);
        }        
        else if ((c == cancelCommand) && (currentScreen == 29))
        {
            // Cancel on the reading and connecting screens has the same effect as stop.
            changeState((byte) 29, (byte) 32);
        }
        else if ((c == cancelCommand) && (currentScreen == 27))
        {
            changeState((byte) 27, (byte) 36);
        }
        else if ((c == cancelCommand) && (currentScreen == 24))
        {
            session.changeState(DownloadWorker.WAIT, DownloadWorker.CANCEL);
            changeState((byte) 3, (byte) 5);
        }
        else if ((c == exitCommand) && (currentScreen == 5))
        {
			// exitCommand is added only to the main menu; mode 5 makes back or cancel on the quit
			// dialog return there.
			mode = 5;
            changeState((byte) 3, (byte) 34);
        }
        else if ((c == cancelCommand) && (currentScreen == 34))
        {
			if (mode == 5)
			{
				changeState((byte) 3, (byte) 5);
			}
			else
			{
				changeState((byte) 3, (byte) 4);
			}
        }
        else if ((c == cancelCommand) && (currentScreen == 6))
        {
            changeState((byte) 3, (byte) 5);
        }
        else if (((c == cancelCommand) && (currentScreen == 11)) ||
			((c == cancelCommand) && (currentScreen == 7)) ||
            ((c == cancelCommand) && (currentScreen == 9)) ||
            ((c == cancelCommand) && (currentScreen == 12)))
		{
			// Cancel on the browse sub-screens (option list, categories, ratings, packs) returns
			// to the browse menu (6).
			changeState((byte) 3, (byte) 6);
		}
		else if ((c == cancelCommand) && (currentScreen == 14))
		{
            changeState((byte) 3, (byte) 5);
		}
        else if (((c == cancelCommand) && (currentScreen == 15)) ||
			((c == cancelCommand) && (currentScreen == 17)))
        {
            // Cancel on the text search form or the ingredient selection returns to the search
            // menu (14).
            changeState((byte) 3, (byte) 14);
        }
		else if ((c == cancelCommand) && (currentScreen == 8))
		{				
            // Each list goes one level up: names by category to categories, names by rating to
            // ratings, pack contents to packs, and search results to their query screen.
            changeState((byte) 3, (byte) 7);
		}
        else if ((c == cancelCommand) && (currentScreen == 10))
        {
            changeState((byte) 3, (byte) 9);
        }
		else if ((c == cancelCommand) && (currentScreen == 13))
		{				
            changeState((byte) 3, (byte) 12);
		}		
		else if ((c == cancelCommand) && (currentScreen == 16))
		{				
            changeState((byte) 3, (byte) 15);
		}	        
		else if ((c == cancelCommand) && (currentScreen == 18))
		{				
            changeState((byte) 3, (byte) 17);
		}
		else if ((c == cancelCommand) && (currentScreen == 19))
		{				
            // The picture screen returns to whichever list it was opened from.
            changeState((byte) 3, sourceScreen);
		}
		else if ((c == cancelCommand) && (currentScreen == 20))
		{				
            changeState((byte) 3, (byte) 19);
		}
		else if ((c == cancelCommand) && (currentScreen == 23))
		{				
            changeState((byte) 3, (byte) 20);
		}
        else if (c == cancelCommand)
        {
            // Any other cancel rebuilds the screen on display.
            changeState((byte) 3, currentScreen);
        }
		else if ((c == deleteCommand) && (currentScreen == 12))
		{
			// The pack delete dialog is filled here on the UI thread and shown only by state 28,
			// which leaves currentScreen at 12 so that ok reaches the pack case.
			while (dialogForm.size() != 0)
			{
				dialogForm.delete(0);
			}
			
			clearCommands(dialogForm);
			dialogForm.setTitle(Localizer.getString((byte) 17));
			dialogForm.addCommand(okCommand);		
			dialogForm.addCommand(backCommand);
			dialogForm.addCommand(cancelCommand); 		
			dialogForm.append(Localizer.getString((byte) 19));
        	changeState((byte) 3, (byte) 28);
		}				
        else if (c == deleteCommand)
        {
            // deleteCommand is added only to packList and to the recipe screen, and the pack case
            // is handled above, so the dialog is shown only for currentScreen 20.
            while (dialogForm.size() != 0)
            {
                dialogForm.delete(0);
            }
        
            clearCommands(dialogForm);
			dialogForm.setTitle(Localizer.getString((byte) 17));
            dialogForm.addCommand(okCommand);		
			dialogForm.addCommand(backCommand);
			dialogForm.addCommand(cancelCommand); 	
            dialogForm.append(Localizer.getString((byte) 18));
                
            switch (currentScreen)
            {
            case 20:							
                // A pre-installed cocktail, which may not be deleted, opens the message state 35
                // instead of the delete dialog.
                if (!cache.isDeletableByName(currentCocktail.title))
                {
                    changeState((byte) 3, (byte) 35);
                }
                else
                {
                    changeState((byte) 3, (byte) 28);
                }
                
                break;
            default:
                break;
            }
        }
		else if (c == infoCommand)
		{
			// The help text depends on the screen, and screens without one get an empty dialog.
			// State 33 shows it with confirm and cancel, and either returns to currentScreen
			// through the previousState branch.
			while (dialogForm.size() != 0)
			{
				dialogForm.delete(0);
			}
			
			clearCommands(dialogForm);
			dialogForm.setTitle(Localizer.getString((byte) 9));
			dialogForm.addCommand(confirmCommand);
			
			switch (currentScreen)
			{
				case 5:
                    dialogForm.append(Localizer.getString((byte) 46));
					break;
				case 6:
					dialogForm.append(Localizer.getString((byte) 47));
					break;
                case 12:
                    dialogForm.append(Localizer.getString((byte) 50));
                    break;
				case 14:
					dialogForm.append(Localizer.getString((byte) 48));
					break;
				case 20:
					dialogForm.append(Localizer.getString((byte) 49));
					break;
				default:
					break;
			}
			
			changeState((byte) 3, (byte) 33);
		}		
        else if ((c == List.SELECT_COMMAND) && (d == optionList))
        {
            if (currentScreen == 11)
            {
                // The list position is kept so that state 19 loads by index through loadDetails
                // rather than by name.
                selectedIndex = optionList.getSelectedIndex();
                sourceScreen = 11;
                changeState((byte) 3, (byte) 19);
            }
        }
        else if ((c == List.SELECT_COMMAND) && (d == packList))
        {
            if (currentScreen == 12)
            {
				// Index 0 is the fixed entry that state 12 adds first, and it leads to the
				// download prompt; any other entry is a pack name.
				if (packList.getSelectedIndex() == 0)
				{
					changeState((byte) 3, (byte) 4);
				}
				else
				{
					selectedPack = packList.getString(packList.getSelectedIndex());
					changeState((byte) 3, (byte) 13);
				}
            }
        }    
        else if ((c == List.SELECT_COMMAND) && (d == menuList))
        {
            while (resultList.size() != 0)
            {
                resultList.delete(0);
            }
            
            int i = menuList.getSelectedIndex();
            
            if (currentScreen == 5)
            {
                // Indices follow the order in which state 5 appends: browse, search, download,
                // about, quit.
                switch (i)
                {
                    case 0:
                        changeState((byte) 3, (byte) 6);
                        break;
                    case 1:
                        changeState((byte) 3, (byte) 14);
                        break;
                    case 2:
                        changeState((byte) 3, (byte) 4);
                        break;
                    case 3:
                        changeState((byte) 3, (byte) 26);
                        break;
                    case 4:
						mode = 5;
                        changeState((byte) 3, (byte) 34);
                        break;
                    default:
                        break;
                }
            }
            else if (currentScreen == 7)
            {
                categoryTitle = menuList.getString(menuList.getSelectedIndex());
                selectedGroup = menuList.getSelectedIndex();
                changeState((byte) 3, (byte) 8);
            }
            else if (currentScreen == 9)
            {                
                // Entries run from five stars down to one, so index 2 gives rating 3.
                rating = (byte)(5-menuList.getSelectedIndex());
                changeState((byte) 3, (byte) 10);
            }
            else if (currentScreen == 23)
            {
                // Uses the same mapping as the rating filter, so index 0 gives the store a rating
                // of 5.
                cache.setRating(5-menuList.getSelectedIndex());
                changeState((byte) 3, (byte) 20);
            }
        }   
		else if ((c == List.SELECT_COMMAND) && (d == resultList))
		{
            while (menuList.size() != 0)
            {
                menuList.delete(0);
            }
            
			int i = resultList.getSelectedIndex();
			
			if (currentScreen == 6)
			{
				// Indices follow state 6: option list (11), categories through loading state 39,
				// ratings (9), packs (12).
				switch (i)
				{
					case 0:
                        changeState((byte) 3, (byte) 11);
						break;
					case 1:
                        changeState((byte) 3, (byte) 39);
						break;
					case 2:
                        changeState((byte) 3, (byte) 9);
						break;
					case 3:
                        changeState((byte) 3, (byte) 12);
						break;
					default:
						break;
				}
			}
            else if (currentScreen == 14)
            {
                switch (i)
                {
                    case 0:
                        // Deletes one character at a time until the field is empty, so the search
                        // form opens blank.
                        while (searchField.size() != 0)
                        {
                            searchField.delete(0, 1);
                        }
                    
                        changeState((byte) 3, (byte) 15);
                        break;
                    case 1:
                        // Ingredient search goes through loading state 38, which reloads the store
                        // if it is dirty before showing the selection (17).
                        changeState((byte) 3, (byte) 38);
                        break;
                    default:
                        break;
                }
            }
            else if (currentScreen == 8)
            {                
                // Result lists pass the shown text as searchKey and -1 as selectedIndex, so state
                // 19 looks the cocktail up by name; sourceScreen records where cancel should
                // return.
                searchKey = resultList.getString(resultList.getSelectedIndex());
                selectedIndex = -1;
                sourceScreen = 8;
                changeState((byte) 3, (byte) 19);
            }
            else if (currentScreen == 10)
            {                
                searchKey = resultList.getString(resultList.getSelectedIndex());
                selectedIndex = -1;
                sourceScreen = 10;
                changeState((byte) 3, (byte) 19);
            }            
            else if (currentScreen == 13)
            {
                searchKey = resultList.getString(resultList.getSelectedIndex());
                selectedIndex = -1;
                sourceScreen = 13;
                changeState((byte) 3, (byte) 19);
            }   
            else if (currentScreen == 16)
            {
                searchKey = resultList.getString(resultList.getSelectedIndex());
                selectedIndex = -1;
                sourceScreen = 16;
                changeState((byte) 3, (byte) 19);
            }     
            else if (currentScreen == 18)
            {
                sourceScreen = 18;
                searchKey = resultList.getString(resultList.getSelectedIndex());
                selectedIndex = -1;
                changeState((byte) 3, (byte) 19);
            }            
        }   		        
	}
	
    /**
     * The fixed entry (string 14) cannot be deleted, so the delete command appears only when a real
     * pack is highlighted.
     */
    public void highlightStateChanged(XList list, int index)
    {
		// Matching is by text, so any entry equal to string 14 hides the delete command.
		if (list.getString(list.getSelectedIndex()).equals(Localizer.getString((byte) 14)))
        {
            list.removeCommand(deleteCommand);
        }
        else
        {
            list.addCommand(deleteCommand);
        }
    }
    
	/*** Implement the state-driven secondary thread.                    */
	
	public void run() 
	{
        // Each pass performs one step for the current state. Most screen states build their
        // screen, call changeState(X, 3) and display it, after which state 3 sleeps until
        // commandAction asks for another state. States 27 and 29 stay set and update their gauge
        // on every pass, and 36 and 37 repeat until the session reports success.
        while (running)
		{
			switch (state)
			{
				// Shows the first splash image for at most 60 sleeps of 25 ms, 1.5 s, and leaves
				// early if the state changes.
				case 1:
					try
					{
						splash.showCoBrandLogo();
                        display.setCurrent(splash);
                        
						for (int i = 0; i < 60; i++)
						{
							Thread.sleep(25);
							
							if (state != 1)
							{
								break;
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace(); 
					}
					
                    // Splash order is 1, then 40, then 2, then the download prompt 4. Each image
                    // reference is dropped and the collector is run to free memory.
                    changeState((byte) 1, (byte) 40);
					splash.coBrandLogo = null;
                    System.gc();
					break;
				case 2:
					try
                    {
                        splash.showAppLogo();
                        
                        // The last splash image stays for at most 60 sleeps of 40 ms, 2.4 s.
                        for (int i = 0; i < 60; i++)
                        {
                            Thread.sleep(40);
                            
                            if (state != 2)
                            {
                                break;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace(); 
                    }
                    
                    changeState((byte) 2, (byte) 4);
                    splash.appLogo = null;
                    System.gc();
                    sleepMillis = 10;
					break;
				case 3:    
                    try
                    {
                        // Idle pause between checks of the state.
                        Thread.sleep(sleepMillis);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
					break;
				case 4:
                    // Download prompt: ok starts the download (27), while back or cancel open the
                    // main menu.
                    currentScreen = 4;
                
					while (dialogForm.size() != 0)
					{
						dialogForm.delete(0);
					}
				
					clearCommands(dialogForm);
                    dialogForm.setTitle(Localizer.getString((byte) 1));					
					dialogForm.append(Localizer.getString((byte) 2));
                    dialogForm.addCommand(CocktailManagerMIDlet.okCommand);
					dialogForm.addCommand(backCommand);
					dialogForm.addCommand(cancelCommand); 					
					current = dialogForm; 
    				dialogForm.setCommandListener(this);
                    // The state returns to 3 before the screen is displayed, so commands on it are
                    // accepted as soon as it appears.
                    changeState((byte) 4, (byte) 3);
					display.setCurrent(current);					
					break;
				case 5:
                    currentScreen = 5;
                
					while (menuList.size() != 0)
					{
						menuList.delete(0);
					}
				
					clearCommands(menuList);
                    menuList.setTitle(Localizer.getString((byte) 0));
                    menuList.addCommand(infoCommand);
                    menuList.addCommand(exitCommand);
					
					// Menu icons are loaded once, keyed on browseIcon. If an image fails to load,
					// it and the images after it stay null and their entries show no icon.
					if (browseIcon == null)
                    {
                        try
                        {
                            aboutIcon = Image.createImage("/res/About-us.png");
                            browseIcon = Image.createImage("/res/browseImg.png");
                            downloadIcon = Image.createImage("/res/downloadImg.png");
                            quitIcon = Image.createImage("/res/quitImg.png");
                            searchIcon = Image.createImage("/res/searchImg.png");
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    
                    // The entry order here must match the index switch for screen 5 in
                    // commandAction.
                    menuList.append(Localizer.getString((byte) 5), browseIcon);
                    menuList.append(Localizer.getString((byte) 6), searchIcon);
					menuList.append(Localizer.getString((byte) 1), downloadIcon);
                    menuList.append(Localizer.getString((byte) 7), aboutIcon);
					menuList.append(Localizer.getString((byte) 8), quitIcon);
                    
					current = menuList; 
					menuList.setCommandListener(this);
                    changeState((byte) 5, (byte) 3);
					display.setCurrent(current);
					break;
				case 6:
                    currentScreen = 6;
                
                    while (resultList.size() != 0)
                    {
                        resultList.delete(0);
                    }                    
						
					clearCommands(resultList);
                    // Entries appear in the order that the screen 6 switch in commandAction
                    // expects.
                    resultList.setTitle(Localizer.getString((byte) 5));
					resultList.addCommand(infoCommand);
                    resultList.addCommand(cancelCommand);
                    resultList.append(Localizer.getString((byte) 11), null);
                    resultList.append(Localizer.getString((byte) 12), null);
					resultList.append(Localizer.getString((byte) 13), null);
					resultList.append(Localizer.getString((byte) 14), null);
				
					current = resultList; 
					resultList.setCommandListener(this);
                    changeState((byte) 6, (byte) 3);
					display.setCurrent(current);
					break;
				case 7:
				{
                    Vector v = null;
                    
                    try
                    {
                        v = cache.getCategories();
                    }
                    catch (Exception ex)
                    {
                        
                    }
                    
					// With no categories, message 66 is shown and the state returns to idle with
					// currentScreen unchanged, so the previous screen and its commands remain.
					int count = v.size();
                    
					if (count > 0)
					{
                        currentScreen = 7;
                        
						while (menuList.size() != 0)
						{
							menuList.delete(0);
						}
						
						clearCommands(menuList);
	                    menuList.setTitle(Localizer.getString((byte) 12));

                        for (int k = 0; k < count; k++)
                        {
                            menuList.append((String)v.elementAt(k), null);
                        }
                        
						menuList.addCommand(cancelCommand);
						current = menuList; 
						menuList.setCommandListener(this);
	                    changeState((byte) 7, (byte) 3);
						display.setCurrent(current);
					}
					else
					{
						showMessage(Localizer.getString((byte) 66));
						display.setCurrent(current);
	                    changeState((byte) 7, (byte) 3);
					}
					
					break;
				}
                case 8:
                {
                    Vector names = null;
                    StringBuffer flags = null;
                    
                    try
                    {
                        // flags holds one character per name, in the same order; a '1' at a
                        // position marks that name with selectedIcon.
                        flags = cache.getMatchFlags();
                        names = cache.getNamesByCategory(selectedGroup);
                    }
                    catch (Exception ex)
                    {
                        
                    }
                    
		    		int count = names.size();
                    
                    if (count > 0)
                    {
						currentScreen = 8;
                        
                        while (resultList.size() != 0)
                        {
                            resultList.delete(0);
                        }
						
						clearCommands(resultList);
						resultList.setTitle(categoryTitle);
                        
                        for (int k = 0; k < count; k++)
                        {
                            if (flags.charAt(k) == '1')
                            {
                                resultList.append(CocktailStore.capitalizeWords((String)names.elementAt(k)), selectedIcon);
                            }
                            else
                            {
                                resultList.append(CocktailStore.capitalizeWords((String)names.elementAt(k)), null);
                            }
                        }
                        
                        resultList.addCommand(cancelCommand);
                        current = resultList; 
                        resultList.setCommandListener(this);
                        changeState((byte) 8, (byte) 3);
                        display.setCurrent(current);                        
					}
					else
					{
						showMessage(Localizer.getString((byte) 58));
						display.setCurrent(current);
                        
                        // When nothing is left, a visit that came straight from categories stays
                        // there; one from another screen, such as a cancelled picture screen,
                        // rebuilds the category list.
                        if (currentScreen == 7)
                        {
                            changeState((byte) 8, (byte) 3);
                        }
                        else
                        {
                            changeState((byte) 8, (byte) 7);
                        }
					}
                    
                    break;
                }
				case 9:
                    currentScreen = 9;
                
					while (menuList.size() != 0)
					{
						menuList.delete(0);
					}					
					
					clearCommands(menuList);
                    menuList.setTitle(Localizer.getString((byte) 13));
					
					if (fiveStarIcon == null)
					{
						loadStarImages();
					}
					
					// Entries carry only images, five stars first, which the index arithmetic in
					// commandAction relies on.
					menuList.append("", fiveStarIcon);
					menuList.append("", fourStarIcon);
					menuList.append("", threeStarIcon);
					menuList.append("", twoStarIcon);
					menuList.append("", oneStarIcon);
					menuList.addCommand(cancelCommand);
					current = menuList; 
					menuList.setCommandListener(this);
                    changeState((byte) 9, (byte) 3);
					display.setCurrent(current);					
					break;
				case 10:
				{
					Vector names = cache.getNamesByRating(rating);
                    StringBuffer flags = cache.getMatchFlags();
					int count = names.size();
					
					if (count > 0)
					{
                        currentScreen = 10;
                        
						while (resultList.size() != 0)
						{
							resultList.delete(0);
						}						
						
						clearCommands(resultList);
                        // The title is string 31 followed by the star number; with rating 4 the
                        // digit 4 is appended.
                        resultList.setTitle(new StringBuffer().append(Localizer.getString((byte) 31)).append(rating).toString());
                        
						for (int i = 0; i < count; i++)
						{
                            if (flags.charAt(i) == '1')
                            {
                                resultList.append((String)names.elementAt(i), selectedIcon);
                            }
                            else
                            {
                                resultList.append((String)names.elementAt(i), null);
                            }
						}
						
						resultList.addCommand(cancelCommand);
						current = resultList; 
						resultList.setCommandListener(this);
                        changeState((byte) 10, (byte) 3);
						display.setCurrent(current);
					}
					else
					{
						showMessage(Localizer.getString((byte) 26));
						display.setCurrent(current);
                        
						// With no results, a visit that came from the rating choice stays on it;
						// otherwise the rating choice is rebuilt.
						if (currentScreen == 9)
						{
							changeState((byte) 10, (byte) 3);
						}
						else
						{
                            changeState((byte) 10, (byte) 9);
						}
					}					
                    
					break;
				}
				case 11:
					currentScreen = 11;
					current = optionList;
					// The first option is preselected each time the list is shown.
					optionList.setSelectedIndex(0, true);
                    changeState((byte) 11, (byte) 3);
					display.setCurrent(current);
					break;
				case 12:
				{
                    Vector v = null;
                    
                    try
                    {
                        // Each installed pack comes as "name~#~status". Every entry must contain
                        // the separator, or the substring calls below throw.
                        v = cache.getInstalledPacks();
                    }
                    catch (Exception ex)
                    {
                        System.out.println("get all packs threw an exception");
                    }
                    
					int i = v.size();
                    
					// When no pack is installed and the user did not come from the browse menu,
					// the screen goes directly to the download prompt.
					if ((i == 0) && (currentScreen != 6))
					{
                        changeState((byte) 12, (byte) 4);
					}
					else
					{
                        while (packList.size() != 0)
                        {
                            packList.delete(0);
                        }
                    
                        clearCommands(packList);
                        // The fixed entry is added first so it is index 0, which commandAction
                        // sends to the download prompt.
                        packList.append(Localizer.getString((byte) 14), null);
                        packList.setTitle(Localizer.getString((byte) 14));
                        packList.addCommand(infoCommand);
                        
						if (i > 0)
						{
							if (modifyIcon == null)
							{
								try
								{
									modifyIcon = Image.createImage("/res/modify.png");
								}
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
							}
							
                            // Each entry is "name~#~status"
                            for (int j = 0; j < i; j++)
                            {
                                // Example: "Classics~#~1" gives the name "Classics" and status
                                // "1", which shows modifyIcon; any other status shows no icon.
                                String s = (String)v.elementAt(j);
                                int k = s.indexOf("~#~");
                           	    String name = s.substring(0, k);
                                String status = s.substring(k + "~#~".length());
                                packList.append(name, status.equals("1") ? modifyIcon : null);
                            }
						}
						
						packList.addCommand(cancelCommand);
                       	currentScreen = 12;
						current = packList;
                        // The highlight listener adds or removes the delete command as the user
                        // moves over entries.
                        packList.setXListStateListener(this);
                    	packList.setCommandListener(this);
                        changeState((byte) 12, (byte) 3);
						display.setCurrent(current);						
					}
					
					break;  
				}
                case 13:
                {
                    Vector names = null;
                    StringBuffer flags = null;
                    
                    try
                    {
                        names = cache.getNamesForPack(selectedPack);
                        flags = cache.getMatchFlags();    
                    }
                    catch (Exception ex)
                    {
                        
                    }                    
                    
		    		int count = names.size();
                    
                    if (count > 0)
                    {
						currentScreen = 13;
                        while (resultList.size() != 0)
                        {
                            resultList.delete(0);
                        }                        
                        
						clearCommands(resultList);
						resultList.setTitle(selectedPack);
                        
                        for (int j = 0; j < count; j++)
                        {
                            if (flags.charAt(j) == '1')
                            {
                                resultList.append((String)names.elementAt(j), selectedIcon);
                            }
                            else
                            {
                                resultList.append((String)names.elementAt(j), null);
                            }
                        }
						
						resultList.addCommand(cancelCommand);
						current = resultList; 
						resultList.setCommandListener(this);
                        changeState((byte) 13, (byte) 3);
						display.setCurrent(current);					
                    }
					else
					{
						// An empty pack shows no message: the pack list stays, or is rebuilt when
						// the visit came from elsewhere.
						if (currentScreen == 12)
						{
							changeState((byte) 13, (byte) 3);
						}
						else
						{
                            changeState((byte) 13, (byte) 12);
						}
					}					
                    
                    break;
                }
				case 14:
					currentScreen = 14;
					
                    while (resultList.size() != 0)
                    {
                        resultList.delete(0);
                    }		
				
					clearCommands(resultList);
                    resultList.setTitle(Localizer.getString((byte) 6));
					// Entry 0 opens the text search form and entry 1 the ingredient search.
					resultList.append(Localizer.getString((byte) 20), null);                    
					resultList.append(Localizer.getString((byte) 22), null);
					resultList.addCommand(cancelCommand);
					resultList.addCommand(infoCommand);
                    current = resultList; 
					resultList.setCommandListener(this);
                    changeState((byte) 14, (byte) 3);
					display.setCurrent(current);
					break; 
                case 15:                    
					currentScreen = 15;
                
                    // Both the form and the option group are emptied, so repeated visits do not
                    // stack items.
                    while (mainForm.size() != 0)
                    {
                        mainForm.delete(0);
                    }
                    
					while (optionGroup.size() != 0)
					{
						optionGroup.delete(0);
					}
					
					clearCommands(mainForm);
					mainForm.setTitle(Localizer.getString((byte) 21));
                    mainForm.addCommand(CocktailManagerMIDlet.confirmCommand);
                    mainForm.append(searchField);
					optionGroup.append(Localizer.getString((byte) 28), null);
					mainForm.append(optionGroup);
					mainForm.addCommand(cancelCommand);
					current = mainForm; 
					mainForm.setCommandListener(this);
                    changeState((byte) 15, (byte) 3);
					display.setCurrent(current);
					break;
                case 16:
                {
                    Vector names;
                    StringBuffer flags;
                    names = null;
                    flags = null;
                    
                    try
                    {
                        names = cache.searchNames(searchText, markedOnly);
                        flags = cache.getMatchFlags();
                    }
                    catch (Exception ex)
                    {
                        
                    }
                    
                    int count = names.size();
                    
                    if (count > 0)
                    {
                        currentScreen = 16;
                        while (resultList.size() != 0) {
                            resultList.delete(0);
                        }
                        clearCommands(resultList);
                        resultList.setTitle(Localizer.getString((byte) 27));
                        int i = 0;
                        for (; i < count; i++) {
                            if (flags.charAt(i) == '1') {
                                resultList.append((String) names.elementAt(i), selectedIcon);
                            } else {
                                resultList.append((String) names.elementAt(i), null);
                            }
                        }
                        resultList.addCommand(cancelCommand);
                        current = resultList;
                        resultList.setCommandListener(this);
                        changeState((byte) 16, (byte) 3);
                        display.setCurrent(current);
                    } else {
                        showMessage(Localizer.getString((byte) 57));
                        display.setCurrent(current);
                        // With no match, message 57 is shown, then the search form stays or is
                        // rebuilt.
                        if (currentScreen == 15) 
                        {
                            changeState((byte) 16, (byte) 3);
                        }
                        else 
                        {
                            changeState((byte) 16, (byte) 15);
                        }
                    }
                    
                    break;
                }
                case 17:
                {
                    currentScreen = 17;
                    // Any earlier selection is cleared each time the ingredient list is shown, so
                    // each search starts with nothing selected.
                    boolean[] flags = new boolean[selectionList.size()];
                    selectionList.getSelectedFlags(flags);
                    
                    for (int i = 0; i < flags.length; i++)
                    {
                        if (flags[i])
                        {
                            selectionList.setSelectedIndex(i, false);
                        }
                    }
                    
                    current = selectionList;
                    changeState((byte) 17, (byte) 3);
                    display.setCurrent(current);
                    break;
                }
                case 18:
                {
                    // Names and flags are parallel, as in state 8, and the names are shown through
                    // capitalizeWords.
                    Vector names = cache.getNamesByIngredients();
                    StringBuffer flags = cache.getMatchFlags();
	    			int count = names.size();
                    
                    if (count > 0)
                    {
                        currentScreen = 18;
                        while (resultList.size() != 0) {
                            resultList.delete(0);
                        }
                        clearCommands(resultList);
                        resultList.setTitle(Localizer.getString((byte) 27));
                        int i = 0;
                        for (; i < count; i++) {
                            if (flags.charAt(i) == '1') {
                                resultList.append(CocktailStore.capitalizeWords((String) names.elementAt(i)), selectedIcon);
                            } else {
                                resultList.append(CocktailStore.capitalizeWords((String) names.elementAt(i)), null);
                            }
                        }
                        resultList.addCommand(cancelCommand);
                        current = resultList;
                        resultList.setCommandListener(this);
                        changeState((byte) 18, (byte) 3);
                        display.setCurrent(current);
                    } else {
                        showMessage(Localizer.getString((byte) 57));
                        display.setCurrent(current);
                        if (currentScreen == 17) 
                        {
                            changeState((byte) 18, (byte) 3);
                        } 
                        else 
                        {
                            changeState((byte) 18, (byte) 17);
                        }
                    }
                    break;
                }
                case 19:
                {
					currentScreen = 19;
					
                    // Only the option list sets selectedIndex; result lists set it to -1 and
                    // provide searchKey.
                    if (selectedIndex != -1)
                    {
                        currentCocktail = cache.loadDetails(selectedIndex);
                    }
                    else
                    {
                        currentCocktail = cache.findDetails(searchKey);
                    }
					
                    // A null title means no cocktail was found. The list it was chosen from is then
                    // built again, and the screen already on display stays until it is.
                    if (currentCocktail.title != null)
                    {
						detailForm.setTitle(currentCocktail.title);
                        
                        // The picture is rebuilt only when the picture path changes, which
                        // avoids reading the image file again on the same cocktail.
                        if ((loadedImagePath == null) || (!loadedImagePath.equals(currentCocktail.picture)))
                        {
							while (detailForm.size() != 0)
							{
								detailForm.delete(0);
							}							
                            
                            detailForm.deleteAll();
                            currentImage = null;
                            File f = null;
                            
                            try
                            {
                                // Paths starting with /res are read from the application's
                                // resources. Other paths go through the Siemens file API: open
                                // gives a handle, the whole file is read into one array sized by
                                // its length, and the handle is closed in finally even if reading
                                // fails.
                                if (currentCocktail.picture.startsWith("/res"))
                                {
                                    currentImage = Image.createImage(currentCocktail.picture);
                                }
                                else
                                {
                                    File file = new File();
                                    int handle = file.open(currentCocktail.picture);
                                    try
                                    {
                                        byte[] data = new byte[file.length(handle)];
                                        file.read(handle, data, 0, data.length);
                                        currentImage = Image.createImage(data, 0, data.length);
                                    }
                                    finally
                                    {
                                        file.close(handle);
                                    }
                                }
                                
                                // The path is recorded only after a successful load, so a picture
                                // that failed is tried again on the next visit.
                                loadedImagePath = currentCocktail.picture;
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                currentImage = null;
                                System.out.println("error in image");
                            }
                            
                            if (currentImage != null) 
                            {	
                                pictureItem.setImage(currentImage);
                                detailForm.appendStaticItem(pictureItem);
                            }
                            else
                            {
                                try
                                {
                                    // When no picture can be made, a placeholder resource is shown
                                    // instead.
                                    pictureItem.setImage(Image.createImage("/res/Image_not_available.png"));
                                    detailForm.appendStaticItem(pictureItem);
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();  
                                }
                            }
                        }
                    
						current = detailForm;
                        detailForm.setCommandListener(this);
                        changeState((byte) 19, (byte) 3);
                    }
                    else
                    {
                        // When nothing is found, the source list is rebuilt, and until then
                        // current, the previous screen, is put back.
                        changeState((byte) 19, sourceScreen);
                    }
					
                    display.setCurrent(current);
					
					break;                      
                }
                case 20:
                {
                    currentScreen = 20;
                    
                    while (infoForm.size() != 0)
                    {
                        infoForm.delete(0);
                    }
                    
                    clearCommands(infoForm);
                    
					// The star images may not be loaded yet if the rating screen was never opened.
					if (fiveStarIcon == null)
					{
						loadStarImages();
					}
					
                    // rating 1–5 picks the star image. Any other value shows no stars.
                    if (currentCocktail.rating == 5)
                    {
                        try
                        {
                            ratingItem.setImage(fiveStarIcon);
                            infoForm.append(ratingItem); 
                        }
                        catch (Exception ex) { }
                    }
                    else if (currentCocktail.rating == 4)
                    {
                        try
                        {
                            ratingItem.setImage(fourStarIcon);
                            infoForm.append(ratingItem);
                        }
                        catch (Exception ex) { }
                    }

                    if (currentCocktail.rating == 3)
                    {
                        try
                        { 
                            ratingItem.setImage(threeStarIcon);
                            infoForm.append(ratingItem); 
                        }
                        catch (Exception ex) { }
                    }
                    
                    if (currentCocktail.rating == 2)
                    {
                        try
                        {
                            ratingItem.setImage(twoStarIcon);
                            infoForm.append(ratingItem); 
                        }
                        catch (Exception ex) { }
                    }
                    
                    if (currentCocktail.rating == 1)
                    {
                        try
                        {
                            ratingItem.setImage(oneStarIcon);
                            infoForm.append(ratingItem); 
                        }
                        catch (Exception ex) { }
                    }  
					
					// flags 1 marks the cocktail; the mark image is appended after the stars.
					if (currentCocktail.flags == 1)
                    {
                        infoForm.append(selectedIcon);
                    }
                    
                    infoForm.setTitle(currentCocktail.title);
                    // textBuffer is a static buffer of CocktailStore. It is cleared before each
                    // use, and its text is copied out with toString before the next reuse.
                    CocktailStore.textBuffer.delete(0, CocktailStore.textBuffer.length());
                    // Category line: string 12, a colon and the category.
                    CocktailStore.textBuffer.append(Localizer.getString((byte) 12)).append(": ").append(currentCocktail.category);
                    infoForm.append(CocktailStore.textBuffer.toString());
                    CocktailStore.textBuffer.delete(0, CocktailStore.textBuffer.length());
                    // The ingredient line is built in the same buffer. Each entry is "amount name;
                    // ", or "name; " when the amount equals unavailable.
                    CocktailStore.textBuffer.append("\n").append(Localizer.getString((byte) 22)).append(": ");
                    
                    Enumeration keys = currentCocktail.ingredients.keys();
                    
                    while (keys.hasMoreElements())
                    {
                        String element = (String)keys.nextElement();
                        String ingredient = (String)currentCocktail.ingredients.get(element);
                        
                        // Entries whose amount equals unavailable are listed by name only.
                        if (ingredient.equals(currentCocktail.unavailable))
                        {
                            CocktailStore.textBuffer.append(element + "; ");
                        }
                        else
                        {
                            CocktailStore.textBuffer.append(ingredient + " " + element + "; ");
                        }
                    }
                    
                    // Removes the ';' of the last "; " and leaves the trailing space. Without
                    // ingredients there is none, and the label stays whole.
                    if (currentCocktail.ingredients.size() != 0)
                    {
                        CocktailStore.textBuffer.delete(CocktailStore.textBuffer.length() - 2, CocktailStore.textBuffer.length() - 1);
                    }
                    infoForm.append(CocktailStore.textBuffer.toString());
                    infoForm.append(new StringBuffer().append("\n").append(Localizer.getString((byte) 30)).append(": ").toString());
                    infoForm.append(currentCocktail.preparation);
                    // Confirm returns to the picture, info shows help, rate opens 23, mark opens
                    // 22, delete opens the delete dialog, and cancel returns to the picture.
                    infoForm.addCommand(confirmCommand);
                    infoForm.addCommand(infoCommand);
                    infoForm.addCommand(rateCommand);
                    infoForm.addCommand(markCommand);
					infoForm.addCommand(deleteCommand);
                    infoForm.addCommand(cancelCommand);
                    current = infoForm;
                    infoForm.setCommandListener(this);
                    changeState((byte) 20, (byte) 3);
                    display.setCurrent(current);
                    break;
                }
				case 21:
				{
                    currentScreen = 21;
                
                    while (dialogForm.size() != 0)
                    {
                        dialogForm.delete(0);
                    }
                    
                    dialogForm.setTitle(Localizer.getString((byte) 1));
                    String name = CocktailManagerMIDlet.session.getCurrentName();
                    textBuffer.delete(0, textBuffer.length());
                    // The placeholder "XYZ" in the message is replaced by the name
                    int index = Localizer.getString((byte) 41).toUpperCase().indexOf("XYZ");
                    // Example: if string 41 were "Get XYZ now" and the name "Classics", the text
                    // becomes "Get Classics now". The search ignores case through toUpperCase, and
                    // the template must contain the placeholder, because -1 would make substring
                    // throw.
                    textBuffer.append(Localizer.getString((byte) 41).substring(0, index));
                    textBuffer.append(name);
                    
					// Text after the placeholder is appended only when some exists; with XYZ at
					// the very end, index + 3 equals the length.
					if (index + 3 < Localizer.getString((byte) 41).length())
					{
						textBuffer.append(Localizer.getString((byte) 41).substring(index + 3));
					}
					
                    dialogForm.append(textBuffer.toString());
					
					clearCommands(dialogForm);
					// Next starts reading (29), back retries the connection (27), and cancel asks
					// whether to stop (32).
					dialogForm.addCommand(nextCommand);
					dialogForm.addCommand(backCommand);
					dialogForm.addCommand(cancelCommand);
					current = dialogForm;
                    dialogForm.setCommandListener(this);
                    changeState((byte) 21, (byte) 3);
					display.setCurrent(current);
					break;
				}
				case 22:					
                    currentScreen = 22;
					
					while (mainForm.size() != 0)
					{
						mainForm.delete(0);
					}
					
                    clearCommands(mainForm);
					mainForm.setTitle(Localizer.getString((byte) 32));
					
					// String 25 is shown when flags is 0 and string 24 otherwise; ok toggles the
					// mark through the store either way.
					if (currentCocktail.flags == 0)
					{
						mainForm.append(Localizer.getString((byte) 25));						
					}
					else
					{
					    mainForm.append(Localizer.getString((byte) 24));						
					}
					
					mainForm.addCommand(CocktailManagerMIDlet.okCommand);
					mainForm.addCommand(backCommand);
					mainForm.addCommand(cancelCommand);
					current = mainForm;
                    mainForm.setCommandListener(this);
                    changeState((byte) 22, (byte) 3);
					display.setCurrent(current);
					break;
				case 23:
                    currentScreen = 23;
                
					while (menuList.size() != 0)
					{
						menuList.delete(0);
					}					
					
					clearCommands(menuList);
                    menuList.setTitle(Localizer.getString((byte) 13));
					// The star images are loaded here because this screen is reached only from the
					// recipe screen, which loads them.
					menuList.append("", fiveStarIcon);
					menuList.append("", fourStarIcon);
					menuList.append("", threeStarIcon);
					menuList.append("", twoStarIcon);
					menuList.append("", oneStarIcon);
					// Puts the current rating back on the list: 5 stars is index 0 and 1 star is
					// index 4. A rating outside 1–5 gives an index that is out of range.
					menuList.setSelectedIndex(5 - currentCocktail.rating, true);
					menuList.addCommand(cancelCommand);
					current = menuList; 
					menuList.setCommandListener(this);
                    changeState((byte) 23, (byte) 3);
					display.setCurrent(current);					
					break;
				case 24:
                    // Retry sends the session back to connecting and shows state 27. Stop or
                    // cancel cancel the session and return to the main menu.
                    currentScreen = 24;
					
					while (infoForm.size() != 0)
					{
						infoForm.delete(0);
					}
					
					infoForm.setTitle(Localizer.getString((byte) 33));
                    infoForm.append(Localizer.getString((byte) 65));					
					clearCommands(infoForm);					
					infoForm.addCommand(retryCommand);                    
					infoForm.addCommand(stopCommand);
					current = infoForm;
                    infoForm.setCommandListener(this);
                    changeState((byte) 24, (byte) 3);
					display.setCurrent(current);
					break;
				case 25:
                    currentScreen = 25;
					
					while (infoForm.size() != 0)
					{
						infoForm.delete(0);
					}
					
					infoForm.setTitle(Localizer.getString((byte) 33));
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(DownloadWorker.installedCount);
                    // Only the first digit of installedCount replaces 'X'. A count of 10 or more would
                    // show as 1.
                    infoForm.append(Localizer.getString((byte) 40).replace('X', textBuffer.charAt(0)));
					
					clearCommands(infoForm);					
					infoForm.addCommand(CocktailManagerMIDlet.confirmCommand);
					current = infoForm;
                    infoForm.setCommandListener(this);
                    changeState((byte) 25, (byte) 3);
					display.setCurrent(current);
					break;				
				case 26:
				{
					currentScreen = 26;
					loadedImagePath = null;
					Image image = null;
					detailForm.deleteAll();
					detailForm.setTitle(Localizer.getString((byte) 7));
					
					try
					{
						if (image == null)
						{
							image = Image.createImage("/res/aboutus132X176_v1.png");
						}
						
						pictureItem.setImage(image);
					}
					catch (Exception ex)
					{
						
					}
					
					// The about image is added as a static item. detailForm keeps the confirm and
					// cancel added in startApp, and both return to the main menu from here.
					detailForm.appendStaticItem(pictureItem);
					current = detailForm;
					detailForm.setCommandListener(this);
                    changeState((byte) 26, (byte) 3);
					display.setCurrent(current);
					break;
				}
				case 27:
					// The first pass after entering 27 sets up the connecting screen; later
					// passes, with currentScreen 27, only move the gauge.
					if (currentScreen != 27)
					{
						int alreadyInstalled = 0;
						
						// Only the download prompt starts a session; retries from the download
						// dialog or from state 24 reuse the existing one.
						if (currentScreen == 4)
						{
	                        // When every pack is already installed, the download is skipped and a
	                        // message is shown instead.
	                        if (!cache.allPacksInstalled())
	                        {
	                            CocktailManagerMIDlet.session = getSession();
	                            CocktailManagerMIDlet.session.start();
	                            CocktailManagerMIDlet.session.changeState(DownloadWorker.WAIT, DownloadWorker.CONNECT);
	                        }
							else
							{
								alreadyInstalled = 1;
							}
						}   
						
						if ((currentScreen != 29) && (currentScreen != 32))
						{
							if (currentScreen == 21)
							{
								// Coming from the download dialog, mainForm still holds an earlier
								// screen, so it is emptied and the gauge appended anew.
								while (mainForm.size() != 0)
								{
									mainForm.delete(0);
								}
							}
						}
						else
						{
							mainForm.delete(1);
							mainForm.delete(2);
						}     				
						
						currentScreen = 27;
						
						if (alreadyInstalled == 0)
						{
		                    clearCommands(mainForm);
		                    setProgressValue(0);
							setProgressMax(10000);							
							mainForm.setTitle(Localizer.getString((byte) 54));
	                    
	                        // The gauge is appended only to an empty form; paths that keep the
	                        // form rely on it already being item 0.
	                        if (mainForm.size() == 0)
							{
								try
								{
									mainForm.append(progressGauge);
								}
								catch (Exception ex)
	                            {
	                                
	                            }						
							}
							
							textBuffer.delete(0, textBuffer.length());
	                        mainForm.append(textBuffer.append("     ").append(Localizer.getString((byte) 61)).toString());       
	                        mainForm.addCommand(stopCommand);
	    					mainForm.addCommand(cancelCommand);
	    					current = mainForm; 
	    					mainForm.setCommandListener(this);
	    					display.setCurrent(current);					
						}
						else
						{
							// With every pack installed, message 39 is shown and the main menu
							// follows. Otherwise the state stays 27 until stop, cancel or another
							// thread changes it.
							showMessage(Localizer.getString((byte) 39));
	                        changeState((byte) 27, (byte) 5);
						}
					}
					else
					{
						// Loops the gauge at 100 units per pass against a maximum of 10000,
						// restarting from 0 once the maximum is reached.
						progressValue += 100;
                        
						if (progressValue >= progressMax)
						{
							progressValue = 0;
						}						
                        
						progressGauge.setValue(progressValue);
						// This state does not sleep; yield only gives other threads a turn.
						Thread.yield();
					}
					
					break;
                case 28:
                    // Shows the delete dialog that commandAction filled; currentScreen keeps the
                    // screen the dialog belongs to.
                    dialogForm.setCommandListener(this);
                    current = dialogForm;
                    changeState((byte) 28, (byte) 3);
                    display.setCurrent(current);
                    break;
            	case 29:					
					// The first pass builds the layout: gauge at item 0, message 64 at 1, a line
					// break at 2 and the percentage at 3. Later passes rely on it when they
					// replace item 3.
					if (currentScreen != 29)
					{
						while (mainForm.size() != 0)
						{
							mainForm.delete(0);
						}
						
						clearCommands(mainForm);
						mainForm.setTitle(Localizer.getString((byte) 33));	
						mainForm.append(progressGauge);
						mainForm.append(Localizer.getString((byte) 64));	
						mainForm.append("\n");
                        
						// The counters are kept when returning from the stop prompt, so the bar
						// resumes where it was.
						if (currentScreen != 32)
						{
							resetProgress();
							setProgressMax(100000);
						}                        
                        
                        textBuffer.delete(0, textBuffer.length());
						mainForm.append(textBuffer.append("          ").append(percent).append("%          ").toString());
						lastPercent = 0;
						mainForm.addCommand(stopCommand);
						mainForm.addCommand(cancelCommand);
						current = mainForm; 
    					mainForm.setCommandListener(this);
						// The session is told to start reading only after the screen is ready.
						CocktailManagerMIDlet.session.changeState(DownloadWorker.WAIT, DownloadWorker.READ);
						currentScreen = 29;
						display.setCurrent(current);						
					}					
					else
					{
						// Example: progressValue 25000 of 100000 gives 25. The text line is
						// rewritten only when this number changes.
						percent = progressValue * 100 / progressMax;
                        
						if (percent > 100)
						{
							percent = 100;
						}
                       
                        if (lastPercent != percent)
                        {
                            textBuffer.delete(0, textBuffer.length());
                            mainForm.delete(3);                            
						    mainForm.append(textBuffer.append("          ").append(percent).append("%          ").toString());
						    lastPercent = percent;  
                        }                                          
						
						// The gauge advances by progressDelta but not past totalProgress: 2998
						// plus 4 with a total of 3000 stops at 3000.
						progressValue += progressDelta;
						
						if (progressValue >= totalProgress)
						{
							progressValue = totalProgress;
						}
						
						progressGauge.setValue(progressValue);
						Thread.yield();
					}
					
					break;
				case 30:
                    // Message screen whose confirm returns to the main menu.
                    currentScreen = 30;
					
                    while (mainForm.size() != 0)
                    {
                        mainForm.delete(0);
                    }
                    
					mainForm.setTitle(Localizer.getString((byte) 33));
					mainForm.append(Localizer.getString((byte) 51));
                    clearCommands(mainForm);
					mainForm.addCommand(CocktailManagerMIDlet.confirmCommand);
					current = mainForm;
                    mainForm.setCommandListener(this);
                    changeState((byte) 30, (byte) 3);
					display.setCurrent(current);
					break;
				case 31:
				{
                    currentScreen = 31;
                
					while (mainForm.size() != 0)
					{
						mainForm.delete(0);
					}
					
					mainForm.setTitle(Localizer.getString((byte) 33));
					
                    textBuffer.delete(0, textBuffer.length());
                    // Same placeholder substitution as state 21, with string 42; the template must
                    // contain XYZ.
                    int index = Localizer.getString((byte) 42).toUpperCase().indexOf("XYZ");
                    textBuffer.append(Localizer.getString((byte) 42).substring(0, index));
                    textBuffer.append(CocktailManagerMIDlet.session.getCurrentName());
					
					if ((index + 3) < Localizer.getString((byte) 42).length())
					{
                        textBuffer.append(Localizer.getString((byte) 42).substring(index + 3));
					}
					
					mainForm.append(textBuffer.toString());
					clearCommands(mainForm);
					mainForm.addCommand(CocktailManagerMIDlet.confirmCommand);
					current = mainForm; 
					mainForm.setCommandListener(this);
                    changeState((byte) 31, (byte) 3); 
					display.setCurrent(current);
					break;
				}
				case 32:
					// When the prompt is opened from the download dialog, currentScreen stays 21,
					// so ok cancels the session and back or cancel rebuild the dialog. Otherwise
					// ok stops reading (37), and back or cancel resume state 29.
					if (currentScreen != 21)
					{
						currentScreen = 32;
					}
                
					while (infoForm.size() != 0)
					{
						infoForm.delete(0);
					}

					infoForm.setTitle("");
					infoForm.append(Localizer.getString((byte) 44));					
					clearCommands(infoForm);
                    infoForm.addCommand(CocktailManagerMIDlet.okCommand);
                    infoForm.addCommand(backCommand);
                    infoForm.addCommand(cancelCommand);					
					current = infoForm;
                    infoForm.setCommandListener(this);
                    changeState((byte) 32, (byte) 3);
					display.setCurrent(current);
					break;
				case 33:
					dialogForm.setCommandListener(this);
					// Cancel is added beside confirm; commandAction handles both in the
					// previousState branch.
					dialogForm.addCommand(cancelCommand);
					current = dialogForm;
                    changeState((byte) 33, (byte) 3);
					display.setCurrent(current);
					break;
                case 34:
                    currentScreen = 34;
                    
                    while (mainForm.size() != 0)
                    {
                        mainForm.delete(0);
                    }
                
                    mainForm.setTitle(Localizer.getString((byte) 8));					
                    mainForm.append(Localizer.getString((byte) 45));
                    clearCommands(mainForm);
					mainForm.addCommand(CocktailManagerMIDlet.okCommand);
					mainForm.addCommand(backCommand);
					mainForm.addCommand(cancelCommand); 					
					current = mainForm; 
					mainForm.setCommandListener(this);
					// Unlike most states, this one displays the screen before returning to idle.
					display.setCurrent(current);
                    changeState((byte) 34, (byte) 3);
					break;        
                case 35:
                    // Shows message 56, then puts the recipe screen back and idles with
                    // currentScreen unchanged.
                    showMessage(Localizer.getString((byte) 56));
                    display.setCurrent(current);
                    changeState((byte) 35, (byte) 3);
                    break;          
            	case 36:
					// Holds the session's lock while asking it to cancel. Until cancelDownload
					// returns true, the state stays 36 and the request repeats on each pass.
					synchronized (CocktailManagerMIDlet.session)
					{
						if (CocktailManagerMIDlet.session.cancelDownload())
						{
                            changeState((byte) 36, (byte) 5);
						}
					}					
					
					break;
            	case 37:
					// Same pattern with stopReading; success opens the main menu.
					synchronized (CocktailManagerMIDlet.session)
					{
						if (CocktailManagerMIDlet.session.stopReading())
						{
                            changeState((byte) 37, (byte) 5);
						}
					}					
					
					break;
				case 38:					
					// If the store is dirty and this screen is not already up, shows a progress
					// screen and reloads on this thread, so reloadIfDirty returns before the state
					// moves on. Without changes, the ingredient selection follows at once.
					if ((currentScreen != 38) && cache.isDirty())
					{
						currentScreen = 38;
						
						while (mainForm.size() != 0)
						{
							mainForm.delete(0);
						}
						
						clearCommands(mainForm);
						setProgressValue(0);
						mainForm.setTitle(Localizer.getString((byte) 23));
						mainForm.append(progressGauge);	
						mainForm.append(Localizer.getString((byte) 63));
						textBuffer.delete(0, textBuffer.length());
						mainForm.append(textBuffer.append("     ").append(Localizer.getString((byte) 61)).toString());
						mainForm.addCommand(stopCommand);						
						current = mainForm; 
						mainForm.setCommandListener(this);
						display.setCurrent(current);	
						cache.reloadIfDirty();
					}     					
					
                    // Fails if stop or cancel has already moved the state to 14.
                    changeState((byte) 38, (byte) 17);
					break;
				case 39:
					if ((currentScreen != 39) && cache.isDirty())
					{
						currentScreen = 39;
						
						while (mainForm.size() != 0)
						{
							mainForm.delete(0);
						}		
						
						clearCommands(mainForm);
						setProgressValue(0);						
						mainForm.setTitle(Localizer.getString((byte) 12));
						mainForm.append(progressGauge);								
						mainForm.append(Localizer.getString((byte) 60));							
						textBuffer.delete(0, textBuffer.length());
						mainForm.append(textBuffer.append("     ").append(Localizer.getString((byte) 61)).toString());
						mainForm.addCommand(stopCommand);							
						current = mainForm; 
						mainForm.setCommandListener(this);
						display.setCurrent(current);
						cache.reloadIfDirty();
					}
                    
                    // Fails if stop or cancel has already moved the state to 6.
                    changeState((byte) 39, (byte) 7);
					break;
            	case 40:
                    try
                    {
                        // Middle splash image, shown for at most 60 sleeps of 25 ms.
                        splash.showCompanyLogo();
                        display.setCurrent(splash);
                        
                        for (int i = 0; i < 60; i++)
                        {
                            Thread.sleep(25);
                            
                            if (state != 40)
                            {
                                break;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    
                    changeState((byte) 40, (byte) 2);
                    splash.companyLogo = null;
                    System.gc();
					break;
				default:
					break;
            }
        }
    }
    
	private void loadStarImages()
	{
		// If one image fails, it and the later ones stay null; a null fiveStarIcon makes the next
		// caller try the whole set again.
		try
		{
			fiveStarIcon = Image.createImage("/res/5stars.png");
			fourStarIcon = Image.createImage("/res/4stars.png");
			threeStarIcon = Image.createImage("/res/3stars.png");
			twoStarIcon = Image.createImage("/res/2stars.png");
			oneStarIcon = Image.createImage("/res/1star.png");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public Image getCheckedIcon()
	{
		return selectedIcon;
	}
	
    public void clearCommands(Displayable d)
    {
        // Removes every command this class creates. In MIDP, removing a command a displayable does
        // not hold has no effect, so this works on any screen before it is refilled. detailForm is
        // never passed here, so it keeps the confirm and cancel added in startApp.
        d.removeCommand(okCommand);
        d.removeCommand(nextCommand);
        d.removeCommand(backCommand);
        d.removeCommand(infoCommand);
        d.removeCommand(deleteCommand);
		d.removeCommand(confirmCommand);
        d.removeCommand(rateCommand);
        d.removeCommand(markCommand);
        d.removeCommand(clearSelectionCommand);
        d.removeCommand(stopCommand);
        d.removeCommand(retryCommand);
        d.removeCommand(cancelCommand);
		d.removeCommand(exitCommand);
    }
    
	public Cocktail getCurrentCocktail()
	{
		return currentCocktail;
	}
	
	public DownloadWorker getSession()
	{
		// Creates the worker once and returns the same instance afterwards.
		if (session == null)
		{
			session = new DownloadWorker(this);
		}
		
		return session;
	}
    
	/**
	 * Changes the state from expectedState to the quit dialog (34), if it is still expectedState,
	 * then marks mode 1 so that going back leads to the download prompt.
	 */
	public void askExit(byte expectedState)
	{
		changeState(expectedState, (byte) 34);
			
        // mode is set even when the state change did not happen.
        mode = 1;
	}
    
}
