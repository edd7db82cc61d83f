/*
 * Shows confirmation, notice and error dialogs through one reusable MIDP Alert and turns each
 * button press into the next step of a numeric state machine kept in AppController. Each show
 * method clears the previous buttons and sets a title and text, mostly looked up by index in
 * LocaleStrings. It then adds OK or Yes/Cancel, records a move with
 * AppController.tryChangeState(newState, fromState) and makes the alert current. commandAction
 * switches on AppController.state, so the state a show method entered decides what the press does:
 * another move and usually a new screen, a message through the controller, or quitting the MIDlet.
 * initCommands must run before any show method, and openJadUrl tears the controller down before
 * handing a URL to the platform.
 */
package com.velrerix.cocktailmanager;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The instance reached through AppController.alerts is reopened from inside commandAction, as in
 * cases 48, 171, 335, 356 and 397. The next message therefore replaces the current one on the same
 * screen without leaving it.
 */
public final class NavigationAlert extends Alert implements CommandListener {
    /**
     * Set in the constructor and used by several show methods and cases. releaseController sets it
     * to null, and its null check then makes any later call to releaseController skip all of its
     * steps.
     */
    private AppController controller;
    private Command cancelCommand;
    /**
     * BACK type with label index 4. removeCommands takes it off, and many cases treat it as
     * another way to confirm or leave, as in cases 20, 208 and 293.
     */
    private Command acceptCommand;
    /**
     * Priority 1 against 2 for the other commands, so the platform ranks it above okCommand. Only
     * showConfirm adds it, so only the cases for confirmation states test for it.
     */
    private Command yesCommand;
    /**
     * Added by showInfo and by each single-button notice. Most cases compare the pressed command
     * with it by reference.
     */
    private Command okCommand;
    /**
     * Created anew on each showError call, so case 9 matches only the instance from the latest
     * call. removeCommands does not include it.
     */
    private Command dismissCommand;
    /**
     * Taken once in the constructor from AppController.getDisplay() and reused by every setCurrent
     * call here.
     */
    private Display display;
	/**
	 * Set from outside this class. Case 360 compares it, ignoring case, with texts 153 and 155 and
	 * does nothing when neither matches.
	 */
	public String lookupKey;

    public NavigationAlert(AppController controller) {
        // The alert starts with no title. Every show method sets one before the alert is
        // displayed.
        super(null);
        this.controller=controller;
        display=AppController.getDisplay();
    }
    
    /**
     * Must run before any show method, because those pass these fields to addCommand, which in
     * MIDP throws NullPointerException for null. Once this object is the listener, a press only
     * reaches commandAction and no longer dismisses the alert by itself. The FOREVER timeout set
     * here stays in force for showWarning and the other notices that never set one.
     */
    public final void initCommands() {
        acceptCommand = new Command( com.velrerix.framework.utils.LocaleStrings.getString(4), Command.BACK, 2);
        yesCommand = new Command(com.velrerix.framework.utils.LocaleStrings.getString(0), Command.OK, 1);
        okCommand = new Command(com.velrerix.framework.utils.LocaleStrings.getString(2), Command.OK, 2);
        cancelCommand = new Command(com.velrerix.framework.utils.LocaleStrings.getString(1), Command.BACK, 2);
        setCommandListener(this);
        setTimeout(Alert.FOREVER);
    }
    
    /**
     * Moves the controller from fromState to nextState, so nextState is the state whose case in
     * commandAction handles this alert's buttons.
     */
    public final void showConfirm(short fromState,short nextState,String title, String message) {
        // Clears whatever buttons the previous dialog left, so only Yes and Cancel remain for the
        // case that handles nextState.
        removeCommands();
        setTitle(title);
        setString(message);
        addCommand(yesCommand);
        addCommand(cancelCommand);
        // As in showInfo, nextState becomes the new state. For example,
        // showInfo(48, 47, ...) calls tryChangeState(47, 48), so the next OK is handled by case 47.
        AppController.tryChangeState(nextState,fromState);
        // The alert is made current only after the move, so by the time a button can be pressed
        // AppController.state already names the case that will handle it.
        display.setCurrent(this);
    }
    
    /**
     * Single-button form of showConfirm. Only OK is offered, so the case for nextState often tests
     * okCommand alone. Cases 48, 171, 335, 356 and 397 call it through AppController.alerts to
     * chain one notice into the next.
     */
    public final void showInfo(short fromState,short nextState,String title, String message) {
        removeCommands();
        setTitle(title);
        setString(message);
        addCommand(okCommand);
        AppController.tryChangeState(nextState,fromState);
        setTimeout(Alert.FOREVER);
        display.setCurrent(this);
    }
    
    /**
     * Only the last error code picks the text. -10 and -4 get their own strings and any other code
     * gets a generic one. If the text table is not loaded, fixed English text is used, because
     * LocaleStrings.getString cannot supply anything.
     */
    final void showError() {
        removeCommands();
        if (com.velrerix.framework.utils.LocaleStrings.getInstance().isLoaded()) {
        	// The checks go -10 first, then -4, and any other pending value falls through to text
        	// 57.
        	if (com.velrerix.framework.StateThread.getPendingValue() == -10) {
        		setString(com.velrerix.framework.utils.LocaleStrings.getString(9));
			} else if (com.velrerix.framework.StateThread.getPendingValue() == -4){
				setString(com.velrerix.framework.utils.LocaleStrings.getString(88));
			} else {
				setString(com.velrerix.framework.utils.LocaleStrings.getString(57));
			}

        } else { 
        	setString("Language loading error"); 
        }
        // The title and button label are fixed literals, not LocaleStrings entries, so this dialog still
        // works when the text table failed to load.
        setTitle("Error");
        dismissCommand = new Command("OK", Command.OK, 2);
        addCommand(dismissCommand);
        // Enters state 9 from 8. Case 9 in commandAction quits the MIDlet on OK.
        AppController.tryChangeState((short) 9,(short) 8);
        display.setCurrent(this);
    }
    
    /**
     * Enters state 11 from 10. Case 11 answers OK with a move to 17, and no screen is set there.
     * It sets no timeout of its own and relies on the FOREVER value from initCommands.
     */
    final void showWarning() {
        removeCommands();
        addCommand(okCommand);
        setTitle(com.velrerix.framework.utils.LocaleStrings.getString(37));
        setString(com.velrerix.framework.utils.LocaleStrings.getString(87));
        AppController.tryChangeState((short) 11,(short) 10);
        display.setCurrent(this);
        
    }
    
    public final void showBtSearchFailed() {
        removeCommands();
        addCommand(okCommand);
        setTitle(com.velrerix.framework.utils.LocaleStrings.getString(37));
        setString(com.velrerix.framework.utils.LocaleStrings.getString(54));
        // Enters state 73. Case 73 either moves on to state 83 or closes the Bluetooth session and
        // returns to the detail form, depending on mode.
        AppController.tryChangeState((short) 73,(short) 72);
        display.setCurrent(this);
    }
    
    /**
     * Enters state 78 from 77. Case 78 moves to 83 on OK or the accept command without checking
     * mode, unlike case 73.
     */
    public final void showConnectionError() {
        removeCommands();
        addCommand(okCommand);
        setTitle(com.velrerix.framework.utils.LocaleStrings.getString(37));
        // Error -4 gets its own message. Every other code falls back to the same text that
        // showBtStartFailed uses.
        if (com.velrerix.framework.StateThread.getPendingValue() == -4){
			setString(com.velrerix.framework.utils.LocaleStrings.getString(62));
		} else {
			setString(com.velrerix.framework.utils.LocaleStrings.getString(66));
		}
        AppController.tryChangeState((short) 78,(short) 77);
        display.setCurrent(this);
    }
    
    /**
     * Memory is freed before anything else is built. btSession is dropped and a collection is
     * requested, so the alert's own setup does not run out of heap again.
     */
    public final void showBtStartFailed() {
    	AppController.btSession=null;
    	System.gc();
        removeCommands();
        addCommand(okCommand);
        setTitle(com.velrerix.framework.utils.LocaleStrings.getString(37));
        // -20 gets text 53. Every other code, -4 included, gets text 66, whereas
        // showConnectionError uses text 62 for -4.
        if (com.velrerix.framework.StateThread.getPendingValue() == -20) {
        	setString(com.velrerix.framework.utils.LocaleStrings.getString(53));
        } else {
        	setString(com.velrerix.framework.utils.LocaleStrings.getString(66));
        }
        // Enters state 82 from 81. Case 82 moves on to 83 whatever the mode.
        AppController.tryChangeState((short) 82,(short) 81);
        display.setCurrent(this);
    }
    
    /**
     * Pauses the controller while the notice is shown. Its OK (case 104) unpauses it.
     */
    final void showConnectionLost() {
    	controller.setPaused(true);
    	removeCommands();
        addCommand(okCommand);
        setTitle(com.velrerix.framework.utils.LocaleStrings.getString(37));
        setString(com.velrerix.framework.utils.LocaleStrings.getString(49));
        // Case 104 clears the pause again in every mode before it decides between state 83 and
        // closing the Bluetooth session.
        AppController.tryChangeState((short) 104,(short) 103);
        display.setCurrent(this);

    }
    
    final void showPeerClosed() {
    	// Clears the pause that showConnectionLost may have set before the notice is displayed.
    	controller.setPaused(false);
        removeCommands();
        addCommand(okCommand);
        setTitle(com.velrerix.framework.utils.LocaleStrings.getString(40));
        // The peer's name is placed in front of text 140 ("... has closed the connection.").
        setString(controller.peerName + " " + com.velrerix.framework.utils.LocaleStrings.getString(140));
        // Case 106 branches like case 104 but does not touch the pause, since it was cleared
        // above.
        AppController.tryChangeState((short) 106,(short) 105);
        display.setCurrent(this);

    }

    /**
     * Enters state 27 from 25. OK in case 27 only raises mainCanvas.confirmPending and makes no
     * move and no screen change in this class.
     */
    final void showNoPicture() {
        removeCommands();
        // Needs a loaded cocktail. getCurrent() must not return null here, or reading the name
        // fails before the alert is shown.
        setTitle(AppController.getDataStore().getCurrent().getName());
        setString(com.velrerix.framework.utils.LocaleStrings.getString(164));
        addCommand(okCommand);
        setTimeout(Alert.FOREVER);
		AppController.tryChangeState((short) 27,(short) 25);
        display.setCurrent(this);
    }

    /**
     * Removes the existing commands from this alert
     */
    private void removeCommands() {
        // In MIDP, removeCommand does nothing for a command that is not on the Displayable.
        // Calling it for all four is therefore fine whichever ones the last dialog added.
        removeCommand(okCommand);
        removeCommand(yesCommand);
        removeCommand(cancelCommand);
        removeCommand(acceptCommand);
    }

    // stops the worker, closes any open connection and hands the resume state to the MIDlet
    private void releaseController()
    {
        // The order matters. The controller is paused and the state moved to -99, using the
        // current state as origin. join then waits for controller.thread to end, and only after
        // that are the loader connection and the Bluetooth session closed. Any exception,
        // InterruptedException from join included, ends the sequence at that step without being
        // reported.
        try {
            if (controller != null) {
                AppController.setPaused(true);
                AppController.tryChangeState((short) -99,AppController.state);
                if (controller.thread != null) {
                    // join blocks the thread that is running commandAction, which reaches this
                    // through openJadUrl, until the worker returns.
                    controller.thread.join();
                }
                controller.setPaused(false);
                // Closed only when both loader and its connection exist. The field is cast to
                // Connection before close is called.
                if (AppController.loader != null && AppController.loader.connection != null) ((Connection) AppController.loader.connection).close();
                if (AppController.btSession != null) controller.closeBtSession();
                // Read before closeHandler(false) runs and stored in
                // CocktailManagerMIDlet.resumeRequested.
                CocktailManagerMIDlet.resumeRequested = controller.isThemePlaying();
                controller.closeHandler(false);
                AppController.setPaused(false);
                controller = null;
            }
        } catch (Exception ex) {
        }
            
    }
    
    /* callbacks */
    public final void commandAction(Command c, Displayable s) {
        // the reaction depends on the state that opened this alert
        switch (AppController.state) {
            // Reached from showError. The press must be the dismissCommand made by the latest
            // showError call, and then the MIDlet quits.
            case 9:
                if (c == dismissCommand) {
                    controller.getMidlet().quit();
                }
                break;
            // showWarning enters state 11. Here and in case 16, OK moves to 17 and leaves the
            // screen unchanged.
            case 11:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 17, (short) 11);
                }
                break;
            case 16:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 17, (short) 16);
                }
                break;
            // The pending error value decides the outcome. -3 and -12 quit, -13 moves to 17, and
            // any other value leaves state and screen as they are, so the alert stays current.
            case 20:
                if (c == okCommand || c == acceptCommand) {
                    if (com.velrerix.framework.StateThread.getPendingValue() == -3 || com.velrerix.framework.StateThread.getPendingValue() == -12) {
                        AppController.midlet.quit();
                    } else if (com.velrerix.framework.StateThread.getPendingValue() == -13) {
                        AppController.tryChangeState((short) 17, (short) 20);
                    }
                }
                break;
            case 26:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 30, (short) 26);
                }
                break;
            // States 27 and 28 share one body, and showNoPicture enters 27. OK only sets
            // confirmPending on mainCanvas, and no move is made here.
            case 27:
            case 28:
                if (c == okCommand) {
                    AppController.mainCanvas.confirmPending = true;
                }
                break;
            // The screen switches to selectionList before the state changes. Mode 5 leads to 36
            // and mode 6 to 135, while any other mode changes only the screen.
            case 43:
                if (c == okCommand) {
                    display.setCurrent(AppController.selectionList);
                    if (AppController.mode == 5) {
                        AppController.tryChangeState((short) 36, (short) 43);
                    } else if (AppController.mode == 6) {
                        AppController.tryChangeState((short) 135, (short) 43);
                    }
                }
                break;
            case 47:
                // tryChangeState returns whether the move was accepted. List positions and the screen
                // change only when it returns true, and the same pattern is used in many cases
                // below.
                if (c == okCommand && AppController.tryChangeState((short) 33, (short) 47)) {
                    // Row 2 of navStack is zeroed and navDepth set to 1. Cases 52, 172 and 176 use
                    // the same pairing.
                    AppController.navStack[2][0] = 0;
                    AppController.navStack[2][1] = 0;
                    AppController.navDepth = 1;
                    display.setCurrent(AppController.menus.menuList);
                }
                break;
            case 48:
                if (c == okCommand) {
                    // Only a non-empty selectionList is shown, with row 3 of navStack zeroed and
                    // depth 2. An empty one gets a notice and markTime instead.
                    if (((List) AppController.selectionList).size() > 0) {
                        if (AppController.tryChangeState((short) 36, (short) 48)) {
                            AppController.navStack[3][0] = 0;
                            AppController.navStack[3][1] = 0;
                            AppController.navDepth = 2;
                            display.setCurrent(AppController.selectionList);
                        }
                    } else {
                        AppController.alerts.showInfo((short) 48, (short) 47, com.velrerix.framework.utils.LocaleStrings.getString(153),
                                com.velrerix.framework.utils.LocaleStrings.getString(174));
                        AppController.markTime();
                    }
                }
                break;
            // Unlike case 47, the list reset happens before tryChangeState and whether or not the
            // move is accepted, and no screen is set here.
            case 52:
                if (c == okCommand) {
                    AppController.navStack[2][0] = 0;
                    AppController.navStack[2][1] = 0;
                    AppController.navDepth = 1;
                    AppController.tryChangeState((short) 32, (short) 52);
                }
                break;
            case 56:
                // Same as the success path of case 48, but browseList is shown.
                if (c == okCommand && AppController.tryChangeState((short) 51, (short) 56)) {
                    AppController.navStack[3][0] = 0;
                    AppController.navStack[3][1] = 0;
                    AppController.navDepth = 2;
                    display.setCurrent(AppController.menus.browseList);
                }
                break;
            // Kind 0 shows logoImage, and any other kind k uses cocktailImages[k - 1], so kind 1
            // picks index 0 and kind 3 index 2. Only the kind 0 branch calls setCurrentItem before
            // detailForm becomes current. The move to 31 is made without checking its result.
            case 61:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 31, (short) 61);
                    if (AppController.getDataStore().getCurrent().getKind() == 0) {
                        Assets.detailImage.setImage(AppController.logoImage);
                        display.setCurrentItem(Assets.detailImage);
                    } else {
                        Assets.detailImage.setImage(AppController.cocktailImages[AppController.getDataStore().getCurrent().getKind() - 1]);
                    }
                    display.setCurrent(AppController.assets.detailForm);
                }
                break;
            // Yes moves to 64 and leaves the screen alone. Cancel shows detailForm first and then
            // moves to 31.
            case 63:
                if (c == yesCommand) {
                    AppController.tryChangeState((short) 64, (short) 63);
                } else if (c == cancelCommand) {
                    display.setCurrent(AppController.assets.detailForm);
                    AppController.tryChangeState((short) 31, (short) 63);
                }
                break;
            case 66:
                if (c == okCommand) {
                    // The way back is decided by assets.goBack, which is given 66 as the state
                    // being left.
                    AppController.assets.goBack((short) 66);
                }
                break;
            // Mode 6 moves to 83 and keeps the Bluetooth session. Every other mode closes it
            // through the controller and shows detailForm only if the move to 31 is accepted.
            // Cases 104, 106 and 107 make the same split.
            case 73:
                if (c == okCommand || c == acceptCommand) {
                    if (AppController.mode == 6) {
                        AppController.tryChangeState((short) 83, (short) 73);
                    } else {
                        controller.closeBtSession();
                        if (AppController.tryChangeState((short) 31, (short) 73)) {
                            display.setCurrent(AppController.assets.detailForm);
                        }
                    }
                }
                break;
            // Cases 78 and 82, entered by showConnectionError and showBtStartFailed, both lead to
            // 83 on OK or accept with no mode check.
            case 78:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 83, (short) 78);
                }
                break;
            case 82:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 83, (short) 82);
                }
                break;
            // Cases 89, 125, 131, 133 and 504 all answer OK with a move to 123 and set no screen
            // here.
            case 89:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 123, (short) 89);
                }
                break;
            // Mode 6 moves to 134, and any other mode moves to 92.
            case 90:
                if (c == okCommand || c == acceptCommand) {
                    if (AppController.mode == 6) {
                        AppController.tryChangeState((short) 134, (short) 90);
                    } else {
                        AppController.tryChangeState((short) 92, (short) 90);
                    }
                }
                break;
            // Yes sets contentStatus to 1, and Cancel or accept set it to -1. Any other command
            // keeps the earlier value. The move to 91 is tried on every press, and message type 3
            // carrying contentStatus is sent only when that move is accepted.
            case 96:
                if (c == yesCommand) {
                    AppController.contentStatus = 1;
                } else if (c == cancelCommand || c == acceptCommand) {
                    AppController.contentStatus = -1;
                }
                if (AppController.tryChangeState((short) 91, (short) 96)) {
                    controller.sendMessage((byte) 3, new Byte(AppController.contentStatus));
                }
                break;
            case 102:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 120, (short) 102);
                }
                break;
            case 104:
                // The pause that showConnectionLost set is cleared first, in every mode, before
                // the same split as case 73.
                if (c == okCommand || c == acceptCommand) {
                    controller.setPaused(false);
                    if (AppController.mode == 6) {
                        AppController.tryChangeState((short) 83, (short) 104);
                    } else {
                        controller.closeBtSession();
                        if (AppController.tryChangeState((short) 31, (short) 104)) {
                            display.setCurrent(AppController.assets.detailForm);
                        }
                    }
                }
                break;
            case 106:
                if (c == okCommand || c == acceptCommand) {
                    if (AppController.mode == 6) {
                        AppController.tryChangeState((short) 83, (short) 106);
                    } else {
                        controller.closeBtSession();
                        if (AppController.tryChangeState((short) 31, (short) 106)) {
                            display.setCurrent(AppController.assets.detailForm);
                        }
                    }
                }
                break;
            case 107:
                if (c == okCommand || c == acceptCommand) {
                    if (AppController.mode == 6) {
                        AppController.tryChangeState((short) 83, (short) 107);
                    } else {
                        controller.closeBtSession();
                        if (AppController.tryChangeState((short) 31, (short) 107)) {
                            display.setCurrent(AppController.assets.detailForm);
                        }
                    }
                }
                break;
            case 109:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 83, (short) 109);
                }
                break;
            // Yes records the time, sends type 7 and moves to 122 without changing the screen.
            // Cancel or accept return to mainCanvas in state 98, but only if that move is
            // accepted.
            case 111:
                if (c == yesCommand) {
                    // Sends the terminate message (type 7) to the peer.
                    AppController.markTime();
                    controller.sendMessage((byte) 7, null);
                    AppController.tryChangeState((short) 122, (short) 111);
                } else if ((c == cancelCommand || c == acceptCommand) && AppController.tryChangeState((short) 98, (short) 111)) {
                    display.setCurrent(AppController.mainCanvas);
                }
                break;
            // Yes records the time and moves to 128. Cancel or accept go back to selectionList in
            // state 135 when the move is accepted.
            case 118:
                if (c == yesCommand) {
                    AppController.markTime();
                    AppController.tryChangeState((short) 128, (short) 118);
                } else if ((c == cancelCommand || c == acceptCommand) && AppController.tryChangeState((short) 135, (short) 118)) {
                    display.setCurrent(AppController.selectionList);
                }
                break;
            case 125:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 123, (short) 125);
                }
                break;
            // Yes drops pendingPackData and requests a collection before moving to 83. Every other
            // command, not only Cancel, tries 114 and shows resultList if accepted.
            case 127:
                if (c == yesCommand) {
                    AppController.getDataStore().pendingPackData = null;
                    System.gc();
                    AppController.tryChangeState((short) 83, (short) 127);
                } else if (AppController.tryChangeState((short) 114, (short) 127)) {
                    display.setCurrent(AppController.menus.resultList);
                }
                break;
            case 131:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 123, (short) 131);
                }
                break;
            case 133:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 123, (short) 133);
                }
                break;
            case 137:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 83, (short) 137);
                }
                break;
            case 139:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 128, (short) 139);
                }
                break;
            case 140:
                if (c == okCommand && AppController.tryChangeState((short) 135, (short) 140)) {
                    display.setCurrent(AppController.selectionList);
                }
                break;
            // Yes goes on to 143, and Cancel goes back to cocktailList in state 18. Here and in
            // cases 149 to 163, cocktailList is shown whether or not the move to 18 is accepted.
            case 147:
                if (c == yesCommand) {
                    AppController.tryChangeState((short) 143, (short) 147);
                } else if (c == cancelCommand) {
                    AppController.tryChangeState((short) 18, (short) 147);
                    display.setCurrent(AppController.menus.cocktailList);
                }
                break;
            case 149:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 18, (short) 149);
                    display.setCurrent(AppController.menus.cocktailList);
                }
                break;
            case 151:
                if (c == okCommand) {
                    // After the move to 18, musicChoice and unitChoice on the SettingsForm
                    // instance are also set to null.
                    AppController.tryChangeState((short) 18, (short) 151);
                    SettingsForm.getInstance().musicChoice = null;
                    SettingsForm.getInstance().unitChoice = null;
                    display.setCurrent(AppController.menus.cocktailList);
                }
                break;
            case 153:
                // Yes quits the MIDlet at once, and Cancel returns to cocktailList in state 18.
                if (c == yesCommand) {
                    AppController.midlet.quit();
                } else if (c == cancelCommand) {
                    AppController.tryChangeState((short) 18, (short) 153);
                    display.setCurrent(AppController.menus.cocktailList);
                }
                break;
            // Yes moves to 383. Cancel also refreshes mainCanvas after cocktailList is shown, as
            // OK does in case 159.
            case 157:
                if (c == yesCommand) {
                    AppController.tryChangeState((short) 383, (short) 157);
                } else if (c == cancelCommand) {
                    AppController.tryChangeState((short) 18, (short) 157);
                    display.setCurrent(AppController.menus.cocktailList);
                    AppController.mainCanvas.refresh();
                }
                break;
            case 159:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 18, (short) 159);
                    display.setCurrent(AppController.menus.cocktailList);
                    AppController.mainCanvas.refresh();
                }
                break;
            case 163:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 18, (short) 163);
                    display.setCurrent(AppController.menus.cocktailList);
                }
                break;
            // An empty categoryIndex reopens the alert with showInfo(171, 172, ...), which calls
            // tryChangeState(172, 171). The next OK then lands in case 172, which moves to 32 and
            // sets row 2 and depth 1. Row 3 and depth 2 are reset on the empty path every time,
            // and on the other path only after the move to 166 is accepted, when browseList is
            // shown.
            case 171:
                if (c == okCommand) {
                    if (AppController.getDataStore().categoryIndex.length == 0) {
                        AppController.alerts.showInfo((short) 171, (short) 172, com.velrerix.framework.utils.LocaleStrings.getString(14),
                                com.velrerix.framework.utils.LocaleStrings.getString(131));
                        AppController.navStack[3][0] = 0;
                        AppController.navStack[3][1] = 0;
                        AppController.navDepth = 2;
                    } else if (AppController.tryChangeState((short) 166, (short) 171)) {
                        AppController.navStack[3][0] = 0;
                        AppController.navStack[3][1] = 0;
                        AppController.navDepth = 2;
                        display.setCurrent(AppController.menus.browseList);
                    }
                }
                break;
            case 172:
                if (c == okCommand && AppController.tryChangeState((short) 32, (short) 172)) {
                    AppController.navStack[2][0] = 0;
                    AppController.navStack[2][1] = 0;
                    AppController.navDepth = 1;
                }
                break;
            // Entered from cases 335 and 356 when the collection index is null or empty. It uses
            // the same reset as case 172.
            case 176:
                if (c == okCommand && AppController.tryChangeState((short) 32, (short) 176)) {
                    AppController.navStack[2][0] = 0;
                    AppController.navStack[2][1] = 0;
                    AppController.navDepth = 1;
                }
                break;
            case 180:
                // Moves to 380 and shows listForm without checking the result.
                if (c == okCommand) {
                    AppController.tryChangeState((short) 380, (short) 180);
                    display.setCurrent(AppController.assets.listForm);
                }
                break;
            // Cases 186 and 189 both return to the settings form in state 182, but only if the
            // move is accepted.
            case 186:
                if (c == okCommand && AppController.tryChangeState((short) 182, (short) 186)) {
                    display.setCurrent(SettingsForm.getInstance());
                }
                break;
            case 189:
                if (c == okCommand && AppController.tryChangeState((short) 182, (short) 189)) {
                    display.setCurrent(SettingsForm.getInstance());
                }
                break;
            case 196:
                // When the move to 17 is accepted, popNav is called instead of setting a screen
                // here.
                if ((c == okCommand || c == acceptCommand) && AppController.tryChangeState((short) 17, (short) 196)) {
                    AppController.popNav();
                }
                break;
            // There are three outcomes. Yes stores 200 in waitState before moving to 202. Accept
            // marks IngredientForm dirty and reopens the ingredient form in state 198 if accepted.
            // Cancel clears the dirty flag and moves to 199 without changing the screen.
            case 201:
                if (c == yesCommand) {
                    AppController.waitState = 200;
                    AppController.tryChangeState((short) 202, (short) 201);
                } else if (c == acceptCommand) {
                    if (AppController.tryChangeState((short) 198, (short) 201)) {
                        IngredientForm.dirty = true;
                        display.setCurrent(AppController.ingredientForm.getForm());
                    }
                } else if (c == cancelCommand) {
                    IngredientForm.dirty = false;
                    AppController.tryChangeState((short) 199, (short) 201);
                }
                break;
            case 205:
                if ((c == okCommand || c == acceptCommand) && AppController.tryChangeState((short) 198, (short) 205)) {
                    display.setCurrent(AppController.ingredientForm.getForm());
                }
                break;
            // Yes moves to 211. Cancel or accept return to the ingredient form in state 193 if the
            // move is accepted.
            case 208:
                if (c == yesCommand) {
                    AppController.tryChangeState((short) 211, (short) 208);
                } else if ((c == cancelCommand || c == acceptCommand) && AppController.tryChangeState((short) 193, (short) 208)) {
                    display.setCurrent(AppController.ingredientForm.getForm());
                }
                break;
            // Yes moves to 217. Only Cancel leads back to the ingredient form, so accept is not
            // matched and does nothing in state 210.
            case 210:
                if (c == yesCommand) {
                    AppController.tryChangeState((short) 217, (short) 210);
                } else if (c == cancelCommand && AppController.tryChangeState((short) 193, (short) 210)) {
                    display.setCurrent(AppController.ingredientForm.getForm());
                }
                break;
            // If shoppingList still has entries, the ingredient form comes back in state 193. A
            // count of 0 moves to 17 instead, with no screen set here.
            case 214:
                if (c == okCommand || c == acceptCommand) {
                    if (AppController.shoppingList.getCount() > 0) {
                        if (AppController.tryChangeState((short) 193, (short) 214)) {
                            display.setCurrent(AppController.ingredientForm.getForm());
                        }
                    } else {
                        AppController.tryChangeState((short) 17, (short) 214);
                    }
                }
                break;
            // The ingredient form is shown even if the move to 193 is refused.
            case 216:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 193, (short) 216);
                    display.setCurrent(AppController.ingredientForm.getForm());
                }
                break;
            case 220:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 17, (short) 220);
                }
                break;
            case 222:
                if ((c == okCommand || c == acceptCommand) && AppController.tryChangeState((short) 193, (short) 222)) {
                    display.setCurrent(AppController.ingredientForm.getForm());
                }
                break;
            // A waitState of 18 leads to 17, and any other value returns to the ingredient form in
            // 193 if accepted. Case 201 sets waitState to 200.
            case 230:
                if (c == okCommand || c == acceptCommand) {
                    if (AppController.waitState == 18) {
                        AppController.tryChangeState((short) 17, (short) 230);
                    } else if (AppController.tryChangeState((short) 193, (short) 230)) {
                        display.setCurrent(AppController.ingredientForm.getForm());
                    }
                }
                break;
            // Cases 234 and 236 return to detailForm in state 31 only if the move is accepted.
            case 234:
                if ((c == okCommand || c == acceptCommand) && AppController.tryChangeState((short) 31, (short) 234)) {
                    display.setCurrent(AppController.assets.detailForm);
                }
                break;
            case 236:
                if ((c == okCommand || c == acceptCommand) && AppController.tryChangeState((short) 31, (short) 236)) {
                    display.setCurrent(AppController.assets.detailForm);
                }
                break;
            // In cases 244, 246 and 266, editForm is shown after the move whether or not it is
            // accepted. Cases 272 to 287 follow the same pattern with excludedList or
            // stepPickList.
            case 244:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 239, (short) 244);
                    display.setCurrent(AppController.assets.editForm);
                }
                break;
            case 246:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 239, (short) 246);
                    display.setCurrent(AppController.assets.editForm);
                }
                break;
            case 266:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 253, (short) 266);
                    display.setCurrent(AppController.assets.editForm);
                }
                break;
            case 272:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 269, (short) 272);
                    display.setCurrent(AppController.menus.excludedList);
                }
                break;
            case 274:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 269, (short) 274);
                    display.setCurrent(AppController.menus.excludedList);
                }
                break;
            case 285:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 280, (short) 285);
                    display.setCurrent(AppController.menus.stepPickList);
                }
                break;
            case 287:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 280, (short) 287);
                    display.setCurrent(AppController.menus.stepPickList);
                }
                break;
            // A pending value of -51 quits the MIDlet. Any other value returns to editForm in
            // state 253.
            case 289:
                if (c == okCommand || c == acceptCommand) {
                    if (com.velrerix.framework.StateThread.getPendingValue() == -51) {
                        AppController.midlet.quit();
                    } else {
                        AppController.tryChangeState((short) 253, (short) 289);
                        display.setCurrent(AppController.assets.editForm);
                    }
                }
                break;
            case 291:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 255, (short) 291);
                    display.setCurrent(AppController.assets.listForm);
                }
                break;
            // Yes moves on, to 294 here and to 297 in case 296. Accept or Cancel return to
            // listForm in state 255.
            case 293:
                if (c == yesCommand) {
                    AppController.tryChangeState((short) 294, (short) 293);
                } else if (c == acceptCommand || c == cancelCommand) {
                    AppController.tryChangeState((short) 255, (short) 293);
                    display.setCurrent(AppController.assets.listForm);
                }
                break;
            case 296:
                if (c == yesCommand) {
                    AppController.tryChangeState((short) 297, (short) 296);
                } else if (c == acceptCommand || c == cancelCommand) {
                    AppController.tryChangeState((short) 255, (short) 296);
                    display.setCurrent(AppController.assets.listForm);
                }
                break;
            // Same shape as case 293, but the way out is excludedList in state 260. Case 302
            // matches it with 303 as the next state.
            case 299:
                if (c == yesCommand) {
                    AppController.tryChangeState((short) 300, (short) 299);
                } else if (c == acceptCommand || c == cancelCommand) {
                    AppController.tryChangeState((short) 260, (short) 299);
                    display.setCurrent(AppController.menus.excludedList);
                }
                break;
            case 302:
                if (c == yesCommand) {
                    AppController.tryChangeState((short) 303, (short) 302);
                } else if (c == acceptCommand || c == cancelCommand) {
                    AppController.tryChangeState((short) 260, (short) 302);
                    display.setCurrent(AppController.menus.excludedList);
                }
                break;
            case 311:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 269, (short) 311);
                    display.setCurrent(AppController.menus.excludedList);
                }
                break;
            // Assets.message is compared, ignoring case, with text 9, which showError uses for
            // pending value -10. A match quits the MIDlet, and anything else returns to listForm
            // in state 276.
            case 313:
                if (c == okCommand || c == acceptCommand) {
                    if (Assets.message.equalsIgnoreCase(com.velrerix.framework.utils.LocaleStrings.getString(9))) {
                        AppController.midlet.quit();
                    } else {
                        AppController.tryChangeState((short) 276, (short) 313);
                        display.setCurrent(AppController.assets.listForm);
                    }
                }
                break;
            case 315:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 305, (short) 315);
                    display.setCurrent(AppController.assets.listForm);
                }
                break;
            case 319:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 280, (short) 319);
                    display.setCurrent(AppController.menus.stepPickList);
                }
                break;
            // Any command other than Yes, not only Cancel, returns to stepPickList in state 280.
            // Case 327 has the same shape with excludedList in state 269.
            case 321:
                if (c == yesCommand) {
                    AppController.tryChangeState((short) 316, (short) 321);
                } else {
                    AppController.tryChangeState((short) 280, (short) 321);
                    display.setCurrent(AppController.menus.stepPickList);
                }
                break;
            case 325:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 269, (short) 325);
                    display.setCurrent(AppController.menus.excludedList);
                }
                break;
            case 327:
                if (c == yesCommand) {
                    AppController.tryChangeState((short) 322, (short) 327);
                } else {
                    AppController.tryChangeState((short) 269, (short) 327);
                    display.setCurrent(AppController.menus.excludedList);
                }
                break;
            // Yes leads to cocktailList in state 18 when no cocktail is loaded, and to 30
            // otherwise. Either way restoreBackCommand is applied to editForm and listForm. Any
            // other command returns to editForm in state 253.
            case 329:
                if (c == yesCommand) {
                    if (AppController.getDataStore().getCurrent() == null) {
                        AppController.tryChangeState((short) 18, (short) 329);
                        display.setCurrent(AppController.menus.cocktailList);
                    } else {
                        AppController.tryChangeState((short) 30, (short) 329);
                    }
                    AppController.assets.restoreBackCommand(AppController.assets.editForm);
                    AppController.assets.restoreBackCommand(AppController.assets.listForm);
                } else {
                    AppController.tryChangeState((short) 253, (short) 329);
                    display.setCurrent(AppController.assets.editForm);
                }
                break;
            // Same as the Yes branch of case 329, reached here with OK or accept.
            case 331:
                if (c == okCommand || c == acceptCommand) {
                    if (AppController.getDataStore().getCurrent() == null) {
                        AppController.tryChangeState((short) 18, (short) 331);
                        display.setCurrent(AppController.menus.cocktailList);
                    } else if (AppController.getDataStore().getCurrent() != null) {
                        AppController.tryChangeState((short) 30, (short) 331);
                    }
                    AppController.assets.restoreBackCommand(AppController.assets.editForm);
                    AppController.assets.restoreBackCommand(AppController.assets.listForm);
                }
                break;
            case 335:
                if (c == okCommand) {
                    if (AppController.getDataStore().typeIndex != null) {
                        // The collection index must be non-null and non-empty. Otherwise showInfo(335, 176,
                        // ...) enters state 176, which case 176 handles. List slot 3 is reset on
                        // both paths.
                        if (AppController.getDataStore().typeCount > 0) {
                            if (AppController.tryChangeState((short) 174, (short) 335)) {
                                display.setCurrent(AppController.menus.browseList);
                            }
                        } else {
                            AppController.alerts.showInfo((short) 335, (short) 176, com.velrerix.framework.utils.LocaleStrings.getString(24),
                                    com.velrerix.framework.utils.LocaleStrings.getString(206));
                        }
                    } else {
                        AppController.alerts.showInfo((short) 335, (short) 176, com.velrerix.framework.utils.LocaleStrings.getString(24),
                                com.velrerix.framework.utils.LocaleStrings.getString(206));
                    }
                    AppController.navStack[3][0] = 0;
                    AppController.navStack[3][1] = 0;
                    AppController.navDepth = 2;
                }
                break;
            case 342:
                // Cases 342 and 344 return to browseList or listForm only when the move is
                // accepted.
                if (c == okCommand && AppController.tryChangeState((short) 174, (short) 342)) {
                    display.setCurrent(AppController.menus.browseList);
                }
                break;
            case 344:
                if (c == okCommand && AppController.tryChangeState((short) 347, (short) 344)) {
                    display.setCurrent(AppController.assets.listForm);
                }
                break;
            // Mode 4 returns to editForm in state 337, and modes 6 and 8 go to listForm in state
            // 347. Any other mode leaves state and screen as they are.
            case 345:
                if (c == okCommand) {
                    if (AppController.mode == 4) {
                        if (AppController.tryChangeState((short) 337, (short) 345)) {
                            display.setCurrent(AppController.assets.editForm);
                        }
                    } else if ((AppController.mode == 6 || AppController.mode == 8) && AppController.tryChangeState((short) 347, (short) 345)) {
                        display.setCurrent(AppController.assets.listForm);
                    }
                }
                break;
            // Yes moves to 352, and Cancel goes back to browseList in state 174. Accept is not
            // matched here.
            case 351:
                if (c == yesCommand) {
                    AppController.tryChangeState((short) 352, (short) 351);
                } else if (c == cancelCommand && AppController.tryChangeState((short) 174, (short) 351)) {
                    display.setCurrent(AppController.menus.browseList);
                }
                break;
            case 356:
                if (c == okCommand) {
                    if (AppController.getDataStore().typeIndex != null) {
                        if (AppController.getDataStore().typeCount > 0) {
                            AppController.tryChangeState((short) 173, (short) 356);
                        } else {
                            // Same rule as case 335. An empty or null collection index leads to state
                            // 176, and the canvas is refreshed and data flushed either way.
                            AppController.alerts.showInfo((short) 356, (short) 176, com.velrerix.framework.utils.LocaleStrings.getString(99),
                                    com.velrerix.framework.utils.LocaleStrings.getString(206));
                        }
                    } else {
                        AppController.alerts.showInfo((short) 356, (short) 176, com.velrerix.framework.utils.LocaleStrings.getString(99),
                                com.velrerix.framework.utils.LocaleStrings.getString(206));
                    }
                    AppController.mainCanvas.refresh();
                    AppController.markTime();
                }
                break;
            case 357:
                if (c == okCommand && AppController.tryChangeState((short) 174, (short) 357)) {
                    display.setCurrent(AppController.menus.browseList);
                }
                break;
            // lookupKey decides the target. Matching text 153 returns to excludedList in state
            // 269, text 155 to stepPickList in state 280, and anything else does nothing. Unlike
            // most cases, the screen is set before the move.
            case 360:
                if (c == okCommand || c == acceptCommand) {
                    if (lookupKey.equalsIgnoreCase(com.velrerix.framework.utils.LocaleStrings.getString(153))) {
                        display.setCurrent(AppController.menus.excludedList);
                        AppController.tryChangeState((short) 269, (short) 360);
                    } else if (lookupKey.equalsIgnoreCase(com.velrerix.framework.utils.LocaleStrings.getString(155))) {
                        display.setCurrent(AppController.menus.stepPickList);
                        AppController.tryChangeState((short) 280, (short) 360);
                    }
                }
                break;
            case 362:
                if (c == okCommand && AppController.tryChangeState((short) 337, (short) 362)) {
                    display.setCurrent(AppController.assets.editForm);
                }
                break;
            // Like case 345, except that every mode other than 4 goes to listForm in state 347.
            case 364:
                if (c == okCommand) {
                    if (AppController.mode == 4) {
                        if (AppController.tryChangeState((short) 337, (short) 364)) {
                            display.setCurrent(AppController.assets.editForm);
                        }
                    } else if (AppController.tryChangeState((short) 347, (short) 364)) {
                        display.setCurrent(AppController.assets.listForm);
                    }
                }
                break;
            case 366:
                if (c == okCommand && AppController.tryChangeState((short) 347, (short) 366)) {
                    display.setCurrent(AppController.assets.listForm);
                }
                break;
            case 367:
                if (c == okCommand && AppController.tryChangeState((short) 174, (short) 367)) {
                    display.setCurrent(AppController.menus.browseList);
                }
                break;
            case 368:
                if (c == okCommand && AppController.tryChangeState((short) 31, (short) 368)) {
                    display.setCurrent(AppController.assets.detailForm);
                }
                break;
            case 369:
                if (c == okCommand && AppController.tryChangeState((short) 31, (short) 369)) {
                    display.setCurrent(AppController.assets.detailForm);
                }
                break;
            // A null current cocktail leads to cocktailList in state 18, and otherwise to
            // detailForm in state 30, each only if the move is accepted.
            case 382:
                if (c == okCommand) {
                    if (AppController.getDataStore().getCurrent() == null) {
                        if (AppController.tryChangeState((short) 18, (short) 382)) {
                            display.setCurrent(AppController.menus.cocktailList);
                        }
                    } else if (AppController.tryChangeState((short) 30, (short) 382)) {
                        display.setCurrent(AppController.assets.detailForm);
                    }
                }
                break;
            case 387:
                if ((c == okCommand || c == acceptCommand) && AppController.tryChangeState((short) 18, (short) 387)) {
                    display.setCurrent(AppController.menus.cocktailList);
                }
                break;
            case 388:
                // OK hands control to openJadUrl, which quits on success and moves to 162 on
                // failure.
                if (c == okCommand) {
                    openJadUrl();
                }
                break;
            // The move goes back to savedState. If getPreviousList returns null, the screen is
            // left unchanged.
            case 392:
                if (c == okCommand) {
                    AppController.tryChangeState(AppController.savedState, (short) 392);
                    List list = AppController.assets.getPreviousList();
                    if (list != null) {
                        display.setCurrent(list);
                    }
                }
                break;
            case 394:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 390, (short) 394);
                    display.setCurrent(AppController.assets.searchForm);
                }
                break;
            // A non-empty excludedList is shown in state 269. An empty one reopens the alert with
            // showInfo(397, 412, ...), so the next OK is handled by case 412, which returns to
            // editForm in state 253.
            case 397:
                if (c == okCommand) {
                    if (AppController.menus.excludedList.size() > 0) {
                        AppController.tryChangeState((short) 269, (short) 397);
                        display.setCurrent(AppController.menus.excludedList);
                    } else {
                        AppController.alerts.showInfo((short) 397, (short) 412, com.velrerix.framework.utils.LocaleStrings.getString(153),
                                com.velrerix.framework.utils.LocaleStrings.getString(174));
                    }
                }
                break;
            // When entry 0 equals text 160 wrapped in < and >, compared ignoring case, editCommand
            // is swapped for selectCommand. Entry 0 is then selected and excludedList shown in
            // state 269. Otherwise the flow moves to 267 without a screen change.
            case 400:
                if (c == okCommand || c == acceptCommand) {
                    if (AppController.menus.excludedList.size() > 0
                            && AppController.menus.excludedList.getString(0)
                                    .equalsIgnoreCase("<" + com.velrerix.framework.utils.LocaleStrings.getString(160) + ">")) {
                        AppController.menus.excludedList.removeCommand(AppController.menus.editCommand);
                        AppController.menus.excludedList.addCommand(AppController.menus.selectCommand);
                        AppController.tryChangeState((short) 269, (short) 400);
                        AppController.menus.excludedList.setSelectedIndex(0, true);
                        display.setCurrent(AppController.menus.excludedList);
                    } else {
                        AppController.tryChangeState((short) 267, (short) 400);
                    }
                }
                break;
            // The test from case 400 runs only when listForm has no items. A non-empty listForm
            // returns in state 255.
            case 402:
                if (c == okCommand || c == acceptCommand) {
                    if (AppController.assets.listForm.size() == 0) {
                        if (AppController.menus.excludedList.size() > 0
                                && AppController.menus.excludedList.getString(0)
                                        .equalsIgnoreCase("<" + com.velrerix.framework.utils.LocaleStrings.getString(160) + ">")) {
                            AppController.menus.excludedList.removeCommand(AppController.menus.editCommand);
                            AppController.menus.excludedList.addCommand(AppController.menus.selectCommand);
                            AppController.tryChangeState((short) 269, (short) 402);
                            AppController.menus.excludedList.setSelectedIndex(0, true);
                            display.setCurrent(AppController.menus.excludedList);
                        } else {
                            AppController.tryChangeState((short) 267, (short) 402);
                        }
                    } else {
                        AppController.tryChangeState((short) 255, (short) 402);
                        display.setCurrent(AppController.assets.listForm);
                    }
                }
                break;
            case 404:
                // The command is not inspected, so any press goes to stepPickList in state 280
                // when it has entries, and otherwise to editForm in state 253.
                if (AppController.menus.stepPickList.size() > 0) {
                    AppController.tryChangeState((short) 280, (short) 404);
                    display.setCurrent(AppController.menus.stepPickList);
                } else if (AppController.tryChangeState((short) 253, (short) 404)) {
                    display.setCurrent(AppController.assets.editForm);
                }
                break;
            // With at least one selected item, stepPickList swaps selectCommand for editCommand
            // and excludedList is shown in state 260. With none, the flow moves to 279.
            case 406:
                if (c == okCommand || c == acceptCommand) {
                    if (controller.selectedItems.size() > 0) {
                        AppController.menus.stepPickList.removeCommand(AppController.menus.selectCommand);
                        AppController.menus.stepPickList.addCommand(AppController.menus.editCommand);
                        AppController.tryChangeState((short) 260, (short) 406);
                        display.setCurrent(AppController.menus.excludedList);
                    } else {
                        AppController.tryChangeState((short) 279, (short) 406);
                    }
                }
                break;
            case 408:
                if (c == okCommand || c == acceptCommand) {
                    AppController.tryChangeState((short) 279, (short) 408);
                }
                break;
            case 409:
                // OK or accept quit the MIDlet in every case.
                if (c == okCommand || c == acceptCommand) {
                    AppController.midlet.quit();
                }
                break;
            case 411:
                // Mode 7 returns to editForm in state 239, and every other mode returns to the
                // settings form in state 182.
                if (c == okCommand || c == acceptCommand) {
                    if (AppController.mode == 7) {
                        if (AppController.tryChangeState((short) 239, (short) 411)) {
                            display.setCurrent(AppController.assets.editForm);
                        }
                    } else if (AppController.tryChangeState((short) 182, (short) 411)) {
                        display.setCurrent(SettingsForm.getInstance());
                    }
                }
                break;
            case 412:
                if (c == okCommand && AppController.tryChangeState((short) 253, (short) 412)) {
                    display.setCurrent(AppController.assets.editForm);
                }
                break;
            case 504:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 123, (short) 504);
                }
                break;
            case 509:
                if (c == okCommand) {
                    // A pending choice of -1 means none was made, so nothing is sent to the peer.
                    if (AppController.selectionCode == -1) {
                        AppController.tryChangeState((short) 122, (short) 509);
                    } else {
                        controller.sendMessage((byte) 3, new Byte(AppController.selectionCode));
                        AppController.tryChangeState((short) 91, (short) 509);
                    }
                }
                break;
            case 511:
                if (c == okCommand) {
                    AppController.tryChangeState((short) 128, (short) 511);
                }
                break;
            // States without a case ignore the press. The listener is set, so the alert stays
            // current.
            default:
                break;
        }
    }

    /**
     * Reads the Cocktail-Jad-URL application property, tears the controller down through
     * releaseController, asks the platform to open the URL and then quits. The boolean that
     * platformRequest returns is not used, so quit follows whenever the request returns. If
     * anything throws, the alert stays open with a FOREVER timeout and this listener, and the
     * state moves from 388 to 162.
     */
    public final void openJadUrl() {
        try {
            // The property is read before releaseController so the URL is known before the controller
            // is torn down.
            String jadUrl = AppController.midlet.getAppProperty("Cocktail-Jad-URL");
            releaseController();
            
            AppController.midlet.platformRequest(jadUrl);
            AppController.midlet.quit();
            
        } catch (ConnectionNotFoundException ex) {
            // platformRequest throws ConnectionNotFoundException when the platform cannot handle
            // the URL. The general catch below takes the same steps for any other exception.
            setTimeout(Alert.FOREVER);
            setCommandListener(this);
            AppController.tryChangeState((short) 162,(short) 388);
        } catch (Exception ex) {
        	setTimeout(Alert.FOREVER);
            setCommandListener(this);
            AppController.tryChangeState((short) 162,(short) 388);
        }

    }
}
