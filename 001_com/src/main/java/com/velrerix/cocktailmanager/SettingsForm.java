/*
 * Single shared form rebuilt in place for several screens: the settings editor (state 142), help
 * text (248), a phone-number entry (182) and an about screen (371). Each show method clears the
 * items and commands, adds its own, requests a state from AppController and makes itself the
 * current display; commandAction then branches on the current state. Settings are read from two
 * popup choice groups and written to the engine's Settings. Help stores the state it came from in
 * a static field, so back can return to the matching screen.
 */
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

import com.velrerix.framework.Settings;
import com.velrerix.framework.utils.LocaleStrings;

public final class SettingsForm extends Form implements CommandListener, ItemCommandListener {
	private AppController controller;
	private Command backCommand;
	private Command okCommand;
	private Command saveCommand;
	private Command cancelCommand;
	private Command submitCommand;
	/**
	 * Settings from the controller's engine; read to preselect the choices and written by
	 * saveSettings.
	 */
	Settings settings;
	public ChoiceGroup musicChoice;
	public ChoiceGroup unitChoice;
	/**
	 * In both label arrays, index 0 is stored as value 0 and index 1 as value 1 when saved.
	 */
	String[] musicChoices;
	String[] unitChoices;
	/**
	 * Scratch array of two flags reused by every getSelectedFlags call; its length matches both
	 * choice groups.
	 */
	boolean[] selectedFlags;
	private static SettingsForm instance;
	/**
	 * Static: back on the help screen returns to this state, which showHelp sets.
	 */
	private static short returnState;
	private TextField numberField;

	private SettingsForm(final AppController aController) {
		super(LocaleStrings.getString(43));
		controller = null;
		musicChoices = new String[] { LocaleStrings.getString(51), LocaleStrings.getString(47) };
		unitChoices = new String[] { LocaleStrings.getString(128), LocaleStrings.getString(129) };
		selectedFlags = new boolean[2];
		controller = aController;
		backCommand = new Command(LocaleStrings.getString(4), Command.BACK, 2);
		new Command(LocaleStrings.getString(36), Command.EXIT, 8);
		okCommand = new Command(LocaleStrings.getString(2), Command.OK, 1);
		submitCommand = new Command(LocaleStrings.getString(23), Command.OK, 1);
		saveCommand = new Command(LocaleStrings.getString(35), Command.OK, 2);
		cancelCommand = new Command(LocaleStrings.getString(19), Command.BACK, 2);
		this.setCommandListener(this);
		settings = aController.getEngine();
	}

	/**
	 * Only the first caller's controller is used; later calls return the existing form.
	 */
	public static final SettingsForm getOrCreate(final AppController aController) {
		if (SettingsForm.instance == null) {
			SettingsForm.instance = new SettingsForm(aController);
		}
		return SettingsForm.instance;
	}

	/**
	 * Returns null until getOrCreate has run.
	 */
	public static final SettingsForm getInstance() {
		return SettingsForm.instance;
	}

	private void removeAllCommands() {
		this.removeCommand(okCommand);
		this.removeCommand(submitCommand);
		this.removeCommand(backCommand);
		this.removeCommand(cancelCommand);
		this.removeCommand(saveCommand);
	}

	public final void showSettings() {
		try {
			this.deleteAll();
			this.removeAllCommands();
			// New choice groups are built on every call, so selections made but not saved are
			// discarded.
			musicChoice = new ChoiceGroup(LocaleStrings.getString(39), ChoiceGroup.POPUP, musicChoices, null);
			unitChoice = new ChoiceGroup(LocaleStrings.getString(127), ChoiceGroup.POPUP, unitChoices, null);
			musicChoice.setItemCommandListener(this);
			unitChoice.setItemCommandListener(this);
			this.setTitle(LocaleStrings.getString(43));
			this.append(new Spacer(50, 5));
			// Index 0 is preselected when SOUND is on, otherwise index 1; the unit choice follows
			// MEASUREMENT_MODE the same way.
			if (settings.isOn(Settings.SOUND)) {
				musicChoice.setSelectedIndex(0, true);
			} else {
				musicChoice.setSelectedIndex(1, true);
			}
			this.append(musicChoice);
			this.append(new Spacer(50, 5));
			if (settings.isOn(Settings.MEASUREMENT_MODE)) {
				unitChoice.setSelectedIndex(0, true);
			} else {
				unitChoice.setSelectedIndex(1, true);
			}
			this.append(unitChoice);
			this.addCommand(cancelCommand);
			this.addCommand(saveCommand);
		} catch (Exception ex) {
		}
	}

	public final void show() {
		this.showSettings();
		AppController.getDisplay().setCurrent(this);
		AppController.tryChangeState((short) 142, (short) 141);
	}

	/**
	 * Builds the three values saveSettings would store, in the same encoding, so cancel can ask
	 * Settings whether anything changed. Slots 0 and 1 both follow the music choice, matching
	 * SOUND and ILLUMINATION in saveSettings, and slot 2 follows the unit choice. Example: music
	 * at index 0 and units at index 1 give {0, 0, 1}.
	 */
	private byte[] buildFlags() {
		final byte[] array = new byte[3];
		musicChoice.getSelectedFlags(selectedFlags);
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
		unitChoice.getSelectedFlags(selectedFlags);
		if (selectedFlags[0]) {
			array[2] = 0;
		} else {
			array[2] = 1;
		}
		return array;
	}

	public final byte saveSettings() {
		byte result;
		try {
			musicChoice.getSelectedFlags(selectedFlags);
			if (selectedFlags[0]) {
				settings.setValue(Settings.SOUND, (byte) 0);
			} else {
				settings.setValue(Settings.SOUND, (byte) 1);
			}
			// ILLUMINATION reuses the music selection, so it always stores the same value as
			// SOUND.
			if (selectedFlags[0]) {
				settings.setValue(Settings.ILLUMINATION, (byte) 0);
			} else {
				settings.setValue(Settings.ILLUMINATION, (byte) 1);
			}
			unitChoice.getSelectedFlags(selectedFlags);
			if (selectedFlags[0]) {
				settings.setValue(Settings.MEASUREMENT_MODE, (byte) 0);
			} else {
				settings.setValue(Settings.MEASUREMENT_MODE, (byte) 1);
			}
			// Returns whatever Settings.saveSettings reports; any exception returns -3.
			result = settings.saveSettings();
		} catch (Exception ex) {
			result = -3;
		}
		return result;
	}

	public final void showHelp(final short[] textIds, final short returnState) {
		this.deleteAll();
		this.removeAllCommands();
		this.setTitle(LocaleStrings.getString(12));
		// Each text id becomes a string item followed by a 3-pixel spacer spanning the form's
		// width.
		for (final short n : textIds) {
			this.append(LocaleStrings.getString(n));
			this.append(new Spacer(this.getWidth(), 3));
		}
		this.addCommand(backCommand);
		// Kept so that back from state 248 can restore the calling screen.
		SettingsForm.returnState = returnState;
		AppController.tryChangeState((short) 248, returnState);
		AppController.getDisplay().setCurrent(this);
	}

	public final void showNumberInput() {
		this.removeAllCommands();
		this.deleteAll();
		this.addCommand(backCommand);
		this.addCommand(submitCommand);
		this.setTitle(LocaleStrings.getString(48));
		// Phone-number input limited to 25 characters; isNumberValid checks it on submit.
		numberField = new TextField(LocaleStrings.getString(28) + ":", "", 25, TextField.PHONENUMBER);
		this.append(numberField);
		this.append(new Spacer(this.getWidth(), 3));
		// Shows MmsMessenger.totalSize followed by a lowercased localized unit label.
		this.append(new StringItem(LocaleStrings.getString(25),
				MmsMessenger.totalSize + " " + LocaleStrings.getString(22).toLowerCase()));
		AppController.getDisplay().setCurrent(this);
	}

	// accepts more than one character, no '-', '#' or '*', and a '+' only in front of a longer entry
	private boolean isNumberValid() {
		boolean valid = true;
		boolean longEnough = false;
		int twoChars = 0;
		final char[] charArray = numberField.getString().toCharArray();
		// Examples: "5" fails as too short, "+1" fails because a leading '+' needs more than two
		// characters, "1+2" fails, and "+12" and "12" pass.
		if (numberField.size() > 1) {
			if (numberField.size() == 2) {
				twoChars = 1;
			}
			for (int i = 0; i < charArray.length; ++i) {
				if (charArray[i] == '-' || charArray[i] == '#' || charArray[i] == '*') {
					return false;
				}
				if (charArray[i] == '+') {
					if (i > 0) {
						return false;
					}
					if (twoChars != 0) {
						return false;
					}
				}
			}
			longEnough = true;
		}
		if (longEnough) {
			return valid;
		}
		valid = false;
		return valid;
	}

	public final String getNumber() {
		return numberField.getString();
	}

	public final void showAbout() {
		this.deleteAll();
		this.removeAllCommands();
		this.setTitle(LocaleStrings.getString(16));
		// The about image is built once and cached in AppController.backgroundImage; later calls
		// reuse it.
		if (AppController.backgroundImage == null) {
			String appProperty;
			final int index;
			// The version text is cut at the first 'L', so "2.0L1" shows as "2.0"; without an 'L'
			// it stays whole.
			if ((index = (appProperty = this.controller.getMidlet().getAppProperty("MIDlet-Version"))
					.indexOf("L")) != -1) {
				appProperty = appProperty.substring(0, index);
			}
			try {
				AppController.backgroundImage = Image.createImage("/res/aboutus.png");
			} catch (Exception ex) {
			}
			final int width = AppController.backgroundImage.getWidth();
			final int height = AppController.backgroundImage.getHeight();
			// Images loaded from resources are immutable in MIDP, so the picture is copied into a
			// mutable image before the version is drawn on it.
			final Image mutableImage = Image.createImage(width, height);
			final Graphics graphics = mutableImage.getGraphics();
			graphics.drawImage(AppController.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0, 0, 0);
			graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// The text starts 50 pixels left of the centre and 25 pixels above the bottom edge.
			graphics.drawString("Ver. " + appProperty, width / 2 - 50, height - 25, 0);
			AppController.backgroundImage = mutableImage;
		}
		this.append(new ImageItem(null, AppController.backgroundImage, ImageItem.LAYOUT_DEFAULT, LocaleStrings.getString(16)));
		this.addCommand(backCommand);
		AppController.tryChangeState((short) 371, (short) 370);
		AppController.getDisplay().setCurrent(this);
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// Commands are ignored after shutdown state -99.
		if (AppController.state <= -99) {
			return;
		}
		// Number entry: back discards the message parts and returns to the list form; submit
		// requests state 183 for a valid number or 188 otherwise.
		if (AppController.state == 182) {
			if (command == backCommand) {
				if (AppController.tryChangeState((short) 380, (short) 182)) {
					controller.getMmsMessenger().clearParts();
					AppController.getDisplay().setCurrent(AppController.assets.listForm);
				}
			} else if (command == submitCommand) {
				if (this.isNumberValid()) {
					AppController.tryChangeState((short) 183, (short) 182);
				} else {
					AppController.tryChangeState((short) 188, (short) 182);
				}
			}
		} else if (AppController.state == 248) {
			if (command == backCommand) {
				// Returns to the screen that matches the state saved by showHelp; an unlisted
				// state leaves the help screen in place.
				switch (SettingsForm.returnState) {
				case 193: {
					if (AppController.tryChangeState(SettingsForm.returnState, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.ingredientForm.getForm());
					}
					break;
				}
				case 68: {
					if (AppController.tryChangeState(SettingsForm.returnState, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.menus.menuList);
					}
					break;
				}
				case 31: {
					if (AppController.tryChangeState(SettingsForm.returnState, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.assets.detailForm);
					}
					break;
				}
				case 33: {
					if (AppController.tryChangeState(SettingsForm.returnState, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.menus.menuList);
					}
					break;
				}
				case 174: {
					if (AppController.tryChangeState(SettingsForm.returnState, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.menus.browseList);
					}
					break;
				}
				case 18: {
					if (AppController.tryChangeState(SettingsForm.returnState, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.menus.cocktailList);
					}
					break;
				}
				case 253: {
					if (AppController.tryChangeState(SettingsForm.returnState, (short) 248)) {
						AppController.getDisplay().setCurrent(AppController.assets.editForm);
					}
					break;
				}
				case 228: {
					if (AppController.tryChangeState(SettingsForm.returnState, (short) 248)) {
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
			// Save only requests state 143; nothing is written here.
			if (command == saveCommand) {
				AppController.tryChangeState((short) 143, (short) 142);
			} else if (command == cancelCommand) {
				// Cancel with unsaved changes requests state 146; with none it goes straight back
				// to the cocktail list in state 18.
				if (settings.differsFrom(this.buildFlags())) {
					AppController.tryChangeState((short) 146, (short) 142);
				} else {
					AppController.tryChangeState((short) 18, (short) 142);
					AppController.getDisplay().setCurrent(AppController.menus.cocktailList);
				}
			}
		}
	}

	/**
	 * Item commands do nothing beyond the shutdown check.
	 */
	public final void commandAction(final Command command, final Item item) {
		if (AppController.state <= -99) {
			return;
		}
	}
}
