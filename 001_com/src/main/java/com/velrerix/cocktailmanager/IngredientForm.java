package com.velrerix.cocktailmanager;

import com.velrerix.framework.utils.LocaleStrings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * IngredientForm.java
 *
 *
 * Controls the forms used for data entered throughout the application. 
 */
public final class IngredientForm implements ItemCommandListener, CommandListener, ItemStateListener
{   
    Display display = AppController.getDisplay();

    //components
    private Form form;
    /**
     * Only saveCmd is created here; viewListCmd stays null until the constructor assigns it.
     */
    private Command viewListCmd, saveCmd = new Command(LocaleStrings.getString(35), Command.OK, 2);
    private Command deleteCmd = new Command(LocaleStrings.getString(5), Command.OK, 2);
    private Command deleteAllCmd = new Command(LocaleStrings.getString(45), Command.OK, 2);
    private Command helpCmd = new Command(LocaleStrings.getString(12), Command.OK, 2);
    private Command backCmd;
    private Command editCmd;
    private Command cancelCmd;
    private Command openCmd;

    //set whenever an item on the form changes
    public static boolean dirty = false;

    /**
     * Indicates the name of the selected item in a shopping list or in a shopping
     * list editor.
     */
    private String selectedName;

    /**
     * Indicates a selected record as an index.
     */
    private int selectedIndex;

    /**
     * Creates a new instance of Ingredient form.
     */
    public IngredientForm()
    {
	this.viewListCmd = new Command(LocaleStrings.getString(110), Command.OK, 2);
	this.openCmd = new Command(LocaleStrings.getString(210), Command.OK, 2);
	this.backCmd = new Command(LocaleStrings.getString(4), Command.BACK, 2);
	this.editCmd = new Command(LocaleStrings.getString(30), Command.OK, 2);
	// cancelCmd has type BACK with priority 3, so it ranks after backCmd and the OK commands when
	// the device lays out soft keys.
	this.cancelCmd = new Command(LocaleStrings.getString(19), Command.BACK, 3);

	this.form = new Form(LocaleStrings.getString(213));
	// Registering this as the item state listener is what sets dirty on every field edit.
	this.form.setItemStateListener(this);
	this.form.setCommandListener(this);
    }

    /**
     * Gets the form currently initialized and displayed by this controller.
     * @return the form displayed by this controller.
     */
    public final Form getForm()
    {
	return this.form;
    }

    /**
     * Refreshes the list of current drinks in the application's database.
     * This will be accomplished by finding and lising the names of each drink in 
     * the system.  The method will load a new ingredient data and update the 
     * cocktail list, and afterwards add all visible elements to the underlying form.
     */
    public final void refreshList()
    {
	//cleanup
	form.deleteAll();

	//reload all indexes
	int count = AppController.shoppingList.getCount();
	// Element a of names and of servings is assumed to describe the same cocktail; both arrays
	// must hold at least count entries.
	String[] names = AppController.shoppingList.getNames();
	int[] servings  = AppController.shoppingList.getAmounts();

	//get form dimension (approximately)
	int width = form.getWidth();

	//rebuild from indexes and recreate menu
	for (int a = 0; a < count; a++)
	{
	    // AppController.sb is shared and reused, so it is emptied before each row to stop the text of
	    // earlier rows from piling up.
	    AppController.sb.delete(0, AppController.sb.length());

	    // Each row is a Spacer followed by its item, so item k sits at form index 2k+1.
	    // focusSelected, removeRow, validateInputs and getQuantities all rely on this layout.
	    form.append(new Spacer(width, 5));

	    AppController.sb.append(LocaleStrings.getString(211)).append(": ").append(String.valueOf(servings[a]));
	    // The trailing newline is required, because the command handlers cut the cocktail name at
	    // the first '\n' of the label. A label with no newline would make substring throw.
	    StringItem item = new StringItem(names[a]+"\n", AppController.sb.toString());
	    item.addCommand(this.backCmd);
	    item.addCommand(this.editCmd);
	    item.addCommand(this.viewListCmd);
	    item.addCommand(this.openCmd);
	    item.addCommand(this.deleteCmd);
	    item.addCommand(this.deleteAllCmd);
	    item.addCommand(this.helpCmd);
	    item.setItemCommandListener(this);
	    form.append(item);
	}
    }

    /**
     * Used to rebuild the form used to edit ingredients.  This is called based on 
     * the current state of the cocktails in the database, and the current ingredients 
     * that were measured.  The menu will automatically be updated to relfect whatever 
     * was last stored in the database.
     */
    public final void rebuildEditor()
    {
	form.deleteAll();

	//cleanup before adding anything else
	System.gc();
	// This runs before the index is reloaded, so the lookup uses whatever index state was loaded
	// before this call.
	selectedIndex = AppController.shoppingList.indexOfName(selectedName);

	//load new index
	int count = AppController.shoppingList.getCount();
	String[] names = AppController.shoppingList.getNames();
	int[] servings  = AppController.shoppingList.getAmounts();

	//recreate menu
	for (int a = 0; a < count; a++)
	{
	    form.append(new Spacer(form.getWidth(), 5));
	    
	    // The field allows at most 3 numeric characters, so the largest quantity is 999. It is
	    // prefilled with the stored count.
	    TextField field = new TextField(names[a], String.valueOf(servings[a]), 3, TextField.NUMERIC);

	    int fieldLength = names[a].length();
	    
	    // Only short labels get a full-width, 50-pixel preferred size; longer labels keep the
	    // default layout.
	    if (fieldLength <= 15) //15 arbitrary
	    {
		field.setPreferredSize(form.getWidth(), 50);
	    }

	    field.addCommand(this.saveCmd);
	    field.addCommand(this.cancelCmd);
	    field.setItemCommandListener(this);
	    form.append(field);
	}
    }

    public final void focusSelected()
    {
	//each row is a spacer followed by its item
	int counter = (selectedIndex*2)+1;
	// For example, selectedIndex 2 focuses form index 5, which is the item after the third spacer.
	// setCurrentItem should also show the form, but some phones only move the focus with it.
	display.setCurrent(form);
	display.setCurrentItem(form.get(counter));
    }

    public final void setSelectedIndex(int i)
    {
	selectedIndex = i;
    }

    /**
     * Updates the selected index from the currently selected name.
     */
    public final void updateSelectedIndex()
    {
	selectedIndex = AppController.shoppingList.indexOfName(selectedName);
    }

    /**
     * Validates the input values entered by the user.  If any of the fields in the 
     * form fail any of the rules just below, invalid will be the result (false).
     *
     * Rules
     *
     * No field is zero length - no field can be empty
     * No field can be numeric and less than or equal to zero
     *
     * A field that cannot be parsed, such as a lone minus sign, fails the check too.
     *
     * @return true unless inputs fail the validation rules
     */
    public final boolean validateInputs()
    {
	boolean result = true;

	int componentCount = this.form.size();

	try
	{
	    // Only odd indexes hold the TextFields; the even indexes are spacers. The cast fails if
	    // the form holds the list view instead of the editor.
	    for (int a = 1; a < componentCount; a += 2)
	    {
		TextField field = (TextField)form.get(a);
		String numberAsString = field.getString();

		if (numberAsString.equals(""))
		{
		    return false;
		}

		// A value that cannot be parsed, or a failed cast, jumps to the catch and the method
		// returns false, as an empty or non-positive field does.
		int number = Integer.parseInt(numberAsString);

		if (number <= 0)
		{
		    return false;
		}
	    }
	}
	catch (Exception e)
	{
	    result = false;
	}

	return result;
    }

    /**
     * Gets the array of integers representing the quantities entered by the 
     * user in the editor fields.
     * @return the array of quantity values that were recorded by the user and 
     * parsed by this method
     */
    public final int[] getQuantities()
    {
	// The array is sized from the index count, not from the form. If the form holds more fields
	// than that, the write into quantities overflows.
	int count = AppController.shoppingList.getCount();
	int[] quantities = new int[count];
	int componentCount = form.size();

	for (int a = 1, b = 0; a < componentCount; a+=2, b++)
	{
	    TextField field = (TextField)form.get(a);

	    String stringAsNumber = field.getString();
	    // This throws NumberFormatException on empty text, so call validateInputs first.
	    int number = Integer.parseInt(stringAsNumber);

	    quantities[b] = number;
	}

	return quantities;
    }

    /**
     * Gets the selected name.
     * @return the selected name as a String.
     */
    public final String getSelectedName()
    {
	return selectedName;
    }

    public final void removeRow(int row)
    {
	//removes the spacer and the item of the row
	form.delete(row*2);
	// After the first delete the item shifts down into index row*2, so deleting the same index
	// again removes it. For row 1, index 2 is deleted twice.
	form.delete(row*2);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
	// No command is handled at the Displayable level. The only effect is this early return for
	// states at or below -99.
	if (AppController.state <= -99)
	{
	    return;
	}
    }

    public final void commandAction(Command command, Item item)
    {
	switch (AppController.state)
	{
	// State 193 is the list built by refreshList, whose items carry these commands.
	case 193:
	    if (command == this.backCmd)
	    {
		AppController.mode = -1;
		AppController.shoppingList.releaseArrays();
		AppController.tryChangeState((short) 17, (short) 193);
	    }
	    else if (command == this.editCmd)
	    {
		selectedName = item.getLabel();
		int control = selectedName.indexOf('\n');
		// The label is "name\n", so the cut keeps only the cocktail name.
		selectedName = selectedName.substring(0, control);
		AppController.tryChangeState((short) 197, (short) 193);
	    }
	    else if (command == this.deleteCmd)
	    {
		selectedName = item.getLabel();
		int control = selectedName.indexOf('\n');
		selectedName = selectedName.substring(0, control);
		AppController.tryChangeState((short) 207, (short) 193);
	    }
	    else if (command == this.deleteAllCmd)
	    {
		AppController.tryChangeState((short) 209, (short) 193);
	    }
	    else if (command == this.viewListCmd)
	    {
		// waitState records where to come back to after state 225.
		AppController.waitState = 193;
		AppController.tryChangeState((short) 225, (short) 193);
	    }
	    else if (command == this.openCmd)
	    {
		//open and go to shopping list
		AppController.mode = 7;
		// The navigation stack is cleared before pushing, so the shopping list opens with a single
		// entry.
		AppController.clearNav();

		//retrieve name
		int control = item.getLabel().indexOf('\n');
		selectedName = item.getLabel().substring(0, control);
		int index = AppController.shoppingList.findIdByName(selectedName);

		//save current index
		AppController.pushNav(ShoppingListStore.currentIndex, index, false);

		AppController.tryChangeState((short) 22, (short) 193);
	    }
	    else if (command == this.helpCmd)
	    {
		// These are LocaleStrings ids for the help entries.
		short[] ids = { 111, 112, 113, 97 };

		SettingsForm.getInstance().showHelp(ids, AppController.state);
	    }
	    break;

	case 198:
	    // The editor field labels are plain names with no '\n', so no cut is needed in this state.
	    selectedName = item.getLabel();

	    if (command == this.backCmd || command == this.cancelCmd)
	    {
		// If every index loads, the next state is 200; otherwise it is 199.
		if (AppController.shoppingList.isDirty())
		{
		    AppController.tryChangeState((short) 200, (short) 198);
		}
		else
		{
		    AppController.tryChangeState((short) 199, (short) 198);
		}
	    }
	    else if (command == this.saveCmd)
	    {
		AppController.waitState = 198;
		AppController.tryChangeState((short) 202, (short) 198);
	    }
	    break;
	}
    }

    public final void itemStateChanged(Item i)
    {
	// dirty is static and set on any change in any instance. This class never clears it.
	dirty = true;
    }
}
