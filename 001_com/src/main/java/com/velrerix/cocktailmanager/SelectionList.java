/*
 * Multiple-choice list with two modes driven by the AppController state. In state 36 it shows
 * flagged ingredients and, on select, copies the chosen entries into selectedItems and moves to
 * state 37. In state 135 it lists all cocktails and checks that one to four are chosen before
 * moving to state 92. Data comes from the controller's CocktailStore as flat arrays with three
 * slots per entry, and the list is shown only after tryChangeState accepts the move.
 */
package com.velrerix.cocktailmanager;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.velrerix.framework.utils.LocaleStrings;

public final class SelectionList extends List implements CommandListener {
	private Command selectCommand;
	private Command backCommand;
	private Command clearCommand;
	private Command confirmCommand;
	private CocktailStore dataStore;
	private static Display display;
	public Vector selectedItems;
	/**
	 * Maps each visible row to the start slot of its triple in the ingredient array; loadItems
	 * fills it and the select command reads it.
	 */
	public int[] itemIndexes;

	public SelectionList(final AppController appController) {
		super(null, List.MULTIPLE);
		selectedItems = new Vector();
		dataStore = AppController.getDataStore();
		selectCommand = new Command(LocaleStrings.getString(2), Command.SCREEN, 1);
		backCommand = new Command(LocaleStrings.getString(4), Command.BACK, 2);
		clearCommand = new Command(LocaleStrings.getString(3), Command.SCREEN, 2);
		confirmCommand = new Command(LocaleStrings.getString(23), Command.SCREEN, 2);
		this.setCommandListener(this);
		this.addCommand(backCommand);
		SelectionList.display = AppController.getDisplay();
	}

	public final int loadItems() {
		final String[] ingredientIndex = dataStore.getIngredientIndex();
		final int ingredientCount = dataStore.ingredientCount;
		int n = 0;
		// With no ingredients the current rows are left as they are and 0 is returned.
		if (ingredientCount > 0) {
			this.clearSelection();
			this.deleteAll();
			this.setTitle(LocaleStrings.getString(153));
			// ingredientCount is a slot count; the array is sized to it, which is more than the
			// number of rows that can be added.
			itemIndexes = new int[ingredientCount];
			// entries come in triples; only those flagged 1 in the third slot are listed
			for (int i = 0; i < ingredientCount; i += 3) {
				if (Integer.parseInt(ingredientIndex[i + 2]) == 1) {
					this.append("" + ingredientIndex[i + 1], null);
					// Example: with 9 slots where only the triples at 3 and 6 are flagged, rows 0
					// and 1 map to 3 and 6 and the method returns 2.
					itemIndexes[n++] = i;
				}
			}
		}
		return n;
	}

	public final void showSelectionMode() {
		this.removeCommand(confirmCommand);
		this.addCommand(selectCommand);
		this.addCommand(clearCommand);
		// The list is shown only if the controller accepts state 36 with 35 as the current state.
		if (AppController.tryChangeState((short) 36, (short) 35)) {
			SelectionList.display.setCurrent(this);
		}
	}

	public final void showAll() {
		final int cocktailCount;
		if ((cocktailCount = dataStore.cocktailCount) > 0) {
			this.clearSelection();
			this.removeCommand(selectCommand);
			this.removeCommand(clearCommand);
			this.deleteAll();
			final String[] cocktailIndex = dataStore.getCocktailIndex();
			this.setTitle(LocaleStrings.getString(13));
			// Every cocktail is listed by the name in slot 1 of its triple; no filter applies
			// here.
			for (int i = 0; i < cocktailCount; i += 3) {
				this.append(cocktailIndex[i + 1], null);
			}
			this.addCommand(confirmCommand);
			if (AppController.tryChangeState((short) 135, (short) 134)) {
				SelectionList.display.setCurrent(this);
			}
		} else {
			// With no cocktails the list is not shown and state 138 is requested instead.
			AppController.tryChangeState((short) 138, (short) 134);
		}
	}

	public final boolean hasSelection() {
		for (int size = this.size(), i = 0; i < size; ++i) {
			if (this.isSelected(i)) {
				return true;
			}
		}
		return false;
	}

	// stops counting once more than 4 entries are selected
	final int countSelected() {
		int n = 0;
		for (int size = this.size(), i = 0; i < size; ++i) {
			if (this.isSelected(i) && ++n > 4) {
				break;
			}
		}
		return n;
	}

	public final void clearSelection() {
		for (int size = this.size(), i = 0; i < size; ++i) {
			if (this.isSelected(i)) {
				this.setSelectedIndex(i, false);
			}
		}
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		try {
			// Ignores commands once the controller has reached shutdown state -99.
			if (AppController.state <= -99) {
				return;
			}
			switch (AppController.state) {
			case 36: {
				if (command == selectCommand) {
					if (this.hasSelection()) {
						selectedItems.removeAllElements();
						final String[] ingredientIndex = dataStore.ingredientIndex;
						for (int size = this.size(), i = 0; i < size; ++i) {
							if (this.isSelected(i)) {
								// Stores slot 0 of each selected ingredient's triple, found
								// through itemIndexes.
								selectedItems.addElement(ingredientIndex[itemIndexes[i]]);
							}
						}
						dataStore.getResults().removeAllElements();
						// Clears navigation slot 2 and sets the depth to 3 before results state 37
						// is entered.
						AppController.navStack[2][0] = 0;
						AppController.navStack[2][1] = 0;
						AppController.navDepth = 3;
						AppController.tryChangeState((short) 37, (short) 36);
					} else {
						// Selecting with nothing checked requests state 42.
						AppController.tryChangeState((short) 42, (short) 36);
					}
				} else if (command == backCommand) {
					AppController.navStack[2][0] = 0;
					AppController.navStack[2][1] = 0;
					AppController.navDepth = 1;
					if (AppController.tryChangeState((short) 32, (short) 36)) {
						// The row map and the results are dropped only if the move back to state
						// 32 succeeds.
						itemIndexes = null;
						dataStore.getResults().removeAllElements();
					}
				} else if (command == clearCommand) {
					this.clearSelection();
				}
				break;
			}
			case 135: {
				if (command == confirmCommand) {
					final int selected;
					// countSelected stops at 5, so this is true for any selection above four, and
					// an info alert naming the limit of 4 is shown.
					if ((selected = this.countSelected()) > 4) {
						AppController.alerts.showInfo((short) 135, (short) 140, LocaleStrings.getString(8),
								LocaleStrings.getString(152) + " " + 4);
						AppController.markTime();
					} else if (selected == 0) {
						// Zero selections go to state 42, one to four go to state 92, and back
						// goes to state 117.
						AppController.tryChangeState((short) 42, (short) 135);
					} else {
						AppController.tryChangeState((short) 92, (short) 135);
					}
				} else if (command == backCommand) {
					AppController.tryChangeState((short) 117, (short) 135);
				}
				break;
			}
			}
		} catch (Exception ex) {
		}
	}
}
