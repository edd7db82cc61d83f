/*
 * Drives a full-screen phone UI through numbered states held by AppController. Per-state handler
 * methods read a result code from navigator.consumeStatus(), poll buffered key presses, and call
 * AppController.tryChangeState to move on, while paint draws the screen that matches the current
 * state. Key events arrive through keyPressed, keyRepeated and keyReleased, are stored in a fixed
 * ring buffer, and are drained by pollKey inside the handlers, which then read the key code from
 * lastKey. Drawing is demand-driven: refresh repaints only while repaintNeeded is set, paint sets
 * it again in its finally block, and hideNotify clears it while the canvas is hidden. The startup
 * handlers split each splash into an update step and a poll step that share startTime, so one
 * timeout spans both steps. The class also builds the Bluetooth handshake messages, runs camera
 * capture for a cover image through an MMAPI Player and VideoControl, and turns status codes into
 * alerts and menus.
 */
package com.velrerix.cocktailmanager;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.bt.BluetoothServer;
import com.velrerix.framework.bt.BluetoothDiscovery;
import com.velrerix.framework.utils.LocaleStrings;

/**
 * Every tryChangeState call here passes the target state first and, second, the state the calling
 * handler belongs to; its boolean result gates follow-up work such as loading the next logo or
 * showing a form.
 */
public final class MainCanvas extends Canvas implements CommandListener {

	Font font;

	/**
	 * Set while a repaint may be requested; refresh clears it before repainting and paint sets it
	 * again when it finishes, so each refresh causes at most one pending repaint.
	 */
	boolean repaintNeeded = true;

	int width;

	int height;

	int centerX;

	/**
	 * Limit compared against the elapsed count from AppController during the first two splashes;
	 * longTimeout is the limit for the app splash.
	 */
	static short splashTimeout = (short) 2500;

	static short longTimeout = (short) 2800;

	private AppController controller;

	public CocktailWorker navigator;

	Display display;

	Image logo;

	/**
	 * Key codes of the ring buffer, paired slot by slot with keyTypeQueue, which holds 0 for a
	 * press, 1 for a release and 2 for a repeat.
	 */
	int keyQueue[] = new int[15];

	byte keyTypeQueue[] = new byte[15];

	/**
	 * Index of the oldest queued entry; pollKey advances it modulo 15.
	 */
	byte queueHead;

	/**
	 * Index of the next free slot; enqueueKey advances it modulo 15, and equal head and tail mean
	 * the queue is empty.
	 */
	byte queueTail;

	/**
	 * Key code of the entry pollKey last removed; it starts at -99 so that no key case in the
	 * handlers matches before the first key arrives.
	 */
	int lastKey;

	/**
	 * Set by clearKeyQueue so enqueueKey and pollKey skip the buffer while it is reset;
	 * queueWriting and queueReading mark an enqueue or poll in progress so the reset can wait for
	 * them.
	 */
	boolean queueLocked = false;

	boolean queueWriting = false;

	boolean queueReading = false;

	/**
	 * Holds the event type returned by pollKey, not a key code; 0 means a press, whose code is
	 * then in lastKey.
	 */
	int currentKey;

	/**
	 * Position of the progress animation, stepped by 10 on each painted frame and wrapped from 180
	 * back to 60.
	 */
	int animFrame;

	int barY;

	int bgColor;

	int barColor;

	int fontHeight;

	int lineHeight;

	/**
	 * Elapsed count read by a splash update step; the matching poll step adds it to the current
	 * elapsed count so one timeout spans both steps.
	 */
	long startTime;

	/**
	 * Progress counters for state 15; paint shows one message while both are 0, another when done
	 * exceeds total, and otherwise "done/total". The startup dispatch resets both to 0 before
	 * entering state 14.
	 */
	short total = 0;

	short done = 0;

	Player player;

	VideoControl videoControl;

	/* Video Capture Commands */
	Command snapCommand;

	Command cancelCommand;

	Command extraCommand;

	Command backCommand;

	/* Snapshot storage */
	public byte[] snapshotBytes = null;

	/**
	 * Flags that tell cocktailDetailsResults which follow-up to take on a successful result; they
	 * are checked in declaration order and only the first one set is cleared.
	 */
	boolean confirmPending = false;

	boolean choicePending = false;

	boolean actionPending = false;

	/**
	 * Direction to restore after a choice: -60 leads to navigate(false), -59 to navigate(true),
	 * and any other value does nothing.
	 */
	byte choice = -1;

	/**
	 * Static, so it is shared by all instances and rewritten by each constructor; text lines are
	 * stacked upward from it.
	 */
	static int centerY;

	/**
	 * Wrapped text lines cached between frames; paintProgress wraps new text only when this is
	 * empty, and paintMessage also when flush is set.
	 */
	Vector lines = new Vector();

	Graphics offGraphics;

	/**
	 * Screen-sized buffer used only by paintProgress; createOffscreen must run before state 155 is
	 * painted.
	 */
	Image offscreen;

	/* Canvas part */

	public MainCanvas(AppController controller) throws Exception {
		super();
		// Full-screen mode is set before getWidth and getHeight are read, so the sizes below are
		// those of the full-screen area.
		setFullScreenMode(true);
		this.controller = controller;
		this.display = AppController.getDisplay();

		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);

		fontHeight = font.getHeight();

		// Lines are spaced 5 pixels further apart than the font height.
		lineHeight = fontHeight + 5;

		// get Display width and height
		this.width = getWidth();
		this.centerX = width / 2;

		this.height = getHeight();
		// The text anchor sits 10 pixels above the middle; the paint methods place the last text
		// line one lineHeight above it.
		centerY = (height / 2) - 10;
		animFrame = 60;
		// The animation squares use this fixed y of 152 whatever the screen height.
		barY = 152;
		bgColor = 0x00000000;
		barColor = 0x00808080;
		lastKey = -99;

		// Image.createImage throws if the resource cannot be read, which makes the constructor
		// fail.
		this.logo = Image.createImage("/res/SiemensLogo.png");

		setCommandListener(this);

	}

	/* App Controller helpers */

	public final void createCommands() {
		// Must run before any handler adds backCommand or compares commands; until then
		// backCommand is null, and addCommand with null throws a NullPointerException.
		this.cancelCommand = new Command(LocaleStrings.getString(4), Command.BACK, 1);
		this.extraCommand = new Command(LocaleStrings.getString(42), Command.OK, 1);

		this.backCommand = new Command(LocaleStrings.getString(19), Command.CANCEL, 1);
	}

	final void refresh() {
		try {
			// serviceRepaints blocks until paint has run, so the caller continues only after the
			// frame is drawn; exceptions from painting are dropped here.
			if (this.repaintNeeded) {
				this.repaintNeeded = false;
				repaint();
				serviceRepaints();
			}

		} catch (Exception e) {

		}
	}

	final void updateStartup() {
		// Leaves state 1 for 2 once navigator.reset reports true, calling markTime before the
		// first splash begins.
		if (this.navigator.reset()) {
			AppController.markTime();
			AppController.tryChangeState((short) 2, (short) 1);
		}
		refresh();
	}

	final void updateSiemensSplash() {

		// Status 4 moves to poll step 3 and status 5 to state 8; with neither, once the elapsed
		// count passes splashTimeout, state 4 is entered and the next logo loaded. No -1 check is
		// made here, so any other status just waits for the timeout.
		byte status = navigator.consumeStatus();

		// startTime keeps this step's elapsed count for the poll step to add to.
		startTime = AppController.getElapsed();

		if (status == 4) {
			AppController.markTime();
			AppController.tryChangeState((short) 3, (short) 2);
		} else if (status == 5) {
			AppController.tryChangeState((short) 8, (short) 2);
		} else if (startTime > splashTimeout) {
			if (AppController.tryChangeState((short) 4, (short) 2)) {
				AppController.markTime();
				// A logo that fails to load is ignored, and paint keeps drawing the previous
				// image.
				try {
					logo = Image.createImage("/res/SoftexLogo.png");
				} catch (Exception e) {
				}
				com.siemens.ct.util.midp.logging.Log.fine("time exceeded till status switch: "
						+ AppController.getElapsed());
			}
		}
		refresh();
	}

	final void pollSiemensSplash() {

		// Example: a startTime of 800 and a current elapsed count of 1800 sum to 2600, above the
		// splashTimeout of 2500, so the state moves to 4.
		if ((AppController.getElapsed() + startTime) > splashTimeout) {

			if (AppController.tryChangeState((short) 4, (short) 3)) {
				try {
					logo = Image.createImage("/res/SoftexLogo.png");
				} catch (Exception s) {

				}
				AppController.markTime();
			}

		} else {

			// Only press events act; a release, a repeat, or 3 for an empty queue leaves the state
			// unchanged until the next poll.
			currentKey = pollKey();

			if (currentKey == 0) {
				switch (lastKey) {

				// Key -12 leaves the splash for state 21 from any of the three poll steps.
				case -12:
					AppController.tryChangeState((short) 21, (short) 3);
					break;
				case -7:
					// The same startupState dispatch appears in pollSoftexSplash and pollAppSplash;
					// keep the three copies in step.
					if ((AppController.getDataStore().startupState == -29)
							|| (AppController.getDataStore().startupState == -36)) {

						done = 0;
						total = 0;
						AppController.tryChangeState((short) 14, (short) 3);
					}

					else if (AppController.getDataStore().startupState == -32) {
						// The cocktail list is loaded before state 10 is entered, so the next
						// screen has its data.
						AppController.menus.loadCocktailList();
						AppController.tryChangeState((short) 10, (short) 3);
					} else if (AppController.getDataStore().startupState == -31) {
						AppController.tryChangeState((short) 8, (short) 3);

					} else
						AppController.tryChangeState((short) 17, (short) 3);
					break;

				}
			}

		}

		refresh();
	}

	final void updateSoftexSplash() {

		byte status = navigator.consumeStatus();

		startTime = AppController.getElapsed();

		// consumeStatus values below -1 mean there is no result yet, so the timeout is checked only
		// after a result is present.
		if (status >= -1) {

			// Status 5 goes to state 8; status 4 or an idle navigator moves to poll step 5;
			// otherwise the timeout moves to state 6 and loads the app logo.
			if (status == 5) {

				AppController.tryChangeState((short) 8, (short) 4);
			} else if ((status == 4) || navigator.isIdle()) {

				AppController.markTime();
				AppController.tryChangeState((short) 5, (short) 4);

			} else if ((startTime > splashTimeout)) {

				if (AppController.tryChangeState((short) 6, (short) 4)) {
					try {
						logo = Image.createImage("/res/AppLogo.png");
					} catch (Exception ex) {
					}

					AppController.markTime();
				}

			}

		}
		refresh();

	}

	final void pollSoftexSplash() {

		// Uses the same timeout rule as the first poll step, adding startTime from the update
		// step; on expiry the app logo is loaded and state 6 entered.
		if ((AppController.getElapsed() + startTime) > splashTimeout) {

			if (AppController.tryChangeState((short) 6, (short) 5)) {
				try {
					logo = Image.createImage("/res/AppLogo.png");
				} catch (Exception s) {

				}
				AppController.markTime();
			}

		} else {

			currentKey = pollKey();

			if (currentKey == 0) {
				switch (lastKey) {

				case -12:

					AppController.tryChangeState((short) 21, (short) 5);
					break;

				case -7:
					if ((AppController.getDataStore().startupState == -29)
							|| (AppController.getDataStore().startupState == -36)) {

						done = 0;
						total = 0;
						AppController.tryChangeState((short) 14, (short) 5);
					}

					else if (AppController.getDataStore().startupState == -32) {
						AppController.menus.loadCocktailList();
						AppController.tryChangeState((short) 10, (short) 5);
					} else if (AppController.getDataStore().startupState == -31) {
						AppController.tryChangeState((short) 8, (short) 5);

					} else
						AppController.tryChangeState((short) 17, (short) 5);
					break;

				}
			}

		}

		refresh();

	}

	final void updateAppSplash() {

		byte status = navigator.consumeStatus();

		if (status >= -1) {

			if (status == 5) {

				AppController.tryChangeState((short) 8, (short) 6);
			} else if ((status == 4) || navigator.isIdle()) {

				// startTime is recorded only on the move to poll step 7, and no markTime is called
				// here.
				startTime = AppController.getElapsed();

				AppController.tryChangeState((short) 7, (short) 6);

			}
		}
		refresh();
	}

	final void pollAppSplash() {

		// The app splash uses the longer timeout and, once it runs out, picks the next state by
		// startupState as a -7 key press would.
		if ((AppController.getElapsed() + startTime) > longTimeout) {

			if (AppController.getDataStore().startupState == -29
					|| AppController.getDataStore().startupState == -36) {

				done = 0;
				total = 0;
				AppController.tryChangeState((short) 14, (short) 7);
			}

			else if (AppController.getDataStore().startupState == -32) {
				AppController.menus.loadCocktailList();
				AppController.tryChangeState((short) 10, (short) 7);
			} else if (AppController.getDataStore().startupState == -31) {
				AppController.tryChangeState((short) 8, (short) 7);
			} else
				AppController.tryChangeState((short) 17, (short) 7);

		} else {

			currentKey = pollKey();

			if (currentKey == 0) {
				switch (lastKey) {

				case -12:
					AppController.tryChangeState((short) 21, (short) 7);
					break;
				case -7:

					if ((AppController.getDataStore().startupState == -29)
							|| (AppController.getDataStore().startupState == -36)

					) {
						done = 0;
						total = 0;
						AppController.tryChangeState((short) 14, (short) 7);
					}

					else if (AppController.getDataStore().startupState == -32) {
						AppController.menus.loadCocktailList();
						AppController.tryChangeState((short) 10, (short) 7);
					} else if (AppController.getDataStore().startupState == -31) {
						AppController.tryChangeState((short) 8, (short) 7);
					} else
						AppController.tryChangeState((short) 17, (short) 7);
					break;

				}
			}
		}

		refresh();

	}

	final void packInstallResults() {

		byte status = navigator.consumeStatus();
		// A status of -1 or below leaves the state unchanged; the splash update steps use >= -1
		// instead and so also act on -1.
		if (status > -1) {
			// On success the list and main commands are prepared before showInfo is called with
			// states 15 and 16.
			if (status == 4) {

				AppController.menus.loadCocktailList();
				AppController.menus.addMainCommands();
				AppController.alerts.showInfo((short) 15, (short) 16,
						LocaleStrings.getString(83), LocaleStrings.getString(199));
			} else if (status == 5) {
				AppController.tryChangeState((short) 19, (short) 15);
			}

		}

		refresh();
	}

	public final void cocktailDetailsResults() {

		// Unlike the other result handlers, this one never calls refresh, so any repaint is left
		// to the caller.
		byte status = navigator.consumeStatus();

		if (status > -1) {

			if (status == 4) {

				if (this.confirmPending) {
					this.confirmPending = false;
					AppController.tryChangeState((short) 30, (short) 28);

				} else if (this.choicePending) {

					// State 26 is entered when the current cocktail has no image, 29 when it has
					// one.
					if (AppController.getDataStore().getCurrent().getImage() == null)
						AppController.tryChangeState((short) 26, (short) 28);
					else
						AppController.tryChangeState((short) 29, (short) 28);

					this.choicePending = false;

					// restore the selection to left/right
					switch (choice) {

					case -60:
						AppController.assets.navigate(false,
								(short) 29);
						break;

					case -59:
						AppController.assets.navigate(true, (short) 29);
						break;

					default:

					}

				} else if (this.actionPending) {

					this.actionPending = false;
					// goBack is given 28, the state this handler serves.
					AppController.assets.goBack((short) 28);
				}
				else {

					if (AppController.getDataStore().getCurrent().getImage() == null)
						AppController.tryChangeState((short) 26, (short) 28);
					else
						AppController.tryChangeState((short) 29, (short) 28);
				}
			}

		}

	}

	public final void ingredientPickerInit() {

		// Brings this canvas to the front so the waiting message painted for states 34 and 35 is
		// visible.
		if (this.display.getCurrent() != this)
			this.display.setCurrent(this);

		// With no ingredient index the next state is entered only if the controller is idle;
		// otherwise the state change is forced and the ingredients are shown or an empty-list message.
		if (AppController.getDataStore().ingredientIndex == null) {
			AppController.advanceIfIdle((short) 35, (short) 34);
		} else {
			AppController.tryChangeState((short) 35, (short) 34);

			// loadItems returning 0 means there are no ingredients, which is shown as an info
			// alert instead of the selection list.
			if (AppController.selectionList.loadItems() == 0) {
				AppController.alerts.showInfo((short) 35, (short) 47,
						LocaleStrings.getString(153), LocaleStrings.getString(174));

				AppController.markTime();

			} else {
				AppController.selectionList.showSelectionMode();
			}

		}

		refresh();

	}

	public final void ingredientPickerResults() {

		byte status = navigator.consumeStatus();
		if (status > -1) {
			if (status == 4) {

				if (AppController.selectionList.loadItems() == 0) {
					AppController.alerts.showInfo((short) 35, (short) 47,
							LocaleStrings.getString(153), LocaleStrings.getString(174));

				} else {
					AppController.selectionList.showSelectionMode();
				}
			} else if (status == 5) {
				// Status 5 reports failure with message 66 instead of the empty-list text 174.
				AppController.alerts.showInfo((short) 35, (short) 47,
						LocaleStrings.getString(153), LocaleStrings.getString(66));

			}

			// markTime runs for any status above -1, including codes other than 4 and 5.
			AppController.markTime();
		}

		refresh();
	}

	public final void ingredientSearchInit() {

		if (this.display.getCurrent() != this)
			this.display.setCurrent(this);

		// With no stored results the search starts only if the controller is idle; existing
		// results are shown once the change to 38 succeeds.
		if (AppController.getDataStore().getResults().size() == 0)
			AppController.advanceIfIdle((short) 38, (short) 37);
		else {
			if (AppController.tryChangeState((short) 38, (short) 37)) {

				AppController.menus.showIngredientResults();

			}
		}

		refresh();

	}

	public final void ingredientSearchResults() {

		byte status = navigator.consumeStatus();

		if (status > -1) {
			if (status == 4) {

				if (AppController.getDataStore().getResults().size() != 0) {
					AppController.menus.showIngredientResults();
				} else {
					AppController.alerts.showInfo((short) 38, (short) 48,
							LocaleStrings.getString(104), LocaleStrings.getString(80));
				}
				AppController.markTime();

			}
		}

		refresh();
	}

	/* Browse by category */

	public final void categoryListInit() {

		if (this.display.getCurrent() != this)
			this.display.setCurrent(this);

		// The category list is fetched through the idle check each time; no cached list is
		// consulted here.
		AppController.advanceIfIdle((short) 165, (short) 164);

		refresh();

	}

	public final void categoryListResults() {

		byte status = navigator.consumeStatus();

		if (status > -1) {
			if (status == 4) {
				// A categoryCount of 0 counts as an empty answer, not a failure; both end in an
				// info alert, with different title and message strings.
				if (AppController.getDataStore().categoryCount == 0) {

					AppController.alerts.showInfo((short) 165, (short) 172,
							LocaleStrings.getString(14), LocaleStrings.getString(131));
					AppController.markTime();

				} else {
					AppController.menus.showCategoryList();
				}

			} else if (status == 5) {
				AppController.alerts.showInfo((short) 165, (short) 172,
						LocaleStrings.getString(37), LocaleStrings.getString(66));
				AppController.markTime();
			}

		}

		refresh();
	}

	public final void categoryCocktailsInit() {

		if (this.display.getCurrent() != this)
			this.display.setCurrent(this);

		if (AppController.getDataStore().getResults().size() == 0)
			AppController.advanceIfIdle((short) 168, (short) 167);
		else {
			// Unlike ingredientSearchInit, the list is shown whether or not the state change
			// succeeded.
			AppController.tryChangeState((short) 168, (short) 167);
			AppController.menus.showCategoryCocktails();
		}

		refresh();

	}

	public final void categoryCocktailsResults() {

		byte status = navigator.consumeStatus();

		if (status > -1) {
			if (status == 4) {
				if (AppController.getDataStore().getResults().size() == 0) {

					AppController.alerts.showInfo((short) 168, (short) 171,
							LocaleStrings.getString(14), LocaleStrings.getString(80));

				} else {
					AppController.menus.showCategoryCocktails();
				}

			} else if (status == 5) {
				// Failure goes to state 170 instead of showing an alert.
				AppController.tryChangeState((short) 170, (short) 168);
			}

		}

		refresh();
	}

	public final void ratingListResults() {

		byte status = navigator.consumeStatus();

		if (status > -1) {
			if (status == 4) {
				// Success shows the list directly, with no empty-list check.
				AppController.menus.showRatingList();
			} else if (status == 5) {
				AppController.alerts.showInfo((short) 50, (short) 52,
						LocaleStrings.getString(37), LocaleStrings.getString(182));
				AppController.markTime();

			}

		}

		refresh();
	}

	public final void ratingCocktailsResults() {

		byte status = navigator.consumeStatus();

		if (status > -1) {

			if (status == 4) {

				// An empty result set is shown as an alert with message 80, and markTime is called
				// only on that path.
				if (AppController.getDataStore().getResults().size() == 0) {

					AppController.alerts.showInfo((short) 54, (short) 56,
							LocaleStrings.getString(15), LocaleStrings.getString(80));
					AppController.markTime();

				} else {
					AppController.menus.showRatingCocktails();
				}

			}
		}

		refresh();
	}

	public final void saveRatingResults() {

		byte status = navigator.consumeStatus();

		if (status > -1) {

			if (status == 4) {
				AppController.alerts.showInfo((short) 60, (short) 61,
						LocaleStrings.getString(83), LocaleStrings.getString(173));
			} else if (status == 5) {

				// A StateThread pending value of -12 selects message 9 instead of the general
				// failure message 66 for the same alert.
				if (StateThread.getPendingValue() == -12) {
					AppController.alerts.showInfo((short) 60, (short) 369,
							LocaleStrings.getString(15), LocaleStrings.getString(9));
				} else {
					AppController.alerts.showInfo((short) 60, (short) 369,
							LocaleStrings.getString(15), LocaleStrings.getString(66));
				}
			}
		}

		refresh();
	}

	public final void deleteCocktailResults() {

		byte status = navigator.consumeStatus();

		if (status > -1) {
			if (status == 4) {

				AppController.alerts.showInfo((short) 65, (short) 66,
						LocaleStrings.getString(86), LocaleStrings.getString(71));

				// markTime follows only the success alert; the failure alert for state 368 is
				// shown without it.
				AppController.markTime();
			}

			else if (status == 5) {
				AppController.alerts.showInfo((short) 65, (short) 368,
						LocaleStrings.getString(37), LocaleStrings.getString(66));
			}

		}

		refresh();
	}

	public final void packCocktailsResults() {

		byte status = navigator.consumeStatus();

		if (status > -1) {

			// typeIndex holds three entries per type; the top navStack entry's first value picks
			// the group and +1 its title. Example: a top entry of 2 gives crtRefType 6 and the
			// title at index 7. navDepth must be at least 1.
			int crtRefType = AppController.navStack[AppController.navDepth - 1][0] * 3;

			if (status == 4) {

				if (AppController.getDataStore().getResults().size() == 0) {
					AppController.alerts.showInfo((short) 333, (short) 335,
							AppController.getDataStore().typeIndex[crtRefType + 1],
							LocaleStrings.getString(80));
				} else {
					AppController.menus.showPackCocktails();
				}

			}

			else if (status == 5) {

				AppController.alerts.showInfo((short) 333, (short) 367,
						AppController.getDataStore().typeIndex[crtRefType + 1],
						LocaleStrings.getString(66));

			}

			AppController.markTime();
		}

		refresh();
	}

	public final void newPackResults() {

		byte status = navigator.consumeStatus();

		if (status > -1) {

			if (status == 4) {
				// waitState is cleared before changing state so that no queued transition fires
				// after editing ends.
				AppController.waitState = -99;
				// In mode 6 the editor is skipped and state 112 entered; otherwise the edit form
				// is shown only if the change to 253 succeeded.
				if (AppController.mode == 6)
					AppController.tryChangeState((short) 112, (short) 349);
				else if (AppController.tryChangeState((short) 253, (short) 349))
					display.setCurrent(AppController.assets.editForm);

			} else if (status == 5) {

				// The failure state depends on StateThread's pending value: -33 leads to 343, -12
				// to 395, and anything else to 365.
				if (StateThread.getPendingValue() == -33)
					AppController.tryChangeState((short) 343, (short) 349);
				else if (StateThread.getPendingValue() == -12)
					AppController.tryChangeState((short) 395, (short) 349);
				else
					AppController.tryChangeState((short) 365, (short) 349);

			}

		}

		refresh();
	}

	public final void deletePackResults() {

		byte status = navigator.consumeStatus();

		if (status > -1) {

			if (status == 4) {

				AppController.tryChangeState((short) 355, (short) 353);
			} else if (status == 3) {

				// Status 3 is an interim report: the alert shows processedCount between strings
				// 200 and 201.
				AppController.alerts.showInfo((short) 353, (short) 357,
						LocaleStrings.getString(76),
						LocaleStrings.getString(200) + " "
								+ AppController.getDataStore().processedCount + " "
								+ LocaleStrings.getString(201));
			} else if (status == 5) {
				AppController.alerts.showInfo((short) 353, (short) 409,
						LocaleStrings.getString(37),
						LocaleStrings.getString(66) + " " + LocaleStrings.getString(21));
			}

			AppController.markTime();
		}

		refresh();
	}

	final void serverConnect() {

		// Removing before adding leaves exactly one back command whether or not it was present.
		removeBackCommand();
		addBackCommand();

		setTitle(LocaleStrings.getString(8));
		// The canvas is shown and painted before BluetoothServer.create runs, so the waiting
		// screen of state 79 is up while the server starts.
		display.setCurrent(this);
		refresh();

		// An existing session is reused only when Bluetooth is still available; otherwise a new
		// connection is made, and a failure ends in the error state without setting peerName.
		if ((AppController.btSession != null) && BluetoothServer.isRunning()) {

			// A running session skips straight to state 129.
			AppController.tryChangeState((short) 129, (short) 79);

		} else {

			try {
				AppController.btSession = BluetoothServer.create(controller);
			} catch (Exception btex) {
				AppController.tryChangeState((short) 81, (short) 79);
				return;
			}

			// advanceIfIdle is attempted only when the loader is idle; otherwise state 79 is kept.
			if (AppController.loader.isIdle())

				AppController.advanceIfIdle((short) 80, (short) 79);
		}

		controller.peerName = LocaleStrings.getString(195);

	}

	final void btConnect() {

		refresh();

		AppController.routeByMode((short) 80, (short) 129, (short) 81,
				(short) 83);

		// handleKeys runs after routing, so it sees whichever state routing left, for example 129,
		// where key -5 leaves the wait.
		handleKeys();

	}

	final void returnToBtMenu() {

		refresh();

		AppController.tryChangeState((short) 67, (short) 83);
	}

	/* BT Browser */

	final void deviceConnectInit() {

		removeBackCommand();
		this.addCommand(backCommand);
		setTitle(LocaleStrings.getString(8));

		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}

		refresh();

		// The connection is started only through the idle check, after the back command and title
		// are set.
		AppController.advanceIfIdle((short) 76, (short) 75);

	}

	final void deviceConnectResults() {

		refresh();

		byte status = navigator.consumeStatus();

		if (status > -1) {

			// Status 4 moves to 505, whose back command and key -5 lead to 128; status 5 goes to
			// 103 and status 3 to 128.
			if (status == 4) {
				AppController.tryChangeState((short) 505, (short) 76);

			} else if (status == 5) {
				AppController.tryChangeState((short) 103, (short) 76);
			} else if (status == 3) {

				AppController.tryChangeState((short) 128, (short) 76);
			}

		}

		// Keys are polled after the status, so a press in state 76 can still call navigator.begin.
		handleKeys();

	}

	final void connectionCloseResults() {

		if (AppController.mode == 6)
			AppController.routeByMode((short) 116, (short) 83,
					(short) -99, (short) -99);
		else {
			byte status;

			// The assignment and the test are combined so that the status is read only outside
			// mode 6.
			if (((status = navigator.consumeStatus()) > -1)) {
				if (status == 4) {

					// The session is closed before the move to 31, and the detail form is shown
					// whether or not that change succeeded.
					controller.closeBtSession();
					AppController.tryChangeState((short) 31, (short) 116);
					display.setCurrent(AppController.assets.detailForm);
				}
			}

		}
		refresh();
	}

	/* Bluetooth send */

	public final void sendExportedCocktails() {

		if (AppController.getDataStore().pendingPackData == null) {

			// With no pack data, message type 6 carries no payload and the flow moves to 130; with
			// data, type 4 carries it and the flow moves to 101.
			controller.sendMessage((byte) 6, null);

			AppController.tryChangeState((short) 130, (short) 94);

		} else {

			controller.sendMessage((byte) 4,
					AppController.getDataStore().pendingPackData);

			// pendingPackData is cleared after it has been handed to sendMessage and collection is
			// requested, since the payload may be large.
			AppController.getDataStore().pendingPackData = null;
			System.gc();
			AppController.tryChangeState((short) 101, (short) 94);
		}

		refresh();

	}

	/* Collection list for received cocktails */

	public final void packListResults() {

		byte status;

		if ((status = navigator.consumeStatus()) > -1) {

			if (status == 4) {
				// Status 4 shows the received list, 5 goes to 72 and 3 to 128; other codes leave
				// the state as it is.
				AppController.menus.showReceivePackList();
			} else if (status == 5) {
				AppController.tryChangeState((short) 72, (short) 113);
			} else if (status == 3) {

				AppController.tryChangeState((short) 128, (short) 113);
			}
		}

		refresh();

	}

	/* Bluetooth device search */

	final void deviceSearchInit() {

		removeBackCommand();
		setTitle(LocaleStrings.getString(8));
		addCommand(backCommand);
		display.setCurrent(this);

		try {

			// The discovery object is created once and reused; if creation throws, state 72 is
			// requested and the idle check below still runs afterward.
			if (AppController.btClient == null)
				AppController.btClient = new BluetoothDiscovery(controller);

		} catch (Exception ex) {
			AppController.tryChangeState((short) 72, (short) 69);
		}

		refresh();

		AppController.advanceIfIdle((short) 70, (short) 69);

	}

	public final void deviceSearchResults() {

		byte status = navigator.consumeStatus();

		if (status > -1) {

			if (status == 4) {
				AppController.menus.showDeviceList();
			} else if (status == 5) {
				AppController.tryChangeState((short) 72, (short) 70);

			} else if (status == 3) {

				// Status 3 in mode 6 returns to 83; in other modes the Bluetooth session is
				// closed, and the detail form is shown only if the move to 31 succeeded.
				if (AppController.mode == 6)
					AppController.tryChangeState((short) 83, (short) 70);
				else {
					controller.closeBtSession();
					if (AppController.tryChangeState((short) 31, (short) 70))
						display.setCurrent(AppController.assets.detailForm);
				}

			}

			// markTime runs for every status above -1, whichever branch was taken.
			AppController.markTime();
		}

		refresh();

	}

	final void sendClientVersionAndCompatability() {

		refresh();

		com.siemens.ct.util.midp.logging.Log
				.fine("sendClientVersionAndCompatability()");

		// The message carries three values in this order: the property table, contentStatus boxed
		// as a Byte, and the local Bluetooth name from the discovery client.
		Object[] packedArgs = new Object[3];

		// sendVersionNumber writes the same six keys; keep the two tables in step when a key is
		// added.
		Hashtable clientStringProperties = new Hashtable();

		clientStringProperties.put(Constants.versionKey,
				Constants.appVersion);

		clientStringProperties.put(Constants.configurationKey,
				System.getProperty("microedition.configuration"));

		clientStringProperties.put(Constants.profileKey,
				System.getProperty("microedition.profiles"));

		clientStringProperties.put(Constants.communicationParamsKey,
				Constants.jsr82Id);

		clientStringProperties.put(Constants.localeKey, LocaleStrings.locale);

		// Screen size is sent as width, separator and height joined, for example "240" + separator
		// + "320".
		clientStringProperties.put(Constants.screenSizeKey,
				controller.getMainCanvas().getWidth() + Constants.separator
						+ controller.getMainCanvas().getHeight());

		packedArgs[0] = clientStringProperties;
		packedArgs[1] = new Byte(AppController.contentStatus);
		packedArgs[2] = controller.getBtClient().localName;
		// The message is sent before the branch, so both outcomes send it; contentStatus -1 then
		// leads to 503, any other value to 507.
		controller.sendMessage((byte) 2, packedArgs);

		if (AppController.contentStatus == -1) {
			AppController.tryChangeState((short) 503, (short) 506);
			return;
		}

		AppController.tryChangeState((short) 507, (short) 506);

	}

	final void sendVersionNumber() {

		refresh();

		com.siemens.ct.util.midp.logging.Log.fine("sendVersionNumber()");

		Hashtable clientStringProperties = new Hashtable();

		clientStringProperties.put(Constants.versionKey,
				Constants.appVersion);

		clientStringProperties.put(Constants.configurationKey,
				System.getProperty("microedition.configuration"));

		clientStringProperties.put(Constants.profileKey,
				System.getProperty("microedition.profiles"));

		clientStringProperties.put(Constants.communicationParamsKey,
				Constants.jsr82Id);

		clientStringProperties.put(Constants.localeKey, LocaleStrings.locale);

		clientStringProperties.put(Constants.screenSizeKey,
				controller.getMainCanvas().getWidth() + Constants.separator
						+ controller.getMainCanvas().getHeight());

		// Only the property table is sent, as message type 1, followed by the move to 501.
		controller.sendMessage((byte) 1, clientStringProperties);

		AppController.tryChangeState((short) 501, (short) 500);

	}

	public final void importPackResults() {

		AppController.routeByMode((short) 100, (short) 108, (short) 136,
				(short) -99);

		refresh();
	}

	public final void createOffscreen() {

		// Uses the size read in the constructor; a later size change is not followed.
		offscreen = Image.createImage(width, height);
		offGraphics = offscreen.getGraphics();

	}

	// draws the progress screen off-screen, then copies it to the given graphics
	public final void paintProgress(Graphics graphics) {

		int iter;
		String crtLine;
		int lines_size;

		// Frames run 60, 70 and so on up to 170; at 180 the animation restarts, giving 12 frames
		// per cycle.
		if (animFrame == 180)

			animFrame = 60;

		offGraphics.setColor(bgColor);
		offGraphics.fillRect(0, 0, width, height);

		offGraphics.setColor(0x00FFFFFF);
		offGraphics.setFont(font);

		// The waiting text is wrapped only when the cache is empty; text cached by an earlier
		// paintMessage is reused as is.
		if (((lines != null) && (lines.size() == 0))) {

			// make the text
			lines = wrapText(width, 20, 0, LocaleStrings.getString(7));

		}

		lines_size = lines.size();

		for (iter = 0; iter < lines_size; iter++) {

			crtLine = (String) lines.elementAt(iter);
			offGraphics.drawString(crtLine, centeredX(crtLine), centerY
					- (lines_size - iter) * lineHeight, 0);

		}

		offGraphics.setColor(barColor);
		// Grey bar background; the squares below are drawn at barY over it.
		offGraphics.fillRect(58, (height / 2) - 9, 130, 10);
		offGraphics.setColor(0x00000000);
		boolean whiteFlag = true;
		// One 8 by 8 square every 10 pixels from x 60 up to animFrame, alternating black and light
		// grey and starting with black; at animFrame 60 one square is drawn, at 170 twelve.
		for (int i = 60; i < (animFrame + 10); i += 10) {
			offGraphics.setColor(whiteFlag ? 0x00000000 : 0x00C0C0C0);
			whiteFlag = !whiteFlag;
			offGraphics.fillRect(i, barY, 8, 8);
		}

		animFrame += 10;

		// Anchor 20 is TOP|LEFT, so the buffer covers the screen from its corner.
		graphics.drawImage(offscreen, 0, 0, 20);

	}

	public final void paintMessage(Graphics graphics, String promptMessage,
			boolean flush) {

		int iter;
		String crtLine;
		int lines_size;

		if (animFrame == 180)

			animFrame = 60;

		// Draws straight onto the given graphics, with no off-screen buffer.
		graphics.setColor(bgColor);
		graphics.fillRect(0, 0, width, height);

		graphics.setColor(0x00FFFFFF);
		graphics.setFont(font);

		// flush forces a rewrap, which text that changes between frames, such as the done/total
		// count, relies on.
		if ((((lines != null) && (lines.size() == 0)) || flush)) {

			// make the text
			lines = wrapText(width, 20, 0, promptMessage);

		}

		lines_size = lines.size();

		for (iter = 0; iter < lines_size; iter++) {

			crtLine = (String) lines.elementAt(iter);
			// Drawn with HCENTER at centerX, so no centeredX measurement is needed here.
			graphics.drawString(crtLine, centerX, centerY
					- (lines_size - iter) * lineHeight,
					Graphics.TOP | Graphics.HCENTER);

		}

		// fill the progress bar
		graphics.setColor(barColor);
		graphics.fillRect(58, (height / 2) - 9, 130, 10);
		graphics.setColor(0x00000000);
		boolean whiteFlag = true;
		for (int i = 60; i < (animFrame + 10); i += 10) {
			graphics.setColor(whiteFlag ? 0x00000000 : 0x00C0C0C0);
			whiteFlag = !whiteFlag;
			graphics.fillRect(i, barY, 8, 8);
		}

		animFrame += 10;
	}

	public final int centeredX(String string) {

		int strWidth = 0;
		int centeredStart = 0;
		int iterator = 0;
		// Sums per-character widths and clamps the start to 1. Example: width 240 and a 100-pixel
		// string give 70; a 250-pixel string gives -5, returned as 1.
		for (iterator = 0; iterator < string.length(); iterator++)
			strWidth += font.charWidth(string.charAt(iterator));
		centeredStart = (width - strWidth) / 2;
		if (centeredStart < 1)
			return 1;
		else
			return centeredStart;

	}

	public final synchronized void paint(Graphics graphics) {

		try {
			// States -99 and below draw nothing, and neither does a hidden canvas.
			if (AppController.state <= -99)
				return;
			if (!isShown()) {
				return;
			}
			graphics.setClip(0, 0, width, height);
			graphics.setFont(font);

			switch (AppController.state) {
			case 1:
			case 2:
			case 4:
				// States 1, 2 and 4 clear to white and center the logo if one has loaded.
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, width, height);
				if (logo != null)
					graphics.drawImage(logo, centerX, height / 2,
							Graphics.VCENTER | Graphics.HCENTER);
				break;
			case 3:
			case 5:
			case 7:
				// States 3, 5 and 7 draw over the previous frame without clearing, adding the
				// triangle at a fixed 222, 300.
				graphics.drawImage(logo, centerX, height / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				graphics.drawImage(AppController.triangleImage, 222, 300,
						Graphics.VCENTER | Graphics.HCENTER);

				break;
			case 6:
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, width, height);
				if (logo != null)
					graphics.drawImage(logo, centerX, height / 2,
							Graphics.VCENTER | Graphics.HCENTER);
				graphics.setColor(255, 255, 255);

				// String 236 is drawn while any of the three store flags is set.
				if (AppController.getDataStore().needsReplay
						|| AppController.getDataStore().journalDirty
						|| AppController.getDataStore().backupPending) {
					graphics.drawString(LocaleStrings.getString(236), 5, 160, Graphics.TOP
							| Graphics.LEFT);
				}
				break;
			case 14:

				graphics.setColor(bgColor);
				graphics.fillRect(0, 0, width, height);

				break;
			case 15:
				// Before any progress is reported, the initial message is drawn unflushed;
				// progress text changes from frame to frame and is flushed.
				if (done == 0 && total == 0) {
					paintMessage(graphics, LocaleStrings.getString(81), false);
					break;
				}
				if (done > total) {
					paintMessage(graphics, LocaleStrings.getString(228), true);
					break;
				}
				paintMessage(graphics, LocaleStrings.getString(82) + " "
						+ String.valueOf(done) + "/" + String.valueOf(total),
						true);
				break;
			case 22:
			case 23:
			case 34:
			case 35:
			case 37:
			case 38:
			case 49:
			case 50:
			case 53:
			case 54:
			case 59:
			case 60:
			case 64:
			case 65:
			case 75:
			case 76:
			case 83:
			case 91:
			case 112:
			case 113:
			case 115:
			case 116:
			case 119:
			case 122:
			case 128:
			case 143:
			case 144:
			case 157:
			case 164:
			case 165:
			case 167:
			case 168:
			case 177:
			case 178:
			case 183:
			case 184:
			case 190:
			case 191:
			case 197:
			case 199:
			case 202:
			case 203:
			case 211:
			case 212:
			case 217:
			case 218:
			case 225:
			case 226:
			case 231:
			case 232:
			case 241:
			case 242:
			case 251:
			case 252:
			case 261:
			case 262:
			case 277:
			case 278:
			case 306:
			case 307:
			case 308:
			case 309:
			case 316:
			case 317:
			case 322:
			case 323:
			case 332:
			case 333:
			case 338:
			case 339:
			case 348:
			case 349:
			case 363:
			case 379:
			case 383:
			case 384:
			case 388:
			case 500:
			case 501:
			case 502:
			case 505:
			case 506:
			case 507:
				// All these waiting states share message 7 and reuse the cached lines.
				paintMessage(graphics, LocaleStrings.getString(7), false);
				break;
			case 69:
			case 70:
				paintMessage(graphics, LocaleStrings.getString(58), false);
				break;
			case 79:
			case 80:
			case 129:
				// serverConnect refreshes in state 79 before it creates btSession; until then the
				// waiting message is drawn.
				if (AppController.btSession != null && AppController.btSession.getAccepted()) {
					paintMessage(graphics, LocaleStrings.getString(7), true);
				} else {
					paintMessage(graphics, LocaleStrings.getString(59), false);
				}
				break;
			case 92:
			case 93:
				paintMessage(graphics, LocaleStrings.getString(220), false);
				break;
			case 94:
				paintMessage(graphics, LocaleStrings.getString(221), false);
				break;
			case 97:
				paintMessage(graphics, LocaleStrings.getString(139), false);
				break;
			case 98:
				paintMessage(graphics, LocaleStrings.getString(219), false);
				break;
			case 99:
			case 100:
				paintMessage(graphics, LocaleStrings.getString(138), false);
				break;
			case 120:
			case 121:
				paintMessage(graphics, LocaleStrings.getString(222), false);
				break;
			case 123:
				paintMessage(graphics, LocaleStrings.getString(7), true);
				break;
			case 154:
				paintMessage(graphics, LocaleStrings.getString(7), false);
				break;
			case 155:
				// Only state 155 uses the off-screen progress painter.
				paintProgress(graphics);
				break;
			case 256:
			case 257:
				paintMessage(graphics, LocaleStrings.getString(138), false);
				break;
			case 352:
			case 353:

				// A pendingOps of -1 shows message 7; any other value shows message 197, rewrapped
				// on each frame.
				if (AppController.getDataStore().pendingOps == -1)

					paintMessage(graphics, LocaleStrings.getString(7), false);
				else if (AppController.getDataStore().pendingOps != 0
						&& AppController.getDataStore().pendingOps != 1) {

					paintMessage(graphics, LocaleStrings.getString(197), true);

				} else

					paintMessage(graphics, LocaleStrings.getString(197), true);

				break;
			default:
			}
		} catch (Exception exp) {
			// The finally block re-arms repaintNeeded after every paint, failed or not, so the
			// next refresh repaints again.
			repaintNeeded = true;
			return;
		} finally {
			repaintNeeded = true;
		}

	}

	/* Midlet part */

	public final void keyPressed(int keyCode) {
		// Event types are 0 for a press, 1 for a release and 2 for a repeat; a full or locked
		// queue drops the key without notice.
		enqueueKey(keyCode, (byte) 0);
	}

	public final void keyRepeated(int keyCode) {
		enqueueKey(keyCode, (byte) 2);
	}

	public final void keyReleased(int keyCode) {
		enqueueKey(keyCode, (byte) 1);
	}

	public final void clearKeyQueue() {
		// lock the queue and wait until no reader or writer is active
		do {

			// The lock is set inside the loop, and the thread yields until any enqueue or poll
			// that began before the lock has cleared its flag.
			queueLocked = true;
			Thread.yield();

		} while (queueReading || queueWriting);

		// Setting both indices to 0 empties the buffer without touching its contents.
		this.queueTail = 0;
		this.queueHead = 0;

		queueLocked = false;

	}

	// ring buffer of 15 entries; one slot stays free to tell full from empty
	private boolean enqueueKey(int keyCode, byte appEvent) {

		byte aux = 0;

		// queueWriting is raised before the lock is read, so clearKeyQueue sees the write in
		// progress or the write sees the lock.
		queueWriting = true;
		boolean success = false;

		if (!queueLocked) {

			// Example: head 0 and tail 14 give aux 0, equal to head, so the queue already holds 14
			// keys, and this one is dropped with false returned.
			aux = (byte) ((queueTail + 1) % 15);
			if (aux != queueHead) {

				keyQueue[queueTail] = keyCode;
				keyTypeQueue[queueTail] = appEvent;
				queueTail = aux;
				success = true;

			}
		}
		queueWriting = false;
		return success;

	}

	// returns the event type of the next queued key, or 3 if none is queued
	public final byte pollKey() {

		queueReading = true;
		byte appEvent = 3;

		if (!queueLocked) {

			// lastKey changes only when an entry is removed, so after an empty poll it still holds
			// the previous key code.
			if (queueHead != queueTail) {
				lastKey = keyQueue[queueHead];
				appEvent = keyTypeQueue[queueHead];
				queueHead = (byte) ((queueHead + 1) % 15);
			}
		}
		queueReading = false;
		return appEvent;

	}

	public final void commandAction(Command cmd, Displayable disp) {

		if (AppController.state <= -99)
			return;

		switch (AppController.state) {
		case 29:

			// In state 29, cancel clears the current cocktail after the move to 17, and the extra
			// command moves to 30.
			if (cmd == this.cancelCommand) {

				AppController.tryChangeState((short) 17, (short) 29);
				AppController.getDataStore().clearCurrent();
				return;
			}
			if (cmd == this.extraCommand) {
				AppController.tryChangeState((short) 30, (short) 29);
				return;
			}
			break;
		case 69:
		case 70:
			if (cmd == this.backCommand) {
				// Back in these waiting states calls navigator.begin, as key -5 does in
				// handleKeys.
				navigator.begin();
				return;

			}
			break;
		case 75:
		case 76:
			if (cmd == this.backCommand) {
				navigator.begin();
				return;

			}
			break;
		case 80:
			if (cmd == this.backCommand) {
				navigator.begin();
				return;

			}
			break;
		case 98:
			if (cmd == this.backCommand) {
				AppController.tryChangeState((short) 110, (short) 98);
				return;
			}
			break;
		case 129:
			if (cmd == this.backCommand) {
				// btSession must be set in state 129; an accepted connection leaves for 128,
				// otherwise for 83.
				if (AppController.btSession.getAccepted()) {
					AppController.tryChangeState((short) 128, (short) 129);
					return;
				}
				AppController.tryChangeState((short) 83, (short) 129);
				return;
			}
			break;
		case 155:
			if (cmd == this.backCommand) {
				navigator.begin();
				return;
			}
			break;
		case 263:

			if (cmd == this.snapCommand) {
				AppController.tryChangeState((short) 363, (short) 263);
				return;
			}
			if (cmd == this.cancelCommand) {

				try {
					// Cancel tears down capture: commands are removed, the video hidden, the
					// player stopped and closed, then state 264 is requested; any failure goes to
					// 265.
					removeCommand(this.cancelCommand);
					removeCommand(snapCommand);
					if (videoControl != null) {
						videoControl.setVisible(false);
						videoControl = null;
					}

					try {
						player.stop();
					} catch (Exception ex) {
					}
					try {
						player.close();
					} catch (Exception ex) {
					}

					player = null;

					AppController.tryChangeState((short) 264, (short) 263);

				} catch (Exception p) {

					AppController.tryChangeState((short) 265, (short) 263);
					return;

				} finally {

					// The finally block repeats stop and close with their exceptions swallowed,
					// since player may already be null here.
					try {
						player.stop();
					} catch (Exception ex2) {
					}
					try {
						player.close();
					} catch (Exception ex2) {
					}

				}

				return;
			}

			break;
		case 353:
			// Back in state 353 acts only while partialReplay is set.
			if (cmd == this.backCommand && AppController.getDataStore().partialReplay) {
				navigator.begin();
				return;
			}
			break;
		case 384:
			if (cmd == this.backCommand) {
				navigator.begin();
				return;
			}
			break;
		case 501:
			if (cmd == this.backCommand) {
				AppController.tryChangeState((short) 128, (short) 501);
				return;
			}
			break;
		case 505:
			if (cmd == this.backCommand) {
				AppController.tryChangeState((short) 128, (short) 505);
				return;
			}
			break;
		case 506:
		case 507:
			// One handler serves 506 and 507: the first tryChangeState fails unless the state is
			// 506, and then the change is tried from 507.
			if (cmd == this.backCommand
					&& !AppController.tryChangeState((short) 128, (short) 506)) {
				AppController.tryChangeState((short) 128, (short) 507);
			}
			break;
		default:
			break;
		}

	}

	/* Utils */

	// splits the text into lines that fit the available width, breaking at
	// the last space when possible
	public final Vector wrapText(int availableW, int otherThanAvailableW,
			int leftX, String sumString) {

		Vector lineVect = new Vector();

		try {

			font.getHeight();

			int baseX = 0;
			int nPar = 0;

			int lineWidth = 0;
			int lastSpce = 0;

			int lastW = 0;

			String crtLine = null;

			int i;
			for (i = 0; i < sumString.length(); i++) {

				// Each character's width is measured; lastSpce tracks the most recent space and
				// nPar counts characters up to and including i.
				lastW = font.charWidth(sumString.charAt(i));

				if (sumString.charAt(i) == 32)
					lastSpce = i;

				nPar++;

				// A break is needed when the next character plus the 20-pixel margin passed by
				// callers would exceed the width. Example: with width 240 and 10-pixel characters
				// the check first trips at the 23rd character, so 22 fit; a space at index 15 then
				// ends the line at index 14, and the next line starts at 16.
				if (((lineWidth + lastW + otherThanAvailableW) > availableW)) {

					// When no space has appeared since the line start, the word is cut before the
					// current character, and lastSpce is set so the next line begins at that
					// character.
					if (baseX > lastSpce) {
						crtLine = sumString.substring(baseX, nPar - 1);
						lastSpce = nPar - 2;
					} else {
						// Otherwise the line ends before the last space, and the space itself is
						// dropped.
						crtLine = sumString.substring(baseX, lastSpce);
					}

					lineVect.addElement(crtLine);

					// The loop's i++ then moves to the restart point, so the new line's first
					// character is measured and counted, and the index and the count stay in step.
					nPar = lastSpce + 1;

					i = nPar - 1;
					baseX = nPar;
					lineWidth = 0;
					lastW = 0;
				}
				lineWidth += lastW;

			}
			// The remainder after the last break becomes the final line; an empty input yields one
			// empty line.
			lineVect.addElement(sumString.substring(baseX, i));

		} catch (Exception e) {

			// On an exception, the lines built so far are returned.
			System.out.println("ERROR TEXTWRAP" + e);
		}

		return lineVect;

	}

	public final void handleKeys() {

		currentKey = pollKey();

		// Only press events are acted on, with the key code taken from lastKey.
		if (currentKey == 0) {
			switch (AppController.state) {

			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 14:
			case 15:

				// During the splash and startup progress states, keys -14 and -13 call
				// adjustVolume with false and true, only while the controller holds a player.
				if (lastKey == -14 && controller.player != null) {
					controller.adjustVolume(false);
					return;
				}
				if (lastKey == -13 && controller.player != null) {
					controller.adjustVolume(true);
					return;
				}
				break;

			case 69:
			case 70:
				if (lastKey == -5) {
					navigator.begin();
					return;

				}
				break;
			case 75:
			case 76:
				if (lastKey == -5) {
					navigator.begin();
					return;

				}
				break;
			case 92:
			case 93:
				if (lastKey == -5) {
					navigator.begin();
					return;

				}
				break;
			case 97:
			case 98:
				if (lastKey == -5) {
					AppController.tryChangeState((short) 110, (short) 98);
					return;
				}
				break;
			case 129:
				if (lastKey == -5) {
					if (AppController.btSession.getAccepted()) {
						AppController.tryChangeState((short) 128, (short) 129);
						return;
					}
					AppController.tryChangeState((short) 83, (short) 129);
					return;
				}
				break;
			case 155:
				if (lastKey == -5) {
					// In state 155 the navigator's open connection is closed before begin, and
					// close errors are ignored.
					if (navigator.connection != null) {
						try {
							((Connection) navigator.connection).close();
						} catch (Exception e) {
						}
					}
					navigator.begin();
					return;
				}
				break;
			case 263:
				if (lastKey == -5) {
					// Key -5 in the camera state requests snapshot state 363, as the snap command
					// does.
					AppController.tryChangeState((short) 363, (short) 263);
				}
				break;
			case 353:
				// Key -5 in state 353 needs pendingOps above 1 as well as partialReplay, a
				// stricter test than the one the back command uses.
				if (AppController.getDataStore().pendingOps > 1
						&& lastKey == -5
						&& AppController.getDataStore().partialReplay) {
					navigator.begin();
					return;
				}
				break;
			case 384:
				if (lastKey == -5) {
					navigator.begin();
					return;
				}
				break;
			case 501:
				if (lastKey == -5) {
					AppController.tryChangeState((short) 128, (short) 501);
					return;
				}
				break;
			case 505:
				if (lastKey == -5) {
					AppController.tryChangeState((short) 128, (short) 505);
					return;
				}
				break;
			case 506:
			case 507:
				if (lastKey == -5
						&& !AppController.tryChangeState((short) 128, (short) 506)) {
					AppController.tryChangeState((short) 128, (short) 507);
					return;
				}
				break;
			default:
				break;

			}

		}

	}

	public final void addBackCommand() {
		this.addCommand(backCommand);
	}

	public final void removeBackCommand() {
		this.removeCommand(backCommand);
	}

	public final void hideNotify() {
		// While the canvas is hidden, refresh does nothing; showNotify re-arms it so the next
		// refresh repaints.
		this.repaintNeeded = false;
	}

	public final void showNotify() {
		this.repaintNeeded = true;
	}

	public final void cameraPrompt() {
		byte status = navigator.consumeStatus();

		if (status > -1) {
			// Status 4 opens the camera state 263, and status 5 goes to 265.
			if (status == 4) {
				AppController.tryChangeState((short) 263, (short) 262);

			} else if (status == 5) {
				AppController.tryChangeState((short) 265, (short) 262);

			}

		}

		refresh();
	}

	public final void startCamera() throws MediaException, IOException {

		// The theme is stopped and any earlier player closed first, so only one player is held.
		controller.stopTheme();

		if (player != null) {
			player.stop();
			player.close();
		}

		player = Manager.createPlayer("capture://video");

		// The player must be realized before getControl returns the VideoControl.
		player.realize();
		// get the video control
		videoControl = (VideoControl) ((Controllable) player)
				.getControl("VideoControl");

		// If start fails, the player is closed and a single retry is made on a new one; that
		// retry can throw to the caller.
		try {
			player.start();
		} catch (Exception ex) {
			player.stop();
			player.close();
			player = Manager.createPlayer("capture://video");
			player.realize();
			videoControl = (VideoControl) ((Controllable) player)
					.getControl("VideoControl");
			player.start();
		}

		// initialise the video mode
		videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

		// draw from location 0,0 (top left) over the whole canvas
		videoControl.setDisplayLocation(0, 0);
		// The video is drawn directly onto this canvas over its full width and height.
		videoControl.setDisplaySize(width, height);

		// full screen mode
		videoControl.setDisplayFullScreen(true);
		// visible
		videoControl.setVisible(true);

		// Commands are created here when createCommands has not run; this cancel command then has
		// priority 0 rather than 1.
		if (this.snapCommand == null)
			this.snapCommand = new Command(LocaleStrings.getString(176), Command.OK, 1);

		this.addCommand(snapCommand);

		if (this.cancelCommand == null)
			this.cancelCommand = new Command(LocaleStrings.getString(4), Command.BACK, 0);

		this.addCommand(cancelCommand);

	}

	public final synchronized void takeSnapshot() {

		try {

			// getSnapshot with null uses the device's default encoding; the method is synchronized
			// with paint, so no frame is drawn while the snapshot is taken.
			snapshotBytes = videoControl.getSnapshot(null);

			if (snapshotBytes != null) {

				// The cover image item is appended to the edit form only when no image is pending,
				// so repeated snapshots do not add it twice.
				if (Assets.pendingImage == null) {

					if (Assets.coverImage == null)
						Assets.coverImage = new ImageItem("", null,
								Item.LAYOUT_DEFAULT, LocaleStrings.getString(164));

					AppController.assets.editForm
							.append(Assets.coverImage);
				}

				try {
					player.stop();
					player.close();
					player = null;
					videoControl = null;

					Image rawImage = Image.createImage(snapshotBytes, 0,
							snapshotBytes.length);
					Image scImage = AppController.getDataStore().scaleImage(rawImage);
					// The scaled image is cropped to its top-left 240 by 270 region; if it is
					// smaller, createImage throws, and the inner catch leaves pendingImage
					// unchanged while the state still moves to 264.
					Assets.pendingImage = Image.createImage(scImage, 0, 0,
							240, 270, Sprite.TRANS_NONE);

				} catch (Exception pp) {
				}

			}

			AppController.tryChangeState((short) 264, (short) 363);

		} catch (Exception ex) {
			AppController.tryChangeState((short) 265, (short) 363);
			return;

		} finally {

			try {

				// Cleanup runs on every path; player may already be null by now, and the resulting
				// exceptions are swallowed.
				if (videoControl != null)
					videoControl.setVisible(false);

				try {
					player.stop();
				} catch (Exception ex2) {
				}
				try {
					player.close();
				} catch (Exception ex2) {
				}

				player = null;
				videoControl = null;
			} catch (Exception ex2) {
			}
			// Both capture commands are removed on every outcome.
			this.removeCommand(cancelCommand);
			this.removeCommand(snapCommand);
		}
	}

	public final void saveCocktailResults() {

		byte status = navigator.consumeStatus();

		if (status > -1) {
			if (status == 4) {
				// On success, the selections and item lists are emptied and both forms cleared
				// after the move to 330, so the next edit starts blank.
				AppController.tryChangeState((short) 330, (short) 257);

				controller.selectedItems.removeAllElements();
				controller.items.removeAllElements();

				AppController.assets.editForm.deleteAll();
				AppController.assets.listForm.deleteAll();

			} else if (status == 5) {
				AppController.tryChangeState((short) 288, (short) 257);
			}

		}

		refresh();
	}

}
