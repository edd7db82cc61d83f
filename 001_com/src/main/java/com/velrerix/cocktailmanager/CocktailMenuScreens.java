/*
 * Builds and drives the MIDP list screens of a cocktail manager: the main cocktail list, a
 * four-row browse menu, category, rating and pack lists with their cocktail results, Bluetooth
 * menus and device lists, and the ingredient and step pick lists. Each show method rebuilds one of
 * seven shared List objects from CocktailStore data. It restores a remembered row from
 * AppController.navStack, attaches commands, makes the list current and requests a move with
 * tryChangeState(target, from). commandAction is the one listener for all seven lists. It
 * dispatches on AppController.state rather than on which list fired, then writes navStack rows and
 * navDepth, which the next show method reads back. setupCommands must run before any list is
 * shown, because every command field is null until then.
 */
package com.velrerix.cocktailmanager;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import com.velrerix.framework.utils.LocaleStrings;

public final class CocktailMenuScreens implements CommandListener {

	/**
	 * Owning controller; its items and selectedItems vectors, closeBtSession and getEngine are
	 * used by the pick-list handlers below.
	 */
	private AppController host = null;

	Display display;
	/**
	 * Fetched once in the constructor from AppController's static accessor; every show method
	 * reads its index arrays and results vector.
	 */
	private CocktailStore store;
	private Command moveUpCommand;
	/**
	 * All command fields stay null until setupCommands creates them.
	 */
	private Command addCommand, viewCommand, confirmCommand, nextCommand, previousCommand, okCommand;
	private Command deleteCommand, saveCommand, helpCommand, refreshCommand, searchCommand,
			renameCommand, deleteAllCommand, copyCommand, exportCommand, removeCommand, shareCommand, cancelCommand;
	Command selectCommand, editCommand;

	public Command backCommand, exitCommand;

	/**
	 * Several screens share browseList, resultList and menuList, so each show method clears rows
	 * and commands before refilling them.
	 */
	public List browseList = new List(null, Choice.IMPLICIT), resultList = new List(null, Choice.IMPLICIT),
			excludedList = new List(null, Choice.IMPLICIT), stepPickList = new List(null, Choice.IMPLICIT),
			cocktailList = new List(LocaleStrings.getString(8), Choice.IMPLICIT),
			menuList = new List(null, Choice.IMPLICIT), deviceList = new List(null, Choice.IMPLICIT);
	/**
	 * Static and separate from AppController.mode; in this class it is only written in the
	 * confirmCommand branch of state 18.
	 */
	public static int mode;

	/**
	 * Refreshed from the firing list at the start of every commandAction, -1 before the first one;
	 * openSelectedResult reads it afterwards.
	 */
	int selectedIndex = -1;

	/**
	 * Only registers this object as listener on each list; commands are created later by
	 * setupCommands.
	 */
	public CocktailMenuScreens(AppController host) {
		this.host = host;
		this.store = AppController.getDataStore();
		this.display = AppController.getDisplay();
		menuList.setCommandListener(this);
		deviceList.setCommandListener(this);
		browseList.setCommandListener(this);
		resultList.setCommandListener(this);
		excludedList.setCommandListener(this);
		stepPickList.setCommandListener(this);
		cocktailList.setCommandListener(this);

	}

	/**
	 * Creates every command with its localized label, type and priority, then gives each list its
	 * initial back or exit command. Lower priority numbers are placed first by the platform.
	 */
	final void setupCommands() {

		backCommand = new Command(LocaleStrings.getString(4), Command.BACK, 1);
		exitCommand = new Command(LocaleStrings.getString(19), Command.BACK, 1);
		addCommand = new Command(LocaleStrings.getString(41), Command.SCREEN, 1);
		viewCommand = new Command(LocaleStrings.getString(204), Command.OK, 4);
		searchCommand = new Command(LocaleStrings.getString(43), Command.OK, 10);
		exportCommand = new Command(LocaleStrings.getString(16), Command.OK, 12);
		// editCommand and refreshCommand share label, type and priority, and state 18 handles both
		// the same way.
		editCommand = new Command(LocaleStrings.getString(36), Command.BACK, 1);
		refreshCommand = new Command(LocaleStrings.getString(36), Command.BACK, 1);
		confirmCommand = new Command(LocaleStrings.getString(205), Command.OK, 6);
		renameCommand = new Command(LocaleStrings.getString(109), Command.OK, 7);
		copyCommand = new Command(LocaleStrings.getString(214), Command.OK, 8);
		deleteAllCommand = new Command(LocaleStrings.getString(89), Command.OK, 9);
		okCommand = new Command(LocaleStrings.getString(12), Command.OK, 11);
		deleteCommand = new Command(LocaleStrings.getString(5), Command.OK, 4);
		moveUpCommand = new Command(LocaleStrings.getString(45), Command.OK, 3);
		saveCommand = new Command(LocaleStrings.getString(56), Command.OK, 1);
		selectCommand = new Command(LocaleStrings.getString(30), Command.OK, 3);
		helpCommand = new Command(LocaleStrings.getString(11), Command.OK, 2);
		removeCommand = new Command(LocaleStrings.getString(61), Command.OK, 2);
		shareCommand = new Command(LocaleStrings.getString(105), Command.OK, 3);
		nextCommand = new Command(LocaleStrings.getString(238), Command.OK, 4);
		previousCommand = new Command(LocaleStrings.getString(239), Command.OK, 5);
		cancelCommand = new Command(LocaleStrings.getString(255), Command.OK, 0);

		// Runs before loadCocktailList has filled the list, so at this point the empty-list
		// placeholder row is appended.
		addMainCommands();

		browseList.addCommand(backCommand);
		resultList.addCommand(backCommand);
		excludedList.addCommand(exitCommand);
		stepPickList.addCommand(exitCommand);
		menuList.addCommand(backCommand);
		deviceList.addCommand(backCommand);

	}

	/**
	 * Clears cocktailList's commands and adds them back. When the list has rows, it also adds add,
	 * help, rename, copy and delete-all. When it is empty, it appends one placeholder row "<text
	 * 252>", which the okCommand branch of state 18 detects by size and text. loadCocktailList
	 * deletes every row including that placeholder, so it must be followed by this call to restore
	 * the right command set.
	 */
	public final void addMainCommands() {
		removeAllCommands(cocktailList);
		if (cocktailList.size() > 0) {
			cocktailList.addCommand(addCommand);
			cocktailList.addCommand(helpCommand);
			cocktailList.addCommand(renameCommand);
			cocktailList.addCommand(copyCommand);
			cocktailList.addCommand(deleteAllCommand);
		} else {
			cocktailList.append("<" + LocaleStrings.getString(252) + ">", null);
		}
		cocktailList.addCommand(editCommand);
		cocktailList.addCommand(searchCommand);
		cocktailList.addCommand(okCommand);
		cocktailList.addCommand(exportCommand);
		cocktailList.addCommand(removeCommand);
		cocktailList.addCommand(shareCommand);
		cocktailList.addCommand(confirmCommand);
		cocktailList.addCommand(viewCommand);
		cocktailList.addCommand(refreshCommand);
	}

	/**
	 * Fills cocktailList from a flat index of triples: id, name and flag. A flag of "0" gives a
	 * plain row, and any other flag gives the sampled icon. A null index leaves the list empty.
	 */
	public final void loadCocktailList() {
		String ri[];
		ri = store.getCocktailIndex();
		cocktailList.deleteAll();
		if (ri != null) {
			// cocktailCount is used as the element count of the flat array, not a row count: 6
			// gives two rows, ri[1] and ri[4].
			int limit = store.cocktailCount;
			for (int i = 0; i < limit; i += 3) {
				if (ri[i + 2].equals("0")) {
					cocktailList.append(ri[i + 1], null);
				} else {
					cocktailList.append(ri[i + 1], AppController.sampledIcon);

				}

			}
		}
	}

	/**
	 * The four rows are appended in the order that state 33's switch expects (0 to 3). The
	 * remembered row lives in navStack[1][0]. This method shows the list before requesting the
	 * state change, and sets navDepth to 1 itself.
	 */
	public final void showBrowseMenu() {
		removeAllCommands(menuList);
		menuList.deleteAll();
		menuList.setTitle(LocaleStrings.getString(204));
		menuList.append(" " + LocaleStrings.getString(153), AppController.sortImage);
		menuList.append(" " + LocaleStrings.getString(223), AppController.categoryImage);
		menuList.append(" " + LocaleStrings.getString(15), AppController.starImage);
		menuList.append(" " + LocaleStrings.getString(99), AppController.packImage);
		// setSelectedIndex throws IndexOutOfBoundsException for a stored row outside the list; the
		// catch resets the memory to 0 and selects the first row.
		try {
			menuList.setSelectedIndex(AppController.navStack[1][0], true);
		} catch (Exception e) {
			AppController.navStack[1][0] = 0;
			menuList.setSelectedIndex(AppController.navStack[1][0], true);
		}
		AppController.navDepth = 1;
		menuList.addCommand(okCommand);
		display.setCurrent(menuList);
		AppController.tryChangeState((short) 33, (short) 32);
	}

	/**
	 * Two rows, receive and send, map to states 69 and 79 in the state 68 handler. The list is
	 * only made current if the move from 67 to 68 is accepted.
	 */
	public final void showBtMenu() {
		removeAllCommands(menuList);
		menuList.deleteAll();
		menuList.setTitle(LocaleStrings.getString(205));
		menuList.append(" " + LocaleStrings.getString(133), AppController.receiveImage);
		menuList.append(" " + LocaleStrings.getString(132), AppController.sendImage);
		try {
			menuList.setSelectedIndex(AppController.navStack[AppController.navDepth][0], true);
		} catch (Exception e) {
			AppController.navStack[AppController.navDepth][0] = 0;
			menuList.setSelectedIndex(AppController.navStack[AppController.navDepth][0], true);
		}
		menuList.addCommand(okCommand);
		if (AppController.tryChangeState((short) 68, (short) 67)) {
			display.setCurrent(menuList);
		}
	}

	/**
	 * Removing a command a Displayable does not hold has no effect in MIDP, so this can be called
	 * on any list. Back and exit are left alone, so each list keeps its way out.
	 */
	public final void removeAllCommands(Displayable list) {
		list.removeCommand(saveCommand);
		list.removeCommand(selectCommand);
		list.removeCommand(deleteCommand);
		list.removeCommand(moveUpCommand);
		list.removeCommand(nextCommand);
		list.removeCommand(previousCommand);
		list.removeCommand(okCommand);
		list.removeCommand(cancelCommand);
		list.removeCommand(removeCommand);
		list.removeCommand(editCommand);
		list.removeCommand(refreshCommand);
		list.removeCommand(searchCommand);
		list.removeCommand(exportCommand);
		list.removeCommand(shareCommand);
		list.removeCommand(addCommand);
		list.removeCommand(helpCommand);
		list.removeCommand(viewCommand);
		list.removeCommand(confirmCommand);
		list.removeCommand(renameCommand);
		list.removeCommand(copyCommand);
		list.removeCommand(deleteAllCommand);
	}

	/**
	 * Each results entry must hold two "~#~" delimiters; the row shows the text before the first
	 * one. A middle field of "0" means no icon. Example: "Mojito~#~0~#~12" gives row "Mojito" with
	 * no icon; "Mojito~#~1~#~12" adds the sampled icon.
	 */
	public final void showIngredientResults() {
		Vector results = store.getResults();
		int size = results.size();
		removeAllCommands(resultList);
		resultList.deleteAll();
		resultList.addCommand(helpCommand);
		resultList.setTitle(LocaleStrings.getString(104));
		byte delimLen = (byte) "~#~".length();
		for (int i = 0; i < size; i++) {
			String item_text = (String) results.elementAt(i);
			int delimiterPos = item_text.indexOf("~#~");
			String cocktailName = item_text.substring(0, delimiterPos);
			String ending = item_text.substring(delimiterPos + delimLen);
			delimiterPos = ending.indexOf("~#~");
			String id = ending.substring(0, delimiterPos);
			if (id.equals("0")) {
				resultList.append(cocktailName, null);
			} else {
				resultList.append(cocktailName, AppController.sampledIcon);
			}
		}
		// Row 3 of navStack remembers the selected result. An out-of-range value throws, and the
		// catch zeroes it before selecting again.
		try {
			resultList.setSelectedIndex(AppController.navStack[3][0], true);
		} catch (Exception e) {
			AppController.navStack[3][0] = 0;
			resultList.setSelectedIndex(AppController.navStack[AppController.navDepth][0], true);
		}
		// The list is only shown if the move from 38 to 39 is accepted.
		if (AppController.tryChangeState((short) 39, (short) 38)) {
			display.setCurrent(resultList);
		}

	}

	/**
	 * The category index is flat pairs of id and name, and categoryCount counts elements. The
	 * state 166 handler parses ll[row * 2] as the id of the row picked here.
	 */
	public final void showCategoryList() {
		String ll[];
		ll = store.getCategoryIndex();
		removeAllCommands(browseList);
		browseList.deleteAll();
		browseList.setTitle(LocaleStrings.getString(223));
		int limit = store.categoryCount;
		for (int i = 0; i < limit; i += 2) {
			browseList.append(ll[i + 1], null);
		}
		try {
			browseList.setSelectedIndex(AppController.navStack[2][0], true);
		} catch (Exception e) {
			AppController.navStack[2][0] = 0;
			browseList.setSelectedIndex(AppController.navStack[2][0], true);
		}

		display.setCurrent(browseList);
		AppController.tryChangeState((short) 166, (short) 165);
	}

	/**
	 * Lists the cocktails of the category chosen one level up. The title is that category's name,
	 * read from pair slot row * 2 + 1: row 2 gives ll[5].
	 */
	public final void showCategoryCocktails() {
		String ll[];
		Vector results = store.getResults();
		int size = results.size();
		removeAllCommands(resultList);
		resultList.addCommand(helpCommand);
		resultList.deleteAll();
		ll = store.getCategoryIndex();
		// navStack[navDepth - 1][0] is the category row stored by state 166, which set navDepth to
		// 3.
		resultList.setTitle(ll[AppController.navStack[AppController.navDepth - 1][0] * 2 + 1]);
		byte lengthFactor = (byte) "~#~".length();
		for (int i = 0; i < size; i++) {
			String item_text = (String) results.elementAt(i);
			int delimiterPos = item_text.indexOf("~#~");
			String cocktailName = item_text.substring(0, delimiterPos);
			String ending = item_text.substring(delimiterPos + lengthFactor);
			delimiterPos = ending.indexOf("~#~");
			String id = ending.substring(0, delimiterPos);
			if (id.equals("0")) {
				resultList.append(cocktailName, null);
			} else {
				resultList.append(cocktailName, AppController.sampledIcon);
			}
		}
		try {
			resultList.setSelectedIndex(AppController.navStack[3][0], true);
		} catch (Exception e) {
			AppController.navStack[3][0] = 0;
			resultList.setSelectedIndex(AppController.navStack[AppController.navDepth][0], true);
		}

		display.setCurrent(resultList);
		AppController.tryChangeState((short) 169, (short) 168);

	}

	/**
	 * Rows 0 to 4 show images for levels 5 down to 1, and row 5 is a text row for level 0. The
	 * current cocktail's kind maps to row 5 - kind: kind 5 selects row 0 and kind 0 selects row 5.
	 * A kind outside 0..5 makes setSelectedIndex throw out of this method.
	 */
	public final void showRatingScreen() {
		CocktailData crt = store.getCurrent();
		removeAllCommands(menuList);
		menuList.deleteAll();
		menuList.setTitle(LocaleStrings.getString(78));
		for (int i = 5; i > 0; i--) {
			menuList.append(" ", AppController.cocktailImages[i - 1]);
		}
		menuList.append(LocaleStrings.getString(218), null);
		menuList.setSelectedIndex(5 - crt.getKind(), true);
		display.setCurrent(menuList);
		AppController.tryChangeState((short) 58, (short) 57);
	}

	/**
	 * Same six rows as showRatingScreen. The state 51 handler stores the picked row in
	 * navStack[2], which showRatingCocktails turns back into a rank.
	 */
	public final void showRatingList() {
		removeAllCommands(browseList);
		browseList.deleteAll();
		browseList.setTitle(LocaleStrings.getString(15));
		for (int i = 5; i > 0; i--) {
			browseList.append(" ", AppController.cocktailImages[i - 1]);
		}
		browseList.append(LocaleStrings.getString(218), null);
		try {
			browseList.setSelectedIndex(AppController.navStack[2][0], true);
		} catch (Exception e) {
			AppController.navStack[2][0] = 0;
			browseList.setSelectedIndex(AppController.navStack[2][0], true);
		}
		if (AppController.tryChangeState((short) 51, (short) 50)) {
			display.setCurrent(browseList);
		}

	}

	public final void showRatingCocktails() {
		Vector results = store.getResults();
		int size = results.size();
		removeAllCommands(resultList);
		resultList.addCommand(helpCommand);
		resultList.deleteAll();
		// AppController.sb is a shared buffer, so it is emptied before the title is built.
		AppController.sb.delete(0, AppController.sb.length());
		// This reverses the row-to-level mapping of showRatingList: row 0 is rank 5 and row 5
		// is rank 0, which gets its own title.
		int rank = 5 - AppController.navStack[AppController.navDepth - 1][0];
		if (rank == 0) {
			resultList.setTitle(LocaleStrings.getString(218));
		} else {
			// Example: stored row 2 gives rank 3 and the title "<label 15> 3".
			AppController.sb.append((new StringBuffer().append(LocaleStrings.getString(15)).append(" ")
					.toString())).append(rank);
			resultList.setTitle(AppController.sb.toString());
		}
		byte delimiterLen = (byte) "~#~".length();
		for (int i = 0; i < size; i++) {
			String item_text = (String) results.elementAt(i);
			int delimiterPos = item_text.indexOf("~#~");
			String cocktailName = item_text.substring(0, delimiterPos);
			String ending = item_text.substring(delimiterPos + delimiterLen);
			delimiterPos = ending.indexOf("~#~");
			String id = ending.substring(0, delimiterPos);
			if (id.equals("0")) {
				resultList.append(cocktailName, null);
			} else {
				resultList.append(cocktailName, AppController.sampledIcon);

			}
		}
		try {
			resultList.setSelectedIndex(AppController.navStack[3][0], true);
		} catch (Exception e) {
			AppController.navStack[3][0] = 0;
			resultList.setSelectedIndex(AppController.navStack[AppController.navDepth][0], true);
		}

		display.setCurrent(resultList);
		AppController.tryChangeState((short) 55, (short) 54);

	}

	/**
	 * The type index is flat triples of id, name and cocktail count, walked by array length. The
	 * state 174 handler reads the count at pos + 2 and the id at pos. Unlike the other show
	 * methods, this one neither makes the list current nor requests a state change.
	 */
	public final void showPackList() {
		String types[];
		types = store.typeIndex;
		int limit = types.length;
		removeAllCommands(browseList);
		browseList.deleteAll();
		browseList.setTitle(LocaleStrings.getString(99));
		for (int i = 0; i < limit; i += 3) {
			browseList.append(types[i + 1], null);
		}
		try {
			browseList.setSelectedIndex(AppController.navStack[2][0], true);
		} catch (Exception e) {
			AppController.navStack[2][0] = 0;
			browseList.setSelectedIndex(AppController.navStack[2][0], true);
		}
		browseList.addCommand(cancelCommand);
		browseList.addCommand(saveCommand);
		browseList.addCommand(deleteCommand);
		browseList.addCommand(okCommand);
	}

	/**
	 * Lists the cocktails of the pack chosen one level up. The pack name comes from triple slot
	 * row * 3 + 1: row 1 gives types[4]. Rows are built with the same "~#~" parsing as the other
	 * result lists.
	 */
	final void showPackCocktails() {
		Vector results = store.getResults();
		int size = results.size();
		int pos = AppController.navStack[AppController.navDepth - 1][0] * 3;
		removeAllCommands(resultList);
		resultList.deleteAll();
		resultList.addCommand(helpCommand);
		String types[];
		types = store.typeIndex;
		resultList.setTitle(types[pos + 1]);
		byte delimiterLen = (byte) "~#~".length();
		for (int i = 0; i < size; i++) {
			String item_text = (String) results.elementAt(i);
			int delimiterPos = item_text.indexOf("~#~");
			String cocktailName = item_text.substring(0, delimiterPos);
			String ending = item_text.substring(delimiterPos + delimiterLen);
			delimiterPos = ending.indexOf("~#~");
			String id = ending.substring(0, delimiterPos);
			if (id.equals("0")) {
				resultList.append(cocktailName, null);
			} else {
				resultList.append(cocktailName, AppController.sampledIcon);
			}
		}
		// Here a stored row past the last entry is caught by an explicit bounds test instead of
		// try/catch, and it falls back to row 0 without changing the stored value.
		if (AppController.navStack[AppController.navDepth][0] > (resultList.size() - 1)) {
			resultList.setSelectedIndex(0, true);
		} else {
			resultList.setSelectedIndex(AppController.navStack[AppController.navDepth][0], true);
		}
		display.setCurrent(resultList);
		AppController.tryChangeState((short) 334, (short) 333);

	}

	/**
	 * Lists the Bluetooth service names from btClient with the Bluetooth icon. A non-empty list
	 * moves from 70 to 71 and is shown. An empty list moves to 74, and any exception, including a
	 * null names vector, moves to 72; in both of those cases no list is shown.
	 */
	public final void showDeviceList() {
		try {
			Vector names = null;
			int size;
			names = AppController.btClient.getServiceNames();
			size = names.size();
			if (size > 0) {
				removeAllCommands(deviceList);
				deviceList.deleteAll();
				deviceList.setTitle(LocaleStrings.getString(55));
				for (int i = 0; i < size; i++) {
					deviceList.append(" " + names.elementAt(i), AppController.bluetoothIcon);
				}
				deviceList.addCommand(cancelCommand);
				AppController.tryChangeState((short) 71, (short) 70);
				display.setCurrent(deviceList);
			} else {
				AppController.tryChangeState((short) 74, (short) 70);
			}
		} catch (Exception e) {
			AppController.tryChangeState((short) 72, (short) 70);
		}
	}

	/**
	 * Row 0 is a fixed text entry, so result i appears at row i + 1. The state 114 handler treats
	 * row 0 apart from all other rows. Each entry needs at least one "~#~", and its text before
	 * the delimiter is shown.
	 */
	public final void showReceivePackList() {
		Vector data = store.getResults();
		int size = data.size();
		removeAllCommands(resultList);
		resultList.deleteAll();
		resultList.setTitle(LocaleStrings.getString(40));
		resultList.append(LocaleStrings.getString(146), null);
		resultList.addCommand(cancelCommand);
		for (int i = 0; i < size; i++) {
			String item_text = (String) data.elementAt(i);
			int delimiterPos = item_text.indexOf("~#~");
			resultList.append(item_text.substring(0, delimiterPos), null);
		}
		if (AppController.tryChangeState((short) 114, (short) 113)) {
			display.setCurrent(resultList);
		}
	}

	/**
	 * Every list sends its commands here, and the branch is picked by AppController.state. States
	 * at or below -99 ignore input. The cast to List holds because only Lists register this
	 * listener. Any exception thrown inside, such as a NumberFormatException from a parse, is
	 * caught and dropped, which ends handling of that command silently.
	 */
	public final void commandAction(Command c, Displayable d) {
		try {
			if (AppController.state <= -99) {
				return;
			}
			// Read for every command, not only selection, because several branches act on the
			// highlighted row.
			selectedIndex = ((List) d).getSelectedIndex();
			switch (AppController.state) {
			// Main cocktail list.
			case 18:
				if (c == removeCommand) {
					if (AppController.tryChangeState((short) 251, (short) 18)) {
						AppController.mode = 8;
					}
				} else if (c == shareCommand) {
					AppController.tryChangeState((short) 154, (short) 18);
				} else if (c == addCommand || c == List.SELECT_COMMAND) {
					AppController.mode = (byte) 1;
					String ri[];
					// Reads the cocktailIndex field directly; its triple layout matches the one
					// loadCocktailList walks.
					ri = store.cocktailIndex;
					int cid = Integer.parseInt(ri[selectedIndex * 3]);
					AppController.clearNav();
					AppController.navStack[0][0] = selectedIndex;
					AppController.navStack[0][1] = cid;
					AppController.tryChangeState((short) 22, (short) 18);

				} else if (c == viewCommand) {
					AppController.clearNav();
					if (AppController.tryChangeState((short) 32, (short) 18)) {
						AppController.navStack[0][0] = selectedIndex;
						AppController.navStack[0][1] = (short) 0;
					}

				} else if (c == searchCommand) {
					AppController.clearNav();
					AppController.tryChangeState((short) 141, (short) 18);
				} else if (c == exportCommand) {
					AppController.tryChangeState((short) 370, (short) 18);

				} else if (c == editCommand || c == refreshCommand) {
					AppController.tryChangeState((short) 152, (short) 18);

				} else if( c == confirmCommand){
					// Sets this class's static mode. AppController.mode becomes 6 only if the move
					// to 67 is accepted, and the state 71 back branch tests for that value.
					mode = (byte) 1;
					AppController.clearNav();
					if (AppController.tryChangeState((short) 67, (short) 18)) {
						AppController.mode = (byte) 6;
					}
				}

				else if (c == renameCommand) {
					// Rename and copy both enter 190 with mode 7. They differ only in savedState
					// (190 or 224) and in the pushed index: the row here, and row minus 2 for
					// copy.
					AppController.mode = (byte) 7;
					AppController.savedState = 190;
					AppController.clearNav();
					AppController.pushNav(selectedIndex, -1, false);
					AppController.tryChangeState((short) 190, (short) 18);

				} else if (c == deleteAllCommand) {
					AppController.waitState = 18;
					AppController.tryChangeState((short) 225, (short) 18);

				} else if (c == copyCommand) {
					AppController.mode = (byte) 7;
					AppController.savedState = 224;
					AppController.clearNav();
					AppController.pushNav(selectedIndex - 2, -1, false);
					AppController.tryChangeState((short) 190, (short) 18);
				} else if (c == okCommand) {
					// When the only row is the placeholder from addMainCommands, a shorter help
					// topic set is shown; otherwise all ten topics are shown.
					if (cocktailList.size() == 1
							&& AppController.menus.cocktailList.getString(0).equals(
									"<" + LocaleStrings.getString(252) + ">")) {
						short options[] = { 92, 91, 98 };
						SettingsForm sf = SettingsForm.getInstance();
						sf.showHelp(options, (short) 18);
					} else {
						short options[] = { 90, 250, 93, 92, 91, 94, 95, 96, 97, 98 };
						SettingsForm sf = SettingsForm.getInstance();
						sf.showHelp(options, (short) 18);
					}
				} else if (c == helpCommand) {
					AppController.savedState = 18;
					AppController.tryChangeState((short) 389, (short) 18);
				}

				break;

			// Browse menu built by showBrowseMenu.
			case 33:
				if (c == List.SELECT_COMMAND) {

					// The row order matches the entries appended in showBrowseMenu. Each row
					// selects both a mode and the next state.
					switch (selectedIndex) {
					case 0:
						AppController.mode = (byte) 5;
						AppController.tryChangeState((short) 34, (short) 33);
						break;
					case 1:
						AppController.mode = (byte) 2;
						AppController.tryChangeState((short) 164, (short) 33);
						break;
					case 2:
						AppController.mode = (byte) 3;
						AppController.tryChangeState((short) 49, (short) 33);
						break;
					case 3:
						// Packs open only when the type index exists and typeCount is positive;
						// otherwise an info alert is shown and the state stays 33. markTime runs
						// in both cases.
						if (store.typeIndex != null) {
							if (store.typeCount > 0) {
								AppController.mode = (byte) 4;
								AppController.tryChangeState((short) 173, (short) 33);

							} else {
								AppController.alerts.showInfo((short) 33, (short) 176, LocaleStrings.getString(99),
										LocaleStrings.getString(206));

							}
						} else {
							AppController.alerts.showInfo((short) 33, (short) 176, LocaleStrings.getString(99),
									LocaleStrings.getString(206));
						}
						AppController.markTime();
						break;

					}
					// This records the chosen settings row, so showBrowseMenu can reselect it on
					// return. It runs after the switch for every row.
					AppController.navStack[1][0] = selectedIndex;
					AppController.navStack[1][1] = (byte) 0;
					AppController.navDepth = 2;

				} else if (c == backCommand) {
					// Going back forgets the menu row, so the next visit starts at row 0.
					AppController.navStack[1][0] = (byte) 0;
					AppController.navStack[1][1] = (byte) 0;
					AppController.navDepth = 1;
					AppController.tryChangeState((short) 17, (short) 33);
				} else if (c == okCommand) {
					short options[] = { 100, 101, 102, 103 };
					SettingsForm sf = SettingsForm.getInstance();
					sf.showHelp(options, AppController.state);
				}
				break;
			// Ingredient search results. Selecting moves to 46, the from-state that
			// openSelectedResult uses. Back clears the row-3 memory and shows selectionList only
			// if the move to 36 is accepted.
			case 39:
				if (c == List.SELECT_COMMAND) {
					AppController.tryChangeState((short) 46, (short) 39);

				} else if (c == backCommand) {
					AppController.navStack[3][0] = (byte) 0;
					AppController.navStack[3][1] = (byte) 0;
					AppController.navDepth = 2;
					if (AppController.tryChangeState((short) 36, (short) 39)) {
						display.setCurrent(AppController.selectionList);
					}
				} else if (c == helpCommand) {
					AppController.savedState = 39;
					AppController.tryChangeState((short) 389, (short) 39);
				}
				break;
			// Rating list. Picking a row stores it at depth 2 and sets navDepth to 3, so
			// showRatingCocktails reads it as navStack[navDepth - 1].
			case 51:
				if (c == List.SELECT_COMMAND) {
					AppController.navStack[2][0] = selectedIndex;
					AppController.navStack[2][1] = (byte) 0;
					AppController.navDepth = 3;

					AppController.tryChangeState((short) 53, (short) 51);
				} else if (c == backCommand) {
					AppController.navStack[2][0] = (byte) 0;
					AppController.navStack[2][1] = (byte) 0;
					AppController.navDepth = 1;
					AppController.tryChangeState((short) 32, (short) 51);
				}
				break;
			// Cocktails of one rating. On back, the results vector is emptied only after the move
			// to 51 is accepted.
			case 55:
				if (c == List.SELECT_COMMAND) {
					AppController.tryChangeState((short) 46, (short) 55);

				} else if (c == backCommand) {
					AppController.navStack[3][0] = (byte) 0;
					AppController.navStack[3][1] = (byte) 0;
					AppController.navDepth = 2;
					if (AppController.tryChangeState((short) 51, (short) 55)) {
						display.setCurrent(browseList);
						store.getResults().removeAllElements();
					}
				} else if (c == helpCommand) {
					AppController.savedState = 55;
					AppController.tryChangeState((short) 389, (short) 55);
				}
				break;
			// Rating picker from showRatingScreen.
			case 58:
				if (c == List.SELECT_COMMAND) {
					AppController.tryChangeState((short) 59, (short) 58);
				} else if (c == backCommand) {
					AppController.tryChangeState((short) 30, (short) 58);
				}
				break;
			// Bluetooth receive/send menu. pushNav runs after the switch for either row, and it
			// still runs if the move is refused.
			case 68:
				if (c == List.SELECT_COMMAND) {
					switch (selectedIndex) {
					case 0:
						AppController.tryChangeState((short) 69, (short) 68);
						break;
					case 1:
						AppController.tryChangeState((short) 79, (short) 68);

						break;
					}
					AppController.pushNav(selectedIndex, 0, false);
				} else if (c == backCommand) {
					AppController.tryChangeState((short) 17, (short) 68);
				} else if (c == okCommand) {
					short options[] = { 106, 107 };
					SettingsForm sf = SettingsForm.getInstance();
					sf.showHelp(options, AppController.state);
				}
				break;
			// Device list. With mode 6 set by the confirm branch of state 18, back moves to 83.
			// Otherwise it closes the Bluetooth session and returns to the detail form.
			case 71:

				if (c == List.SELECT_COMMAND || c == cancelCommand) {
					AppController.tryChangeState((short) 75, (short) 71);
				} else if (c == backCommand) {

					if (AppController.mode == 6) {
						AppController.tryChangeState((short) 83, (short) 71);
					} else {
						host.closeBtSession();
						if (AppController.tryChangeState((short) 31, (short) 71)) {
							display.setCurrent(AppController.assets.detailForm);
						}
					}

				}
				break;
			// Receive list from showReceivePackList. Row 0 is the fixed entry and moves to 346;
			// any pack row moves to 99.
			case 114:
				if (c == List.SELECT_COMMAND || c == cancelCommand) {
					if (selectedIndex == 0) {
						AppController.tryChangeState((short) 346, (short) 114);
					} else {
						AppController.tryChangeState((short) 99, (short) 114);
					}
				} else if (c == backCommand) {
					AppController.tryChangeState((short) 126, (short) 114);
				}
				break;
			// Category list. Selecting parses the category id from slot row * 2, so row 1 gives
			// ll[2], and it stores both the row and the id at depth 2.
			case 166:
				if (c == backCommand) {
					AppController.navStack[2][0] = (byte) 0;
					AppController.navStack[2][1] = (byte) 0;
					AppController.navDepth = 1;
					AppController.tryChangeState((short) 32, (short) 166);
					// The results vector is emptied after requesting the move, whether or not the
					// move was accepted.
					store.getResults().removeAllElements();
				} else if (c == List.SELECT_COMMAND) {
					String ll[];
					ll = store.getCategoryIndex();
					int cid = Integer.parseInt(ll[selectedIndex * 2]);
					AppController.navStack[2][0] = selectedIndex;
					AppController.navStack[2][1] = cid;
					AppController.navDepth = 3;
					AppController.tryChangeState((short) 167, (short) 166);
				}
				break;

			// Cocktails of one category. On back, results are cleared and browseList is shown only
			// if the move to 166 is accepted.
			case 169:
				if (c == List.SELECT_COMMAND) {
					AppController.tryChangeState((short) 46, (short) 169);
				} else if (c == backCommand) {
					AppController.navStack[3][0] = (byte) 0;
					AppController.navStack[3][1] = (byte) 0;
					AppController.navDepth = 2;
					if (AppController.tryChangeState((short) 166, (short) 169)) {
						store.getResults().removeAllElements();
						display.setCurrent(browseList);
					}
				} else if (c == helpCommand) {
					AppController.savedState = 169;
					AppController.tryChangeState((short) 389, (short) 169);
				}
				break;
			// Pack list. Example: row 1 gives pos 3, so the count is object[5] and the id is
			// object[3]. A count of 0 shows an info alert and keeps the state, so an empty pack is
			// never opened.
			case 174:
				if (c == List.SELECT_COMMAND || c == cancelCommand) {
					String object[] = store.typeIndex;
					int pos = selectedIndex * 3;
					int count = Integer.parseInt(object[pos + 2]);
					if (count == 0) {
						AppController.alerts.showInfo((short) 174, (short) 335, LocaleStrings.getString(99),
								LocaleStrings.getString(80));
					} else {
						AppController.navStack[2][0] = selectedIndex;
						AppController.navStack[2][1] = Integer.parseInt(object[pos]);
						AppController.navDepth = 3;
						AppController.tryChangeState((short) 332, (short) 174);
					}
				} else if (c == saveCommand) {
					AppController.tryChangeState((short) 336, (short) 174);
				} else if (c == deleteCommand) {
					// Deletion is not done here; it waits on a confirm alert that leads to 351.
					AppController.alerts.showConfirm((short) 174, (short) 351, LocaleStrings.getString(77),
							LocaleStrings.getString(144));
				} else if (c == backCommand) {
					AppController.navStack[2][0] = (byte) 0;
					AppController.navStack[2][1] = (byte) 0;
					AppController.navDepth = 1;
					AppController.tryChangeState((short) 32, (short) 174);
				} else if (c == okCommand) {
					short options[] = { 186, 187, 188 };
					SettingsForm sf = SettingsForm.getInstance();
					sf.showHelp(options, AppController.state);
				}
				break;
			// Step list from showStepList, whose row 0 is the add placeholder. Next acts only on a
			// real step row, and select acts only on the placeholder, opening the step pick list.
			// Back swaps back for exit again before returning to the edit form.
			case 260:
				if (c == backCommand) {
					excludedList.removeCommand(backCommand);
					excludedList.addCommand(exitCommand);
					AppController.tryChangeState((short) 253, (short) 260);
					display.setCurrent(AppController.assets.editForm);
				} else if (c == nextCommand) {
					if (selectedIndex > 0) {
						AppController.tryChangeState((short) 298, (short) 260);
					}
				} else if (c == previousCommand) {
					AppController.tryChangeState((short) 301, (short) 260);
				} else if (c == List.SELECT_COMMAND) {
					if (selectedIndex == 0) {
						AppController.tryChangeState((short) 279, (short) 260);
					}
				} else if (c == helpCommand) {
					AppController.savedState = 260;
					AppController.tryChangeState((short) 389, (short) 260);
				}
				break;
			// Ingredient pick list. Back goes to 254 while host.items has fields, or else to 253
			// with the edit form shown. In either case the list gets its exit command back.
			case 269:
				if (c == removeCommand) {
					store.ingredient = null;
					AppController.tryChangeState((short) 275, (short) 269);
				} else if (c == List.SELECT_COMMAND || c == cancelCommand) {
					AppController.tryChangeState((short) 270, (short) 269);
				} else if (c == backCommand) {
					int pos = host.items.size();
					if (pos > 0) {
						AppController.tryChangeState((short) 254, (short) 269);
					} else {
						AppController.tryChangeState((short) 253, (short) 269);
						display.setCurrent(AppController.assets.editForm);
					}
					excludedList.removeCommand(backCommand);
					excludedList.addCommand(exitCommand);
				} else if (c == selectCommand) {
					AppController.tryChangeState((short) 308, (short) 269);
				} else if (c == deleteCommand) {
					AppController.tryChangeState((short) 326, (short) 269);
				} else if (c == helpCommand) {
					AppController.savedState = 269;
					AppController.tryChangeState((short) 389, (short) 269);
				}
				break;
			// Step pick list. selectCommand stores the highlighted step text in store.storedName,
			// removeCommand sets it to null, and both then move to 304.
			case 280:
				if (c == backCommand) {
					int pos = host.selectedItems.size();
					if (pos > 0) {
						AppController.tryChangeState((short) 259, (short) 280);
					} else {
						AppController.tryChangeState((short) 253, (short) 280);
						display.setCurrent(AppController.assets.editForm);
					}
					stepPickList.removeCommand(backCommand);
					stepPickList.addCommand(exitCommand);
				} else if (c == removeCommand) {
					store.storedName = null;
					AppController.tryChangeState((short) 304, (short) 280);
				} else if (c == List.SELECT_COMMAND || c == cancelCommand) {
					AppController.tryChangeState((short) 283, (short) 280);
				} else if (c == selectCommand) {
					store.storedName = stepPickList.getString(stepPickList.getSelectedIndex());
					AppController.tryChangeState((short) 304, (short) 280);
				} else if (c == deleteCommand) {
					AppController.tryChangeState((short) 320, (short) 280);
				} else if (c == helpCommand) {
					AppController.savedState = 280;
					AppController.tryChangeState((short) 389, (short) 280);
				}
				break;
			// Pack cocktails. On back, browseList is shown and results are cleared only if the
			// move to 174 is accepted.
			case 334:
				if (c == List.SELECT_COMMAND) {
					AppController.tryChangeState((short) 46, (short) 334);

				} else if (c == backCommand) {
					AppController.navStack[3][0] = (byte) 0;
					AppController.navStack[3][1] = (byte) 0;
					AppController.navDepth = 2;
					if (AppController.tryChangeState((short) 174, (short) 334)) {
						display.setCurrent(browseList);
						store.getResults().removeAllElements();
					}
				} else if (c == helpCommand) {
					AppController.savedState = 334;
					AppController.tryChangeState((short) 389, (short) 334);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Opens the result at the row most recently recorded by commandAction. The result lists add no
	 * header row, so list row i is results entry i. The id after the second delimiter is parsed:
	 * "Mojito~#~1~#~42" gives 42. The row and id are stored at depth 3 before moving from 46 to
	 * 22.
	 */
	public final void openSelectedResult() {

		Vector results = store.getResults();
		String item_text = (String) results.elementAt(selectedIndex);
		// the id is the text after the second "~#~" delimiter
		int delimiterLen = "~#~".length();
		int delimiterPos = item_text.indexOf("~#~");
		int delimiterPos1 = item_text.indexOf("~#~", delimiterPos + delimiterLen);
		String ending = item_text.substring(delimiterPos1 + delimiterLen);
		AppController.navStack[3][0] = this.selectedIndex;
		AppController.navStack[3][1] = Integer.parseInt(ending);
		AppController.navDepth = 3;
		AppController.tryChangeState((short) 22, (short) 46);
	}

	/**
	 * The ingredient index is flat triples whose name sits at offset 1, so the loop starts at 1
	 * and steps by 3. When ingredientCount is 0, the list is never shown and the state moves
	 * straight to 275. Back replaces exit while this list is up.
	 */
	public final void showIngredientPickList() {
		excludedList.deleteAll();
		removeAllCommands(excludedList);
		excludedList.removeCommand(exitCommand);
		excludedList.addCommand(backCommand);
		excludedList.setTitle(LocaleStrings.getString(154));
		int limit = store.ingredientCount;
		for (int i = 1; i < limit; i += 3) {
			excludedList.append(store.ingredientIndex[i], null);
		}
		excludedList.addCommand(removeCommand);
		excludedList.addCommand(helpCommand);
		excludedList.addCommand(selectCommand);
		excludedList.addCommand(deleteCommand);
		excludedList.addCommand(cancelCommand);

		if (limit == 0) {
			AppController.tryChangeState((short) 275, (short) 268);
		} else {
			display.setCurrent(excludedList);
			AppController.tryChangeState((short) 269, (short) 268);
		}
	}

	/**
	 * Adds the highlighted ingredient as a new input field unless one with the same numeric key
	 * already exists. Outcomes: 271 when added, 273 for a duplicate, and 359 when ten fields are
	 * already present, with lookupKey set for the alert.
	 */
	public final void addPickedIngredient() {
		String ingredient = excludedList.getString(excludedList.getSelectedIndex());
		boolean exists = false;
		int pos = host.items.size();
		for (int i = 0; i < pos; i++) {
			InputField checkItem = (InputField) host.items.elementAt(i);
			ItemData checkData = checkItem.item;
			int ItemKey = checkData.getNumber();
			// The new key does not depend on i; it is parsed again on each pass from the triple at
			// selected row * 3.
			int newItemKey = Integer.parseInt(store.ingredientIndex[excludedList.getSelectedIndex() * 3]);
			if (ItemKey == newItemKey) {
				exists = true;
				break;
			}
		}
		if (exists == false) {
			// At most ten ingredient fields; the tenth add succeeds and the eleventh goes to 359.
			if (pos < 10) {
				ItemData id = new ItemData();
				id.setText(ingredient);
				int ingrdientId = excludedList.getSelectedIndex();
				int key = Integer.parseInt(store.ingredientIndex[ingrdientId * 3]);

				// Only a positive key gets a type code and number read from the store; otherwise
				// the new ItemData keeps its own defaults.
				if (key > 0) {
					// The ingredient record's unit type code, then its key.
					int type = store.readIngredientFlag(key);
					id.setTypeCode((byte) type);
					id.setNumber(key);
				}
				InputField field = new InputField();

				// Type code 3 gets a free-text field of up to 50 characters. Every other type gets
				// a decimal field of up to 7 characters that starts at "0".
				if (id.getTypeCode() == 3) {
					field.textField = new TextField(host.getEngine()
							.formatLabel(ingredient, id.getTypeCode()), "", 50, TextField.ANY);
				} else {
					field.textField = new TextField(host.getEngine().formatLabel(ingredient, id.getTypeCode()), "0",
							7, TextField.DECIMAL);
					field.hint = "0";
				}

				field.item = id;
				host.items.addElement(field);
				AppController.tryChangeState((short) 271, (short) 270);
			} else {
				AppController.tryChangeState((short) 359, (short) 270);
				AppController.alerts.lookupKey = LocaleStrings.getString(153);
			}
		} else {
			AppController.tryChangeState((short) 273, (short) 270);
		}
	}

	/**
	 * Row 0 is the "<text 156>" add row, so selectedItems entry i appears at row i + 1, which
	 * matches the row tests in the state 260 handler. With no steps chosen yet, the list is not
	 * shown and the state moves straight to 279, the step picker.
	 */
	public final void showStepList() {
		excludedList.deleteAll();
		removeAllCommands(excludedList);
		excludedList.removeCommand(exitCommand);
		excludedList.addCommand(helpCommand);
		excludedList.addCommand(backCommand);
		excludedList.setTitle(LocaleStrings.getString(155));
		excludedList.append("<" + LocaleStrings.getString(156) + ">", null);
		excludedList.addCommand(previousCommand);
		excludedList.addCommand(nextCommand);
		int size = host.selectedItems.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				String item = (String) host.selectedItems.elementAt(i);
				excludedList.append(item, null);
			}
			AppController.tryChangeState((short) 260, (short) 259);
			display.setCurrent(excludedList);
		} else {
			AppController.tryChangeState((short) 279, (short) 259);
		}
	}

	/**
	 * The step index is flat pairs whose name is at offset 1, and stepCount counts elements. An
	 * empty index skips the list and moves straight to 304.
	 */
	public final void showStepPickList() {

		int limit = store.stepCount;
		stepPickList.deleteAll();
		removeAllCommands(stepPickList);
		stepPickList.removeCommand(exitCommand);
		stepPickList.addCommand(backCommand);
		stepPickList.setTitle(LocaleStrings.getString(156));
		String horsggrIndex[] = store.getStepIndex();
		for (int i = 0; i < limit; i += 2) {
			stepPickList.append(horsggrIndex[i + 1], null);
		}
		stepPickList.addCommand(removeCommand);
		stepPickList.addCommand(helpCommand);
		stepPickList.addCommand(selectCommand);
		stepPickList.addCommand(deleteCommand);
		stepPickList.addCommand(cancelCommand);
		if (limit == 0) {
			AppController.tryChangeState((short) 304, (short) 279);
		} else {
			AppController.tryChangeState((short) 280, (short) 279);
			display.setCurrent(stepPickList);
		}
	}

	/**
	 * Adds the highlighted step text unless an entry equal to it, ignoring case, is already
	 * chosen. It holds at most ten entries. Outcomes: 284 when added, 286 for a duplicate, and 359
	 * when full.
	 */
	public final void addSelected() {

		boolean exists = false;
		String ingredient = stepPickList.getString(stepPickList.getSelectedIndex());
		int pos = host.selectedItems.size();
		for (int i = 0; i < pos; i++) {
			String ingredientName = (String) host.selectedItems.elementAt(i);
			if (ingredientName.equalsIgnoreCase(ingredient)) {
				exists = true;
				break;
			}
		}
		if (exists == false) {
			if (pos < 10) {
				host.selectedItems.addElement(ingredient);
				AppController.tryChangeState((short) 284, (short) 283);
			} else {
				AppController.alerts.lookupKey = LocaleStrings.getString(155);
				AppController.tryChangeState((short) 359, (short) 283);
			}
		} else {
			AppController.tryChangeState((short) 286, (short) 283);
		}
	}

	/**
	 * Vector.removeElement drops the first entry equal to the highlighted row's text. Only if one
	 * was removed is the row deleted and the commands refreshed. The move to 405 is requested
	 * either way.
	 */
	public final void removeSelected() {
		boolean removed;
		removed = host.selectedItems.removeElement(excludedList.getString(excludedList.getSelectedIndex()));
		if (removed) {
			excludedList.delete(excludedList.getSelectedIndex());
			updateCommands();
		}
		AppController.tryChangeState((short) 405, (short) 300);
	}

	/**
	 * Empties both the chosen steps and the list, then refreshes commands before the single text
	 * row is appended.
	 */
	public final void clearSelected() {
		host.selectedItems.removeAllElements();
		excludedList.deleteAll();
		updateCommands();
		// After a clear, the single entry left is this text, without the angle brackets used by
		// showStepList.
		excludedList.append(LocaleStrings.getString(156), null);
		AppController.tryChangeState((short) 407, (short) 303);
	}

	/**
	 * Move-up and delete apply only to a chosen step, so they are offered only when a row past row
	 * 0 is highlighted. Adding a command a list already holds has no effect in MIDP.
	 */
	public final void updateCommands() {
		if (excludedList.getSelectedIndex() > 0) {
			excludedList.addCommand(moveUpCommand);
			excludedList.addCommand(deleteCommand);
		} else {
			excludedList.removeCommand(moveUpCommand);
			excludedList.removeCommand(deleteCommand);
		}
	}

}
