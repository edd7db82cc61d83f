package com.velrerix.cocktailmanager;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import com.velrerix.framework.Settings;
import com.velrerix.framework.utils.LocaleStrings;

public final class SettingsForm extends Form implements CommandListener, ItemCommandListener {
	private AppController controller;
	private Command backCommand;
	private Command okCommand;
	private Command cancelCommand;
	private Command saveCommand;
	private Command submitCommand;
	Settings settings;
	public ChoiceGroup primaryChoice;
	public ChoiceGroup secondaryChoice;
	String[] primaryChoices;
	String[] secondaryChoices;
	boolean[] selectedFlags;
	/**
	 * A single shared form instance is reused for settings, lists, name input and the about
	 * screen.
	 */
	private static SettingsForm instance;
	/**
	 * Remembers which state the list was opened from, so Back can return to the matching screen.
	 */
	private static short pendingAction;
	private TextField nameField;

	private SettingsForm(final AppController aController) {
		super(LocaleStrings.getString(43));
		controller = null;
		primaryChoices = new String[] { LocaleStrings.getString(51), LocaleStrings.getString(47) };
		secondaryChoices = new String[] { LocaleStrings.getString(128), LocaleStrings.getString(129) };
		selectedFlags = new boolean[2];
		controller = aController;
		backCommand = new Command(LocaleStrings.getString(4), 2, 2);
		new Command(LocaleStrings.getString(36), 7, 8);
		okCommand = new Command(LocaleStrings.getString(2), 4, 1);
		submitCommand = new Command(LocaleStrings.getString(23), 4, 1);
		cancelCommand = new Command(LocaleStrings.getString(35), 4, 2);
		saveCommand = new Command(LocaleStrings.getString(19), 2, 2);
		((Displayable) this).setCommandListener((CommandListener) this);
		settings = aController.getEngine();
	}

	public static final SettingsForm getOrCreate(final AppController aController) {
		if (SettingsForm.instance == null) {
			SettingsForm.instance = new SettingsForm(aController);
		}
		return SettingsForm.instance;
	}

	public static final SettingsForm getInstance() {
		return SettingsForm.instance;
	}

	private void removeAllCommands() {
		((Displayable) this).removeCommand(okCommand);
		((Displayable) this).removeCommand(submitCommand);
		((Displayable) this).removeCommand(backCommand);
		((Displayable) this).removeCommand(saveCommand);
		((Displayable) this).removeCommand(cancelCommand);
	}

	/**
	 * Each show method clears items and commands first because the same form is reused for
	 * different screens.
	 */
	public final void showSettings() {
		try {
			((Form) this).deleteAll();
			this.removeAllCommands();
			primaryChoice = new ChoiceGroup(LocaleStrings.getString(39), 4, primaryChoices, (Image[]) null);
			secondaryChoice = new ChoiceGroup(LocaleStrings.getString(127), 4, secondaryChoices, (Image[]) null);
			((Item) primaryChoice).setItemCommandListener((ItemCommandListener) this);
			((Item) secondaryChoice).setItemCommandListener((ItemCommandListener) this);
			((Displayable) this).setTitle(LocaleStrings.getString(43));
			((Form) this).append((Item) new Spacer(50, 5));
			// Setting 0 maps to the first choice when on; otherwise the second choice is selected.
			if (settings.isOn((byte) 0)) {
				primaryChoice.setSelectedIndex(0, true);
			} else {
				primaryChoice.setSelectedIndex(1, true);
			}
			((Form) this).append((Item) primaryChoice);
			((Form) this).append((Item) new Spacer(50, 5));
			if (settings.isOn((byte) 2)) {
				secondaryChoice.setSelectedIndex(0, true);
			} else {
				secondaryChoice.setSelectedIndex(1, true);
			}
			((Form) this).append((Item) secondaryChoice);
			((Displayable) this).addCommand(saveCommand);
			((Displayable) this).addCommand(cancelCommand);
		} catch (Exception ex) {
		}
	}

	public final void show() {
		this.showSettings();
		AppController.getDisplay().setCurrent((Displayable) this);
		AppController.tryChangeState((short) 142, (short) 141);
	}

	/**
	 * The layout matches saveSettings: the first choice drives slots 0 and 1, the second choice
	 * slot 2, with 0 meaning the first option was selected.
	 */
	private byte[] buildFlags() {
		final byte[] array = new byte[3];
		primaryChoice.getSelectedFlags(selectedFlags);
		if (selectedFlags[0]) {
			array[0] = 0;
		} else {
			array[0] = 1;
		}
		if (selectedFlags[0]) {
			array[1] = 0;
		} else {
			array[1] = 1;
		}
		secondaryChoice.getSelectedFlags(selectedFlags);
		if (selectedFlags[0]) {
			array[2] = 0;
		} else {
			array[2] = 1;
		}
		return array;
	}

	public final byte saveSettings() {
		byte generalFlagsIndx;
		try {
			primaryChoice.getSelectedFlags(selectedFlags);
			if (selectedFlags[0]) {
				settings.setValue((byte) 0, (byte) 0);
			} else {
				settings.setValue((byte) 0, (byte) 1);
			}
			if (selectedFlags[0]) {
				settings.setValue((byte) 1, (byte) 0);
			} else {
				settings.setValue((byte) 1, (byte) 1);
			}
			secondaryChoice.getSelectedFlags(selectedFlags);
			if (selectedFlags[0]) {
				settings.setValue((byte) 2, (byte) 0);
			} else {
				settings.setValue((byte) 2, (byte) 1);
			}
			generalFlagsIndx = settings.saveSettings();
		} catch (Exception ex) {
			// -3 is returned on any exception so the caller can tell a failed save from a result
			// of saveSettings.
			generalFlagsIndx = -3;
		}
		return generalFlagsIndx;
	}

	public final void showList(final short[] array, final short pendingAction) {
		((Form) this).deleteAll();
		this.removeAllCommands();
		((Displayable) this).setTitle(LocaleStrings.getString(12));
		for (final short n : array) {
			((Form) this).append(LocaleStrings.getString(n));
			((Form) this).append((Item) new Spacer(((Form) this).getWidth(), 3));
		}
		((Displayable) this).addCommand(backCommand);
		// Stored in a static so the Back handler can read it after the state has moved to 248.
		SettingsForm.pendingAction = pendingAction;
		AppController.tryChangeState((short) 248, pendingAction);
		AppController.getDisplay().setCurrent((Displayable) this);
	}

	public final void showNameInput() {
		this.removeAllCommands();
		((Form) this).deleteAll();
		((Displayable) this).addCommand(backCommand);
		((Displayable) this).addCommand(submitCommand);
		((Displayable) this).setTitle(LocaleStrings.getString(48));
		// Input is limited to 25 characters.
		nameField = new TextField(LocaleStrings.getString(28) + ":", "", 25, 3);
		((Form) this).append(nameField);
		((Form) this).append((Item) new Spacer(((Form) this).getWidth(), 3));
		((Form) this).append(new StringItem(LocaleStrings.getString(25),
				MmsMessenger.totalSize + " " + LocaleStrings.getString(22).toLowerCase()));
		AppController.getDisplay().setCurrent((Displayable) this);
	}

	// accepts more than one character, no '-', '#' or '*', and a '+' only in front of a longer entry
	private boolean isNameValid() {
		boolean b = true;
		boolean b2 = false;
		int n = 0;
		final char[] charArray = nameField.getString().toCharArray();
		// Entries of 0 or 1 characters are rejected; for a 2-character entry a leading '+' is also
		// rejected, so "+1" fails while "+12" passes.
		if (nameField.size() > 1) {
			if (nameField.size() == 2) {
				n = 1;
			}
			for (int n2 = 0; n2 < charArray.length; ++n2) {
				if (charArray[n2] == '-' || charArray[n2] == '#' || charArray[n2] == '*') {
					return false;
				}
				if (charArray[n2] == '+') {
					if (n2 > 0) {
						return false;
					}
					if (n != 0) {
						return false;
					}
				}
			}
			b2 = true;
		}
		if (b2) {
			return b;
		}
		b = false;
		return b;
	}

	public final String getName() {
		return nameField.getString();
	}

	public final void showAbout() {
		((Form) this).deleteAll();
		this.removeAllCommands();
		((Displayable) this).setTitle(LocaleStrings.getString(16));
		// The about image is built once, with the version drawn on it, and cached in
		// backgroundImage for later visits.
		if (AppController.backgroundImage == null) {
			String appProperty;
			final int index;
			if ((index = (appProperty = ((MIDlet) this.controller.getMidlet()).getAppProperty("MIDlet-Version"))
					.indexOf("L")) != -1) {
				appProperty = appProperty.substring(0, index);
			}
			try {
				AppController.backgroundImage = Image.createImage("/res/aboutus.png");
			} catch (Exception ex) {
			}
			// If the image could not be loaded this dereferences null.
			final int width = AppController.backgroundImage.getWidth();
			final int height = AppController.backgroundImage.getHeight();
			final Image mutableImage = Image.createImage(width, height);
			final Graphics graphics;
			(graphics = mutableImage.getGraphics()).drawImage(AppController.backgroundImage, 0, 0, 20);
			graphics.setColor(0, 0, 0);
			graphics.setFont(Font.getFont(32, 0, 8));
			graphics.drawString("Ver. " + appProperty, width / 2 - 50, height - 25, 0);
			AppController.backgroundImage = mutableImage;
		}
		((Form) this)
				.append(new ImageItem((String) null, AppController.backgroundImage, 0, LocaleStrings.getString(16)));
		((Displayable) this).addCommand(backCommand);
		AppController.tryChangeState((short) 371, (short) 370);
		AppController.getDisplay().setCurrent((Displayable) this);
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// States <= -99 mark shutdown, so commands are ignored.
		if (AppController.state <= -99) {
			return;
		}
		if (AppController.state == 182) {
			if (command == backCommand) {
				if (AppController.tryChangeState((short) 380, (short) 182)) {
					controller.getMmsMessenger().clearParts();
					AppController.getDisplay().setCurrent(AppController.assets.listForm);
				}
			} else if (command == submitCommand) {
				if (this.isNameValid()) {
					AppController.tryChangeState((short) 183, (short) 182);
				} else {
					AppController.tryChangeState((short) 188, (short) 182);
				}
			}
		} else if (AppController.state == 248) {
			if (command == backCommand) {
				// Each case returns to the screen the list was opened from; the screen changes
				// only if the state transition was accepted.
				switch (SettingsForm.pendingAction) {
				case 193: {
					if (AppController.tryChangeState(SettingsForm.pendingAction, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.ingredientForm.getForm());
					}
					break;
				}
				case 68: {
					if (AppController.tryChangeState(SettingsForm.pendingAction, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.menus.menuList);
					}
					break;
				}
				case 31: {
					if (AppController.tryChangeState(SettingsForm.pendingAction, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.assets.detailForm);
					}
					break;
				}
				case 33: {
					if (AppController.tryChangeState(SettingsForm.pendingAction, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.menus.menuList);
					}
					break;
				}
				case 174: {
					if (AppController.tryChangeState(SettingsForm.pendingAction, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.menus.browseList);
					}
					break;
				}
				case 18: {
					if (AppController.tryChangeState(SettingsForm.pendingAction, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.menus.cocktailList);
					}
					break;
				}
				case 253: {
					if (AppController.tryChangeState(SettingsForm.pendingAction, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.assets.editForm);
					}
					break;
				}
				case 228: {
					if (AppController.tryChangeState(SettingsForm.pendingAction, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.assets.detailForm);
					}
					break;
				}
				}
			}
		} else if (AppController.state == 371) {
			if (command == backCommand && AppController.tryChangeState((short) 18, (short) 371)) {
				AppController.getDisplay().setCurrent(AppController.menus.cocktailList);
			}
		} else if (AppController.state == 142) {
			if (command == cancelCommand) {
				AppController.tryChangeState((short) 143, (short) 142);
			} else if (command == saveCommand) {
				// A confirmation step (146) is entered only when the chosen values differ from the
				// stored ones; otherwise the form goes straight back to the main menu.
				if (settings.differsFrom(this.buildFlags())) {
					AppController.tryChangeState((short) 146, (short) 142);
				} else {
					AppController.tryChangeState((short) 18, (short) 142);
					AppController.getDisplay().setCurrent(AppController.menus.cocktailList);
				}
			}
		}
	}

	public final void commandAction(final Command command, final Item item) {
		if (AppController.state <= -99) {
			return;
		}
	}
}
