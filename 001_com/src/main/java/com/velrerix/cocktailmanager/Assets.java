/*
 * Builds and drives the cocktail screens: the recipe detail and image views, the add and edit
 * recipe form with its ingredient, step and name sub-forms, the shopping-list summary with its MMS
 * composer, and a prefix search over the current list. One instance creates four forms plus the
 * shared commands and items, and acts as the command, item-command and item-state listener for
 * them. Handlers switch on AppController.state and mostly just request a transition with
 * AppController.tryChangeState(next, current); long-running outcomes are reported to the loader
 * through setPendingValue or requestPause. Text is assembled in the shared AppController.sb
 * buffer, so a method that fills it overwrites whatever an earlier method left there.
 */
package com.velrerix.cocktailmanager;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreFullException;

import com.velrerix.framework.utils.LocaleStrings;

public final class Assets implements CommandListener, ItemCommandListener, ItemStateListener {
    /**
     * Supplies the items and selectedItems vectors that hold the ingredient inputs and step texts
     * while a recipe is being edited, and the engine that gives unit labels.
     */
    private AppController controller;
    private Display display;
    /**
     * Loader used only by showEditForm to report whether the form was built: requestPause on
     * success, pending value 2 on failure.
     */
    private CocktailWorker worker;
    private CocktailStore recipeStore;

    /**
     * editForm holds the recipe editor, the rename form and the MMS composer. listForm is reused
     * for the image view, the new-name form, the ingredient list, the step and ingredient entry
     * forms, the note form and the cocktail summary. detailForm shows recipe details and the
     * shopping summary. Each show method clears the form and rebuilds its commands before reuse.
     */
    public Form editForm;
    public Form listForm;
    public Form detailForm;
    public Form searchForm;

    /**
     * These commands and the items below are static, yet the constructor assigns them.
     * Constructing another instance replaces them, and the handlers compare commands by identity,
     * so forms still holding the older objects would stop matching.
     */
    public static Command backCommand;
    public static Command detailsCommand;
    public static Command rateCommand;
    public static Command editCommand;
    public static Command addToShoppingListCommand;
    public static Command helpCommand;
    public static Command mmsCommand;
    public static Command deleteCommand;
    public static Command bluetoothCommand;
    public static Command selectCommand;
    public static Command filterCommand;
    public static Command clearImageCommand;
    public static Command confirmCommand;
    public static Command saveIngredientsCommand;
    public static Command deleteAllCommand;
    public static Command addIngredientCommand;
    public static Command cancelCommand;
    public static Command sendCocktailCommand;
    public static Command removeItemCommand;
    public static Command removeAllItemsCommand;
    public static Command previousCommand;
    public static Command nextCommand;

    /**
     * coverImage is the picture slot of the edit form, but showImage replaces it with a new item
     * for the image view. pendingImage is the image chosen for the recipe being edited, and it is
     * reset when an edit starts.
     */
    public static ImageItem coverImage;
    public static ImageItem detailImage;
    public static Image pendingImage;

    public static TextField newNameField;
    public static TextField renameField;
    public static TextField nameField;
    public static TextField descriptionField;
    public static TextField valueField;
    public static StringItem addIngredientLabel;
    public static StringItem addStepLabel;
    public static StringItem imageLabel;
    public static StringItem categoryLabel;
    public static StringItem categoryValue;
    public static StringItem ingredientsLabel;
    public static StringItem ingredientsValue;
    public static StringItem descriptionLabel;
    public static StringItem descriptionValue;
    public static StringItem stepsLabel;
    public static StringItem stepsValue;
    public static ChoiceGroup categoryGroup;
    public static ChoiceGroup unitGroup;
    public static ChoiceGroup typeGroup;
    /**
     * Characters that validateField rejects in recipe names and rename fields, and only in those
     * fields.
     */
    public static char[] forbiddenChars = new char[]{'.', '\"', '\'', '/', '\\', '?', '*', ':', '\n', '<', '>'};
    /**
     * Text for the alert shown after the next state change. It is set before the change is
     * requested.
     */
    public static String message;
    /**
     * Ingredient text field whose remove command was chosen in state 255. deletePendingItem later
     * finds it in controller.items and removes it.
     */
    private Item pendingItem;
    public TextField phoneNumberField;
    public TextField subjectField;
    public StringItem noteItem;
    public StringItem byteCountItem;
    public StringItem summaryItem;
    private Command addNoteCommand;
    private Command sendListCommand;
    public TextField noteField;
    /**
     * Bracketed prompt shown in noteItem when no note has been entered. The cancel path of the
     * note form compares against it to tell a real note from the prompt.
     */
    public String placeholderText;
    public static TextField searchText;

    /**
     * Results of findInList, compared by the search handler in state 390.
     */
    public byte matchNone = 0;
    public byte matchFound = 1;
    public byte matchEmpty = 2;

    /**
     * Reads the display, the data store and the loader from the controller, so those must already
     * exist. The search form gets its command listener only later, in showFindForm, and only the
     * edit form reports item state changes, which itemStateChanged uses for the type choice.
     */
    public Assets(AppController controller) {
        this.controller = controller;

        display = AppController.getDisplay();
        recipeStore = AppController.getDataStore();
        worker = controller.getLoaderInstance();
        editForm = new Form("");
        listForm = new Form("");
        detailForm = new Form("");
        // No back command is added to searchForm; it leaves through filter or cancel, both handled
        // in state 390.
        searchForm = new Form(LocaleStrings.getString(11));
        editForm.setCommandListener(this);
        listForm.setCommandListener(this);
        detailForm.setCommandListener(this);
        editForm.setItemStateListener(this);

        // Within a command type, a lower priority value marks the more important command. The back
        // command has priority 1 and the cancel command 10.
        backCommand = new Command(LocaleStrings.getString(4), Command.BACK, 1);
        cancelCommand = new Command(LocaleStrings.getString(19), Command.CANCEL, 10);
        detailsCommand = new Command(LocaleStrings.getString(42), Command.OK, 1);
        deleteCommand = new Command(LocaleStrings.getString(5), Command.OK, 4);
        removeItemCommand = new Command(LocaleStrings.getString(238), Command.OK, 4);
        removeAllItemsCommand = new Command(LocaleStrings.getString(239), Command.OK, 5);
        rateCommand = new Command(LocaleStrings.getString(78), Command.OK, 1);
        editCommand = new Command(LocaleStrings.getString(30), Command.OK, 2);
        addToShoppingListCommand = new Command(LocaleStrings.getString(109), Command.OK, 2);
        helpCommand = new Command(LocaleStrings.getString(12), Command.OK, 5);
        mmsCommand = new Command(LocaleStrings.getString(48), Command.OK, 2);
        bluetoothCommand = new Command(LocaleStrings.getString(166), Command.OK, 2);
        addNoteCommand = new Command(LocaleStrings.getString(230), Command.OK, 1);
        sendListCommand = new Command(LocaleStrings.getString(23), Command.OK, 1);
        sendCocktailCommand = new Command(LocaleStrings.getString(34), Command.OK, 1);
        filterCommand = new Command(LocaleStrings.getString(2), Command.OK, 0);
        previousCommand = new Command(LocaleStrings.getString(10), Command.SCREEN, 2);
        nextCommand = new Command(LocaleStrings.getString(17), Command.SCREEN, 3);

        // Forms start with back. Methods that need cancel instead remove back themselves, because
        // removeAllCommands leaves it in place, and restoreBackCommand swaps the two again.
        detailForm.addCommand(backCommand);
        listForm.addCommand(backCommand);
        editForm.addCommand(backCommand);

        categoryLabel = new StringItem(null, null);
        categoryLabel.setFont(Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL));
        categoryLabel.setText(LocaleStrings.getString(14));

        categoryValue = new StringItem(null, null);

        ingredientsLabel = new StringItem(null, null);
        ingredientsLabel.setFont(Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL));
        ingredientsLabel.setText(LocaleStrings.getString(153));
        ingredientsValue = new StringItem(null, null);

        descriptionLabel = new StringItem(null, null);
        descriptionLabel.setFont(Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL));
        descriptionLabel.setText(LocaleStrings.getString(18));
        descriptionValue = new StringItem(null, null);

        stepsLabel = new StringItem(null, null);
        stepsLabel.setFont(Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL));
        stepsLabel.setText(LocaleStrings.getString(155));
        stepsValue = new StringItem(null, null);

        renameField = new TextField(LocaleStrings.getString(148), "", 18, TextField.ANY);

        valueField = new TextField("", "", 20, TextField.ANY);

        // confirmCommand and saveIngredientsCommand share one label but are separate objects, so
        // the handler in state 255 can tell saving the ingredient list apart from confirming other
        // forms.
        selectCommand = new Command(LocaleStrings.getString(32), Command.OK, 0);
        confirmCommand = new Command(LocaleStrings.getString(35), Command.OK, 1);
        saveIngredientsCommand = new Command(LocaleStrings.getString(35), Command.OK, 0);

        deleteAllCommand = new Command(LocaleStrings.getString(45), Command.OK, 5);
        addIngredientCommand = new Command(LocaleStrings.getString(154), Command.OK, 3);

        // The trailing asterisk marks a required part, matching the name and type labels. The
        // select command on these button items is routed through commandAction(Command, Item) in
        // state 253.
        addIngredientLabel = new StringItem("", (LocaleStrings.getString(154)) + " *", Item.BUTTON);
        addIngredientLabel.addCommand(selectCommand);
        addIngredientLabel.setItemCommandListener(this);

        addStepLabel = new StringItem("", (LocaleStrings.getString(156)), Item.BUTTON);
        addStepLabel.addCommand(selectCommand);
        addStepLabel.setItemCommandListener(this);

        // No command is attached yet. showEditForm adds clearImageCommand each time the editor is
        // built.
        imageLabel = new StringItem("", LocaleStrings.getString(33), Item.BUTTON);
        imageLabel.setItemCommandListener(this);
        coverImage = new ImageItem("", null, ImageItem.LAYOUT_DEFAULT, LocaleStrings.getString(164));
        coverImage.setItemCommandListener(this);

        // Note field for the MMS, limited to 100 characters. showNoteForm empties it each time the
        // note form opens.
        noteField = new TextField(LocaleStrings.getString(229), " ", 100, TextField.ANY);
    }

    /**
     * Replaces the static coverImage with a fresh item for the current cocktail's picture, so the
     * edit form's image slot must be set up again by showEditForm before it is used. Details,
     * back, previous and next are then handled in state 29, where previous and next step through
     * navigate.
     */
    public final void showImage() {
        this.listForm.deleteAll();
        this.removeAllCommands(this.listForm);

        CocktailData cocktail = recipeStore.getCurrent();
        this.listForm.setTitle(cocktail.getName());

        this.coverImage = new ImageItem(null, cocktail.getImage(), ImageItem.LAYOUT_DEFAULT, cocktail.getName());
        this.listForm.append(this.coverImage);
        this.listForm.addCommand(detailsCommand);
        this.listForm.addCommand(previousCommand);
        this.listForm.addCommand(nextCommand);

        display.setCurrent(this.listForm);
    }

    /**
     * Rebuilds detailForm for the current cocktail from scratch. It adds a section only when its
     * data is present: category, ingredients, description, then steps. It chooses the command set,
     * then requests the change from state 30 to state 31 and records the time. listForm is also
     * emptied, which drops any image view built by showImage.
     */
    public final void showDetail() {

        // Clears the flag that the details command sets in states 27 and 28, so it starts unset
        // once the details are on screen.
        AppController.mainCanvas.confirmPending = false;
        int w = detailForm.getWidth();
        this.listForm.deleteAll();
        this.detailForm.deleteAll();
        this.removeAllCommands(this.detailForm);

        CocktailData cocktail = recipeStore.getCurrent();

        this.detailForm.append(new Spacer(w, 2));

        this.detailImage = new ImageItem("", null, ImageItem.LAYOUT_CENTER, "");
        this.detailForm.append(this.detailImage);
        this.detailForm.append(new Spacer(w, 2));
        // A non-zero kind selects a picture by kind minus one. For example, kind 3 uses
        // cocktailImages[2]. If that lookup fails, the image slot stays empty, and kind 0 uses the
        // logo.
        if (cocktail.getKind() != 0) {
            try {
                this.detailImage.setImage(AppController.cocktailImages[cocktail.getKind() - 1]);
            } catch (Exception ex) {
            }
        } else {
            this.detailImage.setImage(AppController.logoImage);
        }
        this.detailForm.setTitle(cocktail.getName());
        // The section under the category heading shows getDescription, and the section under the
        // description heading further down shows getSubtitle.
        if (cocktail.getDescription() != null) {
            this.detailForm.append(this.categoryLabel);
            this.detailForm.append(new Spacer(w, 2));
            this.categoryValue.setFont(Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            this.categoryValue.setText(cocktail.getDescription());
            this.detailForm.append(this.categoryValue);
            this.detailForm.append(new Spacer(w, 2));
        }

        if (cocktail.items != null) {
            if (cocktail.items.length > 0) {

                this.detailForm.append(this.ingredientsLabel);
                this.detailForm.append(new Spacer(w, 2));
                this.ingredientsValue.setFont(Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // formatIngredients writes the result into AppController.sb. The text is copied
                // into the item at once, because the steps section below clears and reuses the
                // same buffer.
                this.ingredientsValue.setText(this.formatIngredients(cocktail.items));
                this.detailForm.append(this.ingredientsValue);
                this.detailForm.append(new Spacer(w, 2));
            }
        }

        if (cocktail.getSubtitle() != null) {
            if (cocktail.getSubtitle().length() != 0) {

                this.detailForm.append(this.descriptionLabel);
                this.detailForm.append(new Spacer(w, 2));

                this.descriptionValue.setFont(Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                this.descriptionValue.setText(this.recipeStore.getCurrent().getSubtitle());

                this.detailForm.append(this.descriptionValue);
                this.detailForm.append(new Spacer(w, 2));
            }
        }

        if (cocktail.names != null) {
            if (cocktail.names.length > 0) {

                // Steps are joined with newlines and no trailing newline. For example, {"Shake",
                // "Strain"} becomes "Shake\nStrain".
                String[] s = cocktail.names;

                int length = s.length;

                AppController.sb.delete(0, AppController.sb.length());

                for (int i = 0; i < length; ++i) {
                    AppController.sb.append(s[i]);
                    if (i != length - 1) {
                        AppController.sb.append("\n");
                    }
                }

                this.detailForm.append(this.stepsLabel);
                this.detailForm.append(new Spacer(w, 2));
                this.stepsValue.setFont(Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                this.stepsValue.setText(AppController.sb.toString());
                this.detailForm.append(this.stepsValue);
            }
        }

        /*
         * Show the command options based on the current mode and the cocktail's flag value.
         */
        if (AppController.mode != 7) {
            // Outside mode 7, edit is offered only when the cocktail's flag is 7, the same value
            // saveCocktail passes to findCategoryEntry and importCocktails for recipes created
            // here. MMS is added only when the device reports MMS support.
            this.detailForm.addCommand(rateCommand);
            this.detailForm.addCommand(addToShoppingListCommand);
            this.detailForm.addCommand(bluetoothCommand);

            if (cocktail.getFlag() == 7) {
                this.detailForm.addCommand(editCommand);
            }

            this.detailForm.addCommand(deleteCommand);
            this.detailForm.addCommand(helpCommand);
            if (AppController.mmsAvailable) {
                this.detailForm.addCommand(mmsCommand);
            }

        } else {
            // Mode 7 offers only help and add to shopping list.
            this.detailForm.addCommand(helpCommand);
            this.detailForm.addCommand(addToShoppingListCommand);
        }

        CocktailMenuScreens.mode = 1;
        display.setCurrent(detailForm);

        // The form is already current when the transition is requested, so a refused change leaves
        // the details shown in the previous state.
        AppController.tryChangeState((short) 31, (short) 30);
        AppController.markTime();

    }

    /**
     * Returns one line per ingredient, joined by ";\n" with no separator after the last, and
     * leaves the text in AppController.sb. An empty array gives "". An empty label gives just the
     * item text. Type 1 and 2 labels print as amount, unit label, then text, using the engine's
     * primary or secondary unit. Type 3 prints the raw label, then the text, with no unit. For
     * example, type 1 with label "2" and text "Rum" gives toPlainString("2"), the primary unit and
     * "Rum".
     */
    public final String formatIngredients(ItemData[] items) {
        AppController.sb.delete(0, AppController.sb.length());
        int length = items.length;
        for (int i = 0; i < length; ++i) {
            String label = items[i].getLabel();
            int len = label.length();
            if (len == 0) {
                AppController.sb.append(items[i].getText());
            } else {
                // Any other type code with a non-empty label adds nothing for that item, yet the
                // separator is still appended.
                switch (items[i].getTypeCode()) {
                    case 1:
                        try {
                            // Integer parsing is tried first, then float, and a label that is
                            // neither still prints with its unit. Type 1 hides the amount only for
                            // an integer exactly 0, so "-1" prints, while "0.0" and negative
                            // floats print the text alone.
                            int qty = Integer.parseInt(label);
                            if (qty == 0) {
                                AppController.sb.append(items[i].getText());
                            } else {
                                AppController.sb.append(ShoppingListStore.toPlainString(label) + " ");
                                AppController.sb.append(controller.getEngine().getPrimaryUnitLabel() + " ").append(items[i].getText());
                            }
                        } catch (Exception e) {
                            try {
                                float qty = Float.parseFloat(label);
                                if (qty <= 0.0F) {
                                    AppController.sb.append(items[i].getText());
                                } else {
                                    AppController.sb.append(ShoppingListStore.toPlainString(label) + " ");
                                    AppController.sb.append(controller.getEngine().getPrimaryUnitLabel() + " ").append(items[i].getText());
                                }
                            } catch (Exception ex) {
                                AppController.sb.append(ShoppingListStore.toPlainString(label) + " ");
                                AppController.sb.append(controller.getEngine().getPrimaryUnitLabel() + " ").append(items[i].getText());
                            }
                        }
                        break;
                    case 2:
                        try {
                            // Unlike type 1, a non-positive integer here also hides the amount.
                            // For example, "-2" prints only the item text.
                            int qty = Integer.parseInt(label);
                            if (qty <= 0) {
                                AppController.sb.append(items[i].getText());
                            } else {
                                AppController.sb.append(ShoppingListStore.toPlainString(label) + " ");
                                AppController.sb.append(controller.getEngine().getSecondaryUnitLabel() + " ").append(items[i].getText());
                            }
                        } catch (Exception e) {
                            try {
                                float qty = Float.parseFloat(label);
                                if (qty <= 0.0F) {
                                    AppController.sb.append(items[i].getText());
                                } else {
                                    AppController.sb.append(ShoppingListStore.toPlainString(label) + " ");
                                    AppController.sb.append(controller.getEngine().getSecondaryUnitLabel() + " ").append(items[i].getText());
                                }
                            } catch (Exception ex) {
                                AppController.sb.append(ShoppingListStore.toPlainString(label) + " ");
                                AppController.sb.append(controller.getEngine().getSecondaryUnitLabel() + " ").append(items[i].getText());
                            }
                        }
                        break;
                    case 3:
                        try {
                            // Type 3 uses the label verbatim, not toPlainString. For example, "a
                            // pinch" fails parsing and gives "a pinch Salt", while "0" gives just
                            // "Salt".
                            int q = Integer.parseInt(label);
                            if (q == 0) {
                                AppController.sb.append(items[i].getText());
                            } else {
                                AppController.sb.append(label + " ");
                                AppController.sb.append(items[i].getText());
                            }
                        } catch (Exception e) {
                            AppController.sb.append(label + " ");
                            AppController.sb.append(items[i].getText());
                        }
                        break;
                    default:
                        break;
                }
            }
            if (i != length - 1) {
                AppController.sb.append(";\n");
            }
        }
        return AppController.sb.toString();
    }

    /**
     * Opens the rename form on editForm with the name currently selected in browseList, and shows
     * it only if the change to state 337 is accepted. The case for state 337 in commandAction
     * validates the entry and, on cancel, restores back in place of cancel.
     */
    public final void showEditNameForm() {
        this.removeAllCommands(this.editForm);

        // removeAllCommands removes cancel but not back, so back is removed explicitly here and
        // cancel takes its place.
        this.editForm.removeCommand(backCommand);
        this.editForm.addCommand(cancelCommand);

        this.editForm.deleteAll();
        this.editForm.setTitle(LocaleStrings.getString(147));

        this.renameField.setString(AppController.menus.browseList.getString(AppController.menus.selectedIndex));
        this.editForm.append(this.renameField);

        this.editForm.addCommand(confirmCommand);

        if (AppController.tryChangeState((short) 337, (short) 336)) {
            this.display.setCurrent(this.editForm);
        }

    }

    /**
     * Builds a new text field on every call, so text typed into an earlier new-name form never
     * carries over. confirm and cancel for it are handled in state 347.
     */
    public final void showNewNameForm() {

        this.removeAllCommands(this.listForm);

        this.listForm.deleteAll();

        this.listForm.removeCommand(backCommand);
        this.listForm.addCommand(cancelCommand);

        this.newNameField = new TextField(LocaleStrings.getString(148), "", 18, TextField.ANY);
        this.listForm.setTitle(LocaleStrings.getString(146));
        this.listForm.append(this.newNameField);

        this.listForm.addCommand(confirmCommand);

        if (AppController.tryChangeState((short) 347, (short) 346)) {
            this.display.setCurrent(this.listForm);
        }
    }

    /**
     * Maps validateField's result: 0 requests state 348, -1 (empty) shows the info alert with
     * message 85, and -2 (a forbidden character) shows message 64. Both alerts return to state
     * 398. newNameField carries the label that validateField checks for forbidden characters.
     */
    public final void validateNewName() {
        byte r = this.validateField(this.newNameField);
        if (r == 0) {
            AppController.tryChangeState((short) 348, (short) 398);
            return;
        }
        if (r == -1) {
            AppController.alerts.showInfo((short) 398, (short) 345, LocaleStrings.getString(37), LocaleStrings.getString(85));
            return;
        }
        if (r == -2) {
            AppController.alerts.showInfo((short) 398, (short) 364, LocaleStrings.getString(37), LocaleStrings.getString(64));
        }
    }

    /**
     * Moves one entry back when direction is true and forward otherwise, then records the new
     * position and record id in AppController.navStack. It requests state 22 when the move stays
     * in range and state 29 when it would leave the list. For example, position 0 with previous
     * gives -1, which is out of range. The source depends on the mode: mode 1 uses cocktailList
     * and navStack row 0, mode 7 uses the shopping list and row navDepth, and other modes use the
     * results vector and row 3.
     */
    final void navigate(boolean direction, short nextState) {
        int depth = 1;
        if (direction) {
            depth = -1;
        }

        int level;
        if (AppController.mode == 1) {
            level = AppController.navStack[0][0] + depth;
        } else if (AppController.mode == 7) {
            level = AppController.navStack[AppController.navDepth][0] + depth;
        } else {
            level = AppController.navStack[3][0] + depth;
        }

        if (AppController.mode == 1) {
            if (level >= 0 && level <= AppController.menus.cocktailList.size() - 1) {
                String[] index = recipeStore.cocktailIndex;
                // recipeStore.cocktailIndex holds three strings per cocktail, and the first of
                // each triple is parsed as the id. For example, position 2 reads index[6].
                int rows = Integer.parseInt(index[level * 3]);
                if (AppController.mode == 1) {
                    AppController.navStack[0][0] = level;
                    AppController.navStack[0][1] = rows;
                    AppController.tryChangeState((short) 22, nextState);
                } else {
                    AppController.navStack[3][0] = level;
                    AppController.navStack[3][1] = rows;
                    AppController.tryChangeState((short) 22, nextState);
                }
                return;
            }
            AppController.tryChangeState((short) 29, nextState);
            return;
        }

        if (AppController.mode == 7) {
            if (level >= 0 && level <= AppController.shoppingList.getCount() - 1) {
                int selection;
                if (direction) {
                    // The shopping list supplies the id of the neighbouring entry itself, and only
                    // the position comes from navStack.
                    selection = AppController.shoppingList.previousId();
                } else {
                    selection = AppController.shoppingList.nextId();
                }
                AppController.navStack[AppController.navDepth][0] = level;
                AppController.navStack[AppController.navDepth][1] = selection;
                AppController.tryChangeState((short) 22, nextState);
                return;
            }
            AppController.tryChangeState((short) 29, nextState);
            return;
        }

        Vector allResults = recipeStore.getResults();
        // Result entries and resultList rows share positions, so the same level indexes both.
        if (level >= 0 && level <= allResults.size() - 1) {
            String indexEntry = (String) allResults.elementAt(level);

            // The id follows the second "~#~" separator of the entry
            int left = indexEntry.indexOf("~#~") + "~#~".length();
            // The search for the second separator starts after the first one. For example,
            // "Mojito~#~x~#~42" finds the first separator at 6, so left is 9. The next separator
            // is found at 10, and the slice from 13 is "42", which is parsed into navStack[3][1].
            String slice = indexEntry.substring(indexEntry.indexOf("~#~", left) + "~#~".length());

            AppController.navStack[3][0] = AppController.navStack[AppController.navDepth][0] + depth;
            AppController.navStack[3][1] = Integer.parseInt(slice);

            AppController.menus.resultList.setSelectedIndex(AppController.navStack[AppController.navDepth][0], true);

            AppController.tryChangeState((short) 22, nextState);
            return;
        }
        AppController.tryChangeState((short) 29, nextState);
    }

    /**
     * oldRating is the earlier rating and rating the current one. Going from 0 to positive marks
     * the entry with the selected-flags image and one leading space. Going from positive to 0
     * removes the image and uses two leading spaces. Other combinations leave the entry unchanged.
     */
    final void updateCategoryEntry(byte oldRating, byte rating, int index) {

        // Reads the name from recipeStore.getCurrent(), so it must run before the current cocktail
        // is cleared, as goBack does by calling clearCurrent only at the end.
        if ((oldRating == 0) && (rating > 0)) {
            AppController.menus.resultList.set(index, " " + this.recipeStore.getCurrent().getName(), AppController.sampledIcon);
            return;
        }
        if ((oldRating > 0) && (rating == 0)) {
            AppController.menus.resultList.set(index, "  " + this.recipeStore.getCurrent().getName(), null);
        }

    }

    /**
     * Removing commands the form does not hold has no effect, so this can be used on any form
     * before adding a fresh command set. backCommand and the static commands not listed here are
     * left in place.
     */
    public final void removeAllCommands(Displayable display) {
        display.removeCommand(detailsCommand);
        display.removeCommand(rateCommand);
        display.removeCommand(editCommand);
        display.removeCommand(helpCommand);
        display.removeCommand(addToShoppingListCommand);
        display.removeCommand(confirmCommand);
        display.removeCommand(saveIngredientsCommand);
        display.removeCommand(addIngredientCommand);
        display.removeCommand(deleteCommand);
        display.removeCommand(deleteAllCommand);
        display.removeCommand(bluetoothCommand);
        display.removeCommand(sendListCommand);
        display.removeCommand(cancelCommand);
        display.removeCommand(sendCocktailCommand);
        display.removeCommand(addNoteCommand);
        display.removeCommand(removeItemCommand);
        display.removeCommand(removeAllItemsCommand);
        display.removeCommand(previousCommand);
        display.removeCommand(nextCommand);
        display.removeCommand(mmsCommand);
    }

    /**
     * Returns 0 when the form was built and -3 on any failure, such as a non-numeric amount in
     * data[i][2]. Summed ingredients print their amount and unit only when the amount is positive.
     * When neither base nor extra items exist, only the no-data string is shown.
     */
    public final byte showShoppingSummary(boolean isOnline) {
        // The form is filled but not made current, and no state change is requested. The caller
        // does both after checking the return value.
        this.detailForm.deleteAll();
        this.removeAllCommands(this.detailForm);
        this.detailForm.setTitle(LocaleStrings.getString(89));
        this.detailForm.addCommand(helpCommand);
        if (AppController.mmsAvailable) {
            this.detailForm.addCommand(mmsCommand);
        }

        try {
            // Rows are indexed up to getRowCount(). Reading a row or parsing data[i][2] throws if
            // the rows do not match, and that lands in the catch that returns -3.
            String[][] data = AppController.shoppingList.buildRows();

            AppController.sb.delete(0, AppController.sb.length());

            int baseItems = AppController.shoppingList.getRowCount();
            int customItems = AppController.shoppingList.getSkippedCount();

            boolean hasCustom = false;
            this.detailForm.append(new Spacer(this.detailForm.getWidth(), 4));

            if (baseItems > 0) {
                for (int i = 0; i < baseItems; ++i) {
                    // Each row prints its name, then, for a positive amount, a new line with the
                    // amount and the unit from column 4. For example, {"Lime", ..., "2", ...,
                    // "pcs"} gives "Lime: \n" followed by toPlainString("2"), " pcs" and "\n". A
                    // blank line closes the block.
                    AppController.sb.append(data[i][0]);

                    if (Double.parseDouble(data[i][2]) > 0) {
                        AppController.sb.append(": ").append("\n").append(ShoppingListStore.toPlainString(data[i][2])).append(" ").append(data[i][4]);
                    }

                    AppController.sb.append("\n");
                }
                AppController.sb.append("\n");
                hasCustom = true;
            }

            if (customItems > 0) {
                // Names that could not be summed are listed after the summed rows, one per line.
                Vector extras = AppController.shoppingList.getUnresolvedNames();
                int length = extras.size();
                for (int i = 0; i < length; ++i) {
                    AppController.sb.append(extras.elementAt(i)).append("\n");
                }
                hasCustom = true;
            }
            // hasCustom is set by either block, so it means anything was listed. AppController.sb
            // keeps the whole summary text, which showShoppingListMmsForm and the note handler in
            // state 240 read back.
            if (hasCustom) {
                StringItem subtitle = new StringItem("", "");
                subtitle.setFont(Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL));
                subtitle.setText(LocaleStrings.getString(209));
                this.detailForm.append(subtitle);
                this.detailForm.append(new Spacer(this.detailForm.getWidth(), 2));
                StringItem info = new StringItem("", "");
                info.setFont(Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                info.setText(LocaleStrings.passThrough(AppController.sb.toString()));
                this.detailForm.append(info);
            } else {
                this.detailForm.append(LocaleStrings.getString(174));
            }
            return 0;
        } catch (Exception ex) {
            return -3;
        }
    }

    /**
     * Lays out the MMS composer on editForm using whatever AppController.sb holds, which is
     * expected to be the summary built by showShoppingSummary. Fields are created on first use and
     * reset on later calls. The method neither shows the form nor changes state, and send and add
     * note are handled in state 239.
     */
    public final void showShoppingListMmsForm() {
        this.editForm.deleteAll();

        this.editForm.setTitle(LocaleStrings.getString(48));
        this.removeAllCommands(this.editForm);

        this.editForm.append(new Spacer(this.editForm.getWidth(), 3));
        if (this.subjectField == null) {
            this.subjectField = new TextField(LocaleStrings.getString(29), "", 20, TextField.ANY);
        } else {
            this.subjectField.setString("");
        }
        this.editForm.append(this.subjectField);

        this.editForm.append(new Spacer(this.editForm.getWidth(), 3));
        if (this.phoneNumberField == null) {
            this.phoneNumberField = new TextField(LocaleStrings.getString(28), "", 20, TextField.NUMERIC);
        } else {
            this.phoneNumberField.setString(null);
        }
        this.editForm.append(this.phoneNumberField);

        this.editForm.append(new Spacer(this.editForm.getWidth(), 3));
        if (this.byteCountItem == null) {
            try {
                // The size is counted in UTF-8 bytes, falling back to the platform's default
                // encoding if UTF-8 is unsupported. For example, "Lime" counts 4 and "é" counts 2
                // in UTF-8.
                this.byteCountItem = new StringItem(LocaleStrings.getString(25), String.valueOf(AppController.sb.toString().getBytes("UTF-8").length) + " " + LocaleStrings.getString(22));
            } catch (UnsupportedEncodingException ued) {
                this.byteCountItem = new StringItem(LocaleStrings.getString(25), String.valueOf(AppController.sb.toString().getBytes().length) + " " + LocaleStrings.getString(22));
            }
        } else {
            try {
                this.byteCountItem.setText(String.valueOf(AppController.sb.toString().getBytes("UTF-8").length) + " " + LocaleStrings.getString(22));
            } catch (UnsupportedEncodingException ued) {
                this.byteCountItem.setText(String.valueOf(AppController.sb.toString().getBytes().length) + " " + LocaleStrings.getString(22));
            }
        }
        this.editForm.append(this.byteCountItem);

        this.editForm.append(new Spacer(this.editForm.getWidth(), 3));
        // The prompt is rebuilt on every call and stored, because the note handlers in state 240
        // compare noteItem's text against it.
        this.placeholderText = "< ".concat(LocaleStrings.getString(230)).concat(" >");
        if (this.noteItem == null) {
            this.noteItem = new StringItem(LocaleStrings.getString(229), this.placeholderText);
        } else {
            this.noteItem.setText(this.placeholderText);
        }
        this.editForm.append(this.noteItem);

        this.editForm.append(new Spacer(this.editForm.getWidth(), 3));
        if (this.summaryItem == null) {
            this.summaryItem = new StringItem(LocaleStrings.getString(89), AppController.sb.toString());
        } else {
            this.summaryItem.setText(AppController.sb.toString());
        }
        this.editForm.append(this.summaryItem);

        this.editForm.addCommand(this.sendListCommand);
        this.editForm.addCommand(this.addNoteCommand);
    }

    /**
     * Puts the note editor on listForm with cancel and confirm in place of back. It always starts
     * with an empty field; the cancel path in state 240 refills it from the previous note.
     */
    private void showNoteForm() {

        this.listForm.deleteAll();
        this.removeAllCommands(this.listForm);
        this.listForm.removeCommand(backCommand);

        this.listForm.setTitle(LocaleStrings.getString(230));
        this.noteField.setString("");
        this.listForm.append(this.noteField);

        this.listForm.addCommand(cancelCommand);
        this.listForm.addCommand(confirmCommand);

    }

    /**
     * Returns false for fewer than two characters, for any '-', '#' or '*', and for a '+' anywhere
     * but first. A leading '+' also needs more than two characters in total. For example, "5" is
     * false, "+1" is false, "+12" is true and "1+2" is false. Any other characters pass this
     * check.
     */
    private boolean isValidPhoneNumber() {
        boolean checkResult = true;
        boolean found = false;

        String number = this.phoneNumberField.getString();
        char[] digits = number.toCharArray();
        if (this.phoneNumberField.size() > 1) {
            if (this.phoneNumberField.size() == 2) {
                found = true;
            }

            for (int i = 0; i < digits.length; ++i) {

                if (digits[i] == '-') {
                    checkResult = false;
                    break;
                } else if (digits[i] == '#') {
                    checkResult = false;
                    break;
                } else if (digits[i] == '*') {
                    checkResult = false;
                    break;
                } else if (digits[i] == '+') {
                    // A plus sign is only accepted as the first of more than two characters
                    if (i > 0) {
                        checkResult = false;
                        break;
                    } else if (found) {
                        checkResult = false;
                        break;
                    }
                }
            }
        } else {
            checkResult = false;
        }

        return checkResult;
    }

    final void goBack(short prevState) {
        // The cocktail's kind is compared with its stored status, and a difference means the list
        // entry must change: resultList is updated in modes 2, 4 and 5 and the entry is removed in
        // mode 3.
        byte rating = recipeStore.getCurrent().getKind();
        byte oldRating = recipeStore.getCurrent().status;
        int currentIndex = AppController.navStack[AppController.navDepth][0];

        // Each mode returns to its own list. If the current cocktail is marked enabled, which the
        // edit command sets, the results are dropped and a reload state is requested instead. An
        // empty result list shows an info alert titled for that mode. Every path ends with
        // clearCurrent, so nothing after the switch may use getCurrent.
        switch (AppController.mode) {
            case 1:
                if (AppController.menus.cocktailList.size() > 0) {
                    try {
                        // The stored position may no longer be valid, for example after a
                        // deletion. In that case the first row is selected instead.
                        AppController.menus.cocktailList.setSelectedIndex(AppController.navStack[0][0], true);
                    } catch (Exception ex) {
                        AppController.menus.cocktailList.setSelectedIndex(0, true);
                    }
                } else {
                    AppController.menus.addMainCommands();
                    AppController.menus.cocktailList.setSelectedIndex(0, true);
                }
                // The chained assignment zeroes both the mode-1 position and the id column of the
                // row at navDepth.
                AppController.navStack[0][0] = AppController.navStack[AppController.navDepth][1] = 0;
                AppController.tryChangeState((short) 17, prevState);
                break;
            case 2:
                if (AppController.getDataStore().getResults().size() != 0) {
                    if (recipeStore.getCurrent().enabled) {
                        AppController.navStack[3][0] = 0;
                        AppController.navStack[3][1] = 0;
                        AppController.navDepth = 3;
                        this.recipeStore.getResults().removeAllElements();
                        AppController.tryChangeState((short) 167, prevState);
                        break;
                    }
                    if (oldRating != rating) {
                        this.updateCategoryEntry(oldRating, rating, currentIndex);
                    }
                    if (AppController.tryChangeState((short) 169, prevState)) {
                        display.setCurrent(AppController.menus.resultList);
                    }
                    break;
                }
                AppController.alerts.showInfo(prevState, (short) 171, LocaleStrings.getString(14), LocaleStrings.getString(80));
                AppController.markTime();
                break;
            case 3:
                if (oldRating != rating) {
                    // The same index is removed from resultList and from the results vector,
                    // keeping the two aligned for navigate, which indexes both by one position.
                    AppController.menus.resultList.delete(currentIndex);
                    this.recipeStore.getResults().removeElementAt(currentIndex);
                }

                if (recipeStore.getCurrent().enabled) {
                    AppController.navStack[3][0] = 0;
                    AppController.navStack[3][1] = 0;
                    AppController.navDepth = 3;
                    this.recipeStore.getResults().removeAllElements();
                    AppController.tryChangeState((short) 53, prevState);
                    break;
                }
                if (this.recipeStore.getResults().size() != 0) {
                    if (AppController.tryChangeState((short) 55, prevState)) {
                        display.setCurrent(AppController.menus.resultList);
                    }
                    break;
                }
                AppController.alerts.showInfo(prevState, (short) 56, LocaleStrings.getString(15), LocaleStrings.getString(80));
                AppController.markTime();
                break;
            case 4:
                if (recipeStore.getCurrent().enabled) {
                    this.recipeStore.getResults().removeAllElements();
                    AppController.tryChangeState((short) 332, prevState);
                    break;
                }
                if (this.recipeStore.getResults().size() != 0) {
                    if (oldRating != rating) {
                        this.updateCategoryEntry(oldRating, rating, currentIndex);
                    }
                    if (AppController.tryChangeState((short) 334, prevState)) {
                        display.setCurrent(AppController.menus.resultList);
                    }
                    break;
                }
                AppController.alerts.showInfo(prevState, (short) 335, LocaleStrings.getString(99), LocaleStrings.getString(80));
                AppController.markTime();
                break;
            case 5:
                if (recipeStore.getCurrent().enabled) {
                    this.recipeStore.getResults().removeAllElements();
                    AppController.navStack[3][0] = 0;
                    AppController.navStack[3][1] = 0;
                    AppController.navDepth = 3;
                    this.recipeStore.getResults().removeAllElements();
                    AppController.tryChangeState((short) 34, prevState);
                    break;
                }
                if (this.recipeStore.getResults().size() != 0) {
                    if (oldRating != rating) {
                        this.updateCategoryEntry(oldRating, rating, currentIndex);
                    }
                    if (AppController.tryChangeState((short) 39, prevState)) {
                        display.setCurrent(AppController.menus.resultList);
                    }
                    break;
                }
                AppController.alerts.showInfo(prevState, (short) 48, LocaleStrings.getString(104), LocaleStrings.getString(80));
                AppController.markTime();
                break;
            case 7:
                if (AppController.tryChangeState((short) 193, prevState)) {
                    // Mode 7 returns to the ingredient form and focuses the row whose position
                    // navStack kept.
                    AppController.ingredientForm.setSelectedIndex(AppController.navStack[AppController.navDepth][0]);
                    AppController.ingredientForm.focusSelected();
                }
                break;
            default:
                break;
        }
        recipeStore.clearCurrent();
    }

    /**
     * Fills listForm with a plain-text summary of the current cocktail, under the same headings as
     * the detail view, and adds the send command handled in state 380. The ingredient and step
     * texts are read from the detail items, so showDetail must have run for this cocktail first.
     * AppController.sb is overwritten, and the form is not made current here.
     */
    public final void showSummary() {

        this.removeAllCommands(this.listForm);
        this.listForm.deleteAll();

        this.listForm.setTitle(LocaleStrings.getString(48));

        CocktailData cocktail = this.recipeStore.getCurrent();

        Image image = cocktail.getImage();
        if (image != null) {
            ImageItem img = new ImageItem("", image, ImageItem.LAYOUT_CENTER, "");
            this.listForm.append(img);
        }

        AppController.sb.delete(0, AppController.sb.length());

        if (cocktail.getDescription() != null) {
            AppController.sb.append(LocaleStrings.getString(14)).append(": ").append("\n").append(cocktail.getDescription()).append("\n");
        }

        if (cocktail.items != null) {
            if (cocktail.items.length > 0) {
                AppController.sb.append(LocaleStrings.getString(153)).append(": ").append("\n").append(this.ingredientsValue.getText()).append("\n");
            }
        }

        if (cocktail.getSubtitle() != null) {
            if (cocktail.getSubtitle().length() != 0) {
                AppController.sb.append(LocaleStrings.getString(18)).append(": ").append("\n").append(cocktail.getSubtitle()).append("\n");
            }
        }

        if (cocktail.names != null) {
            if (cocktail.names.length > 0) {
                AppController.sb.append(LocaleStrings.getString(155)).append(": ").append("\n").append(this.stepsValue.getText()).append("\n");
            }
        }

        StringItem info = new StringItem("", AppController.sb.toString());
        this.listForm.append(info);

        this.listForm.addCommand(sendCocktailCommand);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Negative states mark pending transitions; ignore commands meanwhile
        if (AppController.state <= -99) {
            return;
        }

        switch (AppController.state) {
            case 27:
            case 28:
                // While details are still loading, details and back only raise flags on mainCanvas
                // rather than acting directly.
                if (command == this.detailsCommand) {
                    AppController.mainCanvas.confirmPending = true;
                    return;
                }
                if (command == this.backCommand) {
                    AppController.mainCanvas.actionPending = true;
                    return;
                }
                // Previous or next while the details load: MainCanvas.cocktailDetailsResults moves on once
                // they are in, -59 stepping back and -60 forward
                if (command == previousCommand || command == nextCommand) {
                    AppController.mainCanvas.choice = (byte) (command == previousCommand ? -59 : -60);
                    AppController.mainCanvas.choicePending = true;
                    return;
                }
                break;
            case 29:
                // In state 29, back and details leave the view, and previous or next call
                // navigate, with true meaning previous.
                if (command == this.backCommand) {
                    this.goBack((short) 29);
                    return;
                }
                if (command == this.detailsCommand) {
                    AppController.tryChangeState((short) 30, (short) 29);
                    return;
                }
                if (command == previousCommand || command == nextCommand) {
                    this.navigate(command == previousCommand, (short) 29);
                    return;
                }
                break;
            case 31:
                if (command == this.backCommand) {
                    this.goBack((short) 31);
                    return;
                }
                if (command == this.rateCommand) {
                    AppController.tryChangeState((short) 57, (short) 31);
                    return;
                }
                if (command == this.addToShoppingListCommand) {
                    AppController.tryChangeState((short) 231, (short) 31);
                    return;
                }
                if (command == this.deleteCommand) {
                    AppController.tryChangeState((short) 62, (short) 31);
                    return;
                }
                // Marking the current cocktail enabled is the flag goBack checks later to drop the
                // cached results and request a reload rather than restore the old list.
                if (command == this.editCommand) {
                    recipeStore.getCurrent().enabled = true;
                    AppController.tryChangeState((short) 251, (short) 31);
                    return;
                }
                if (command == this.mmsCommand) {
                    AppController.tryChangeState((short) 379, (short) 31);
                    return;
                }
                if (command == this.bluetoothCommand) {
                    AppController.tryChangeState((short) 69, (short) 31);
                    return;
                }
                if (command == this.helpCommand) {
                    // The help topic ids depend on the device's features. 169 appears only when
                    // Bluetooth is available and 170 only when MMS is. For example, MMS without
                    // Bluetooth gives {167, 168, 95, 170, 171, 172}. Mode 7 gets only topic 95.
                    if (AppController.mode == 7) {
                        short[] items = {95};
                        SettingsForm.getInstance().showHelp(items, AppController.state);
                        return;
                    }
                    if (AppController.mmsAvailable && AppController.bluetoothAvailable) {
                        short[] items = {167, 168, 95, 169, 170, 171, 172};
                        SettingsForm.getInstance().showHelp(items, AppController.state);
                        return;
                    }
                    if (!AppController.mmsAvailable && AppController.bluetoothAvailable) {
                        short[] items = {167, 168, 95, 169, 171, 172};
                        SettingsForm.getInstance().showHelp(items, AppController.state);
                        return;
                    }
                    if (AppController.mmsAvailable && !AppController.bluetoothAvailable) {
                        short[] items = {167, 168, 95, 170, 171, 172};
                        SettingsForm.getInstance().showHelp(items, AppController.state);
                        return;
                    }
                    short[] items = {167, 168, 95, 171, 172};
                    SettingsForm.getInstance().showHelp(items, AppController.state);
                    return;
                }
                break;
            case 228:
                if (command == this.backCommand) {
                    // The summary rows are released before leaving the summary. waitState 18
                    // returns to state 17; otherwise the ingredient form is shown once state 193
                    // is accepted.
                    AppController.shoppingList.releaseRows();
                    if (AppController.waitState == 18) {
                        AppController.tryChangeState((short) 17, (short) 228);
                        return;
                    }
                    if (AppController.tryChangeState((short) 193, (short) 228)) {
                        display.setCurrent(AppController.ingredientForm.getForm());
                        return;
                    }
                    break;
                }
                if (command == this.mmsCommand) {
                    // The note form is prepared on listForm before the transition, ready for the
                    // add note command in state 239.
                    this.showNoteForm();
                    AppController.tryChangeState((short) 237, (short) 228);
                    return;
                }
                if (command == this.helpCommand) {
                    if (AppController.mmsAvailable) {
                        short[] items = {114, 115};
                        SettingsForm.getInstance().showHelp(items, AppController.state);
                        return;
                    }
                    short[] items = {114};
                    SettingsForm.getInstance().showHelp(items, AppController.state);
                    return;
                }
                break;
            case 239:
                if (command == this.backCommand) {
                    // showNoteForm removed back from listForm, so it is restored before returning
                    // to the summary.
                    this.listForm.addCommand(backCommand);
                    if (AppController.tryChangeState((short) 228, (short) 239)) {
                        display.setCurrent(this.detailForm);
                        return;
                    }
                    break;
                }
                if (command == this.addNoteCommand) {
                    if (AppController.tryChangeState((short) 240, (short) 239)) {
                        display.setCurrent(this.listForm);
                        return;
                    }
                    break;
                }
                if (command == this.sendListCommand) {
                    // A rejected number requests state 245 instead of sending.
                    if (this.isValidPhoneNumber()) {
                        AppController.tryChangeState((short) 241, (short) 239);
                        return;
                    }
                    AppController.tryChangeState((short) 245, (short) 239);
                    return;
                }
                break;
            case 240:
                if (command == this.confirmCommand) {
                    // The shown size becomes the summary's byte count plus the untrimmed note's
                    // bytes, in UTF-8 where supported. For example, a 120-byte summary and the
                    // note "Hi " give 123. A blank note restores the prompt and adds nothing.
                    int extraBytes = 0;
                    String note = this.noteField.getString();
                    if (note != null) {
                        if (note.trim().length() > 0) {
                            this.noteItem.setText(note.trim());
                            try {
                                extraBytes = note.getBytes("UTF-8").length;
                            } catch (UnsupportedEncodingException ued) {
                                extraBytes = note.getBytes().length;
                            }
                        } else {
                            this.noteItem.setText(this.placeholderText);
                        }
                    } else {
                        this.noteItem.setText(this.placeholderText);
                    }
                    try {
                        this.byteCountItem.setText(String.valueOf(AppController.sb.toString().getBytes("UTF-8").length + extraBytes) + " " + LocaleStrings.getString(22));
                    } catch (UnsupportedEncodingException ued) {
                        this.byteCountItem.setText(String.valueOf(AppController.sb.toString().getBytes().length + extraBytes) + " " + LocaleStrings.getString(22));
                    }
                    if (AppController.tryChangeState((short) 239, (short) 240)) {
                        display.setCurrent(this.editForm);
                    }
                    return;
                }
                if (command == this.cancelCommand) {
                    // Cancel puts the previously accepted note back into the field, or empties it
                    // when only the prompt is shown, so reopening the form shows the last
                    // confirmed text.
                    String text = this.noteItem.getText();
                    if (text != null) {
                        if (text.equalsIgnoreCase(this.placeholderText)) {
                            this.noteField.setString("");
                        } else {
                            this.noteField.setString(text);
                        }
                    } else {
                        this.noteField.setString("");
                    }
                    if (AppController.tryChangeState((short) 239, (short) 240)) {
                        display.setCurrent(this.editForm);
                    }
                    return;
                }
                break;
            case 253:
                if (command == this.cancelCommand) {
                    AppController.tryChangeState((short) 328, (short) 253);
                    return;
                }
                if (command == this.confirmCommand) {
                    AppController.tryChangeState((short) 256, (short) 253);
                    return;
                }
                if (command == this.helpCommand) {
                    short[] items = {189, 190, 191, 192, 193};
                    SettingsForm.getInstance().showHelp(items, AppController.state);
                    return;
                }
                break;
            case 255:
                if (command == this.cancelCommand) {
                    // Cancelling the ingredient list discards edits by resetting every field to
                    // its saved hint, after swapping cancel back to back on listForm.
                    AppController.tryChangeState((short) 253, (short) 255);
                    display.setCurrent(AppController.assets.editForm);
                    this.restoreBackCommand(this.listForm);
                    this.syncInputs(false);
                    return;
                }
                if (command == this.saveIngredientsCommand) {
                    // The save path commits field edits only when all quantities are valid.
                    // Otherwise the offending ingredient label is put into message. The cancel path
                    // reverts fields to their saved hints.
                    String invalid = this.findInvalidQuantity();
                    if (invalid.equals("")) {
                        AppController.tryChangeState((short) 253, (short) 255);
                        display.setCurrent(AppController.assets.editForm);
                        this.restoreBackCommand(this.listForm);
                        this.syncInputs(true);
                    } else {
                        this.message = invalid + LocaleStrings.getString(184);
                        AppController.tryChangeState((short) 290, (short) 255);
                    }
                    return;
                }
                if (command == this.addIngredientCommand) {
                    AppController.tryChangeState((short) 268, (short) 255);
                    return;
                }
                break;
            case 276:
                if (command == this.cancelCommand) {
                    this.restoreBackCommand(this.listForm);
                    // showIngredientForm may have enlarged the field to fit a long name, so cancel
                    // shrinks it back to the default 20. It returns to the excluded list when that
                    // list has rows, and otherwise to the editor.
                    this.valueField.setMaxSize(20);
                    if (AppController.menus.excludedList.size() > 0) {
                        AppController.tryChangeState((short) 269, (short) 276);
                        display.setCurrent(AppController.menus.excludedList);
                        return;
                    }
                    AppController.tryChangeState((short) 253, (short) 276);
                    display.setCurrent(AppController.assets.editForm);
                    return;
                }
                if (command == this.confirmCommand) {
                    // Only an empty entry is rejected here. The forbidden-character check in
                    // validateField applies only to fields labelled as names.
                    if (this.validateField(this.valueField) == -1) {
                        this.message = LocaleStrings.getString(64);
                        AppController.tryChangeState((short) 312, (short) 276);
                        return;
                    }
                    AppController.tryChangeState((short) 277, (short) 276);
                    return;
                }
                break;
            case 305:
                if (command == this.cancelCommand) {
                    this.restoreBackCommand(this.listForm);
                    // showStepForm may have enlarged the field for a long step, so it is shrunk
                    // back to 20 before returning to the step pick list or the editor.
                    this.valueField.setMaxSize(20);
                    if (AppController.menus.stepPickList.size() > 0) {
                        AppController.tryChangeState((short) 280, (short) 305);
                        display.setCurrent(AppController.menus.stepPickList);
                        return;
                    }
                    if (AppController.tryChangeState((short) 253, (short) 305)) {
                        display.setCurrent(AppController.assets.editForm);
                        return;
                    }
                    break;
                }
                if (command == this.confirmCommand) {
                    AppController.tryChangeState((short) 306, (short) 305);
                    return;
                }
                break;
            case 337:
                if (command == this.confirmCommand) {
                    byte v = this.validateField(this.renameField);
                    if (v == 0) {
                        // A name equal to the selected entry, ignoring case, requests state 341
                        // instead of the rename in state 338.
                        if (this.renameField.getString().equalsIgnoreCase(AppController.menus.browseList.getString(AppController.menus.selectedIndex))) {
                            AppController.tryChangeState((short) 341, (short) 337);
                        } else {
                            AppController.tryChangeState((short) 338, (short) 337);
                        }
                    } else if (v == -1) {
                        AppController.alerts.showInfo((short) 337, (short) 345, LocaleStrings.getString(37), LocaleStrings.getString(85));
                    } else if (v == -2) {
                        AppController.alerts.showInfo((short) 337, (short) 364, LocaleStrings.getString(37), LocaleStrings.getString(64));
                    }
                    return;
                }
                if (command == this.cancelCommand) {
                    this.editForm.addCommand(backCommand);
                    this.editForm.removeCommand(cancelCommand);
                    if (AppController.tryChangeState((short) 174, (short) 337)) {
                        display.setCurrent(AppController.menus.browseList);
                        return;
                    }
                }
                break;
            case 347:
                if (command == this.confirmCommand) {
                    AppController.tryChangeState((short) 398, (short) 347);
                    return;
                }
                // Commands other than confirm, cancel and back fall through. Cancel and back
                // return to resultList in mode 6 and to the editor otherwise, then swap cancel
                // back to back on listForm.
                if (command != this.cancelCommand && command != this.backCommand) {
                    break;
                }
                if (AppController.mode == 6) {
                    if (AppController.tryChangeState((short) 114, (short) 347)) {
                        display.setCurrent(AppController.menus.resultList);
                    }
                } else if (AppController.tryChangeState((short) 253, (short) 347)) {
                    display.setCurrent(AppController.assets.editForm);
                }
                this.listForm.addCommand(backCommand);
                this.listForm.removeCommand(cancelCommand);
                return;
            case 380:
                if (command == this.sendCocktailCommand) {
                    AppController.tryChangeState((short) 177, (short) 380);
                    return;
                }
                if (command == this.backCommand && AppController.tryChangeState((short) 31, (short) 380)) {
                    // showDetail rebuilds the details and requests the change from state 30 to
                    // state 31 itself; the setCurrent after it shows the same form again.
                    AppController.assets.showDetail();
                    display.setCurrent(this.detailForm);
                    return;
                }
                break;
            case 390: {
                if (command == this.filterCommand) {
                    // A match returns to the state saved before the search, an empty query
                    // requests state 393, and no match requests state 391. Any other command, such
                    // as cancel, shows the previous list and returns to the saved state.
                    byte match = this.findInList();
                    if (match == this.matchFound) {
                        AppController.tryChangeState(AppController.savedState, (short) 390);
                    } else if (match == this.matchEmpty) {
                        AppController.tryChangeState((short) 393, (short) 390);
                    } else {
                        AppController.tryChangeState((short) 391, (short) 390);
                    }
                    return;
                }
                List list = this.getPreviousList();
                if (list != null) {
                    display.setCurrent(list);
                }
                AppController.tryChangeState(AppController.savedState, (short) 390);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles commands attached to single items. In state 253 these are the editor's buttons, its
     * type choice and its image row; in state 255 they are the remove commands on each ingredient
     * field. Item state changes from the editor are handled separately in itemStateChanged.
     */
    public final void commandAction(Command command, Item item) {
        switch (AppController.state) {
            case 253:
                if (command == this.selectCommand) {
                    if (item == this.addIngredientLabel) {
                        AppController.tryChangeState((short) 254, (short) 253);
                        return;
                    }
                    if (item == this.addStepLabel) {
                        AppController.tryChangeState((short) 259, (short) 253);
                        return;
                    }
                    // Select on the type choice opens the new-type form only while index 0, the
                    // placeholder entry, is chosen.
                    if (item == this.typeGroup && this.typeGroup.getSelectedIndex() == 0) {
                        AppController.tryChangeState((short) 346, (short) 253);
                        return;
                    }
                    break;
                }
                if (command == this.clearImageCommand) {
                    // While the image row still shows the add-image text, the command asks for a
                    // picture through state 261. Otherwise it removes the image.
                    if (this.imageLabel.getText().equalsIgnoreCase(LocaleStrings.getString(33))) {
                        AppController.tryChangeState((short) 261, (short) 253);
                        return;
                    }
                    // The picture is the last item of editForm, because showEditForm appends
                    // coverImage after the image row. Deleting the last item therefore removes the
                    // picture.
                    this.editForm.delete(this.editForm.size() - 1);

                    display.setCurrent(this.editForm);
                    display.setCurrentItem(this.imageLabel);

                    pendingImage = null;

                    this.coverImage.setImage(null);
                    this.imageLabel.setText(LocaleStrings.getString(33));

                    this.imageLabel.removeCommand(this.clearImageCommand);
                    // A new command object replaces the old one each time, and showEditForm and
                    // the edit branch do the same, so clearImageCommand always refers to the one
                    // attached to the row.
                    this.clearImageCommand = new Command(LocaleStrings.getString(32), Command.ITEM, 0);
                    this.imageLabel.addCommand(clearImageCommand);
                    return;
                }
                break;
            case 255:
                if (command == this.removeItemCommand) {
                    this.pendingItem = item;
                    AppController.tryChangeState((short) 295, (short) 255);
                    return;
                }
                if (command == this.removeAllItemsCommand) {
                    AppController.tryChangeState((short) 292, (short) 255);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the recipe editor. A null cocktail gives an empty form for a new recipe. Otherwise
     * the fields are filled from the cocktail, the name is locked, and its ingredients and steps
     * are copied into controller.items and controller.selectedItems for the sub-forms to edit.
     * Success calls worker.requestPause, and any exception calls worker.setPendingValue(2).
     */
    public final void showEditForm(CocktailData cocktail) {

        try {
            this.nameField = new TextField(LocaleStrings.getString(60) + " *", "", 16, TextField.ANY);
            this.descriptionField = new TextField(LocaleStrings.getString(18) + " *", "", 250, TextField.ANY);

            this.editForm.deleteAll();
            this.removeAllCommands(this.editForm);
            this.pendingImage = null;

            this.editForm.removeCommand(backCommand);
            this.editForm.addCommand(cancelCommand);
            this.editForm.addCommand(helpCommand);

            // Both vectors are shared with the sub-forms and saveCocktail. They are cleared so a
            // new edit never inherits another recipe's ingredients or steps.
            this.controller.items.removeAllElements();
            this.controller.selectedItems.removeAllElements();

            categoryGroup = null;
            categoryGroup = new ChoiceGroup("", ChoiceGroup.POPUP);
            categoryGroup.setLabel(LocaleStrings.getString(14));
            categoryGroup.deleteAll();

            int l = this.recipeStore.categoryCount;
            // categoryIndex holds pairs and the second of each pair is the name. For example, a
            // categoryCount of 6 appends entries 1, 3 and 5. With no stored categories, four
            // built-in names are offered, with the first selected.
            for (int i = 1; i < l; i = i + 2) {
                String cat = this.recipeStore.categoryIndex[i];
                this.categoryGroup.append(cat, null);
            }

            if (categoryGroup.size() == 0) {
                this.categoryGroup.append(LocaleStrings.getString(72), null);
                this.categoryGroup.append(LocaleStrings.getString(73), null);
                this.categoryGroup.append(LocaleStrings.getString(74), null);
                this.categoryGroup.append(LocaleStrings.getString(75), null);
                this.categoryGroup.setSelectedIndex(0, true);
            }

            this.typeGroup = null;
            this.typeGroup = new ChoiceGroup((LocaleStrings.getString(99)) + " *", ChoiceGroup.POPUP);
            this.typeGroup.addCommand(this.selectCommand);

            this.typeGroup.setItemCommandListener(this);
            this.typeGroup.deleteAll();

            // Index 0 is the placeholder for creating a new type. saveCocktail rejects a recipe
            // while it is selected, and itemStateChanged keeps select on the choice only then.
            this.typeGroup.append(LocaleStrings.getString(146), null);
            this.typeGroup.setSelectedIndex(0, true);

            this.typeGroup.addCommand(this.selectCommand);

            l = this.recipeStore.typeCount;
            // typeIndex holds triples: count, name, flag. Only types whose flag is 7 are offered.
            // For example, a typeCount of 6 with {"12", "Sours", "7", "13", "Classics", "1"} adds
            // only "Sours".
            for (int i = 0; i < l; i = i + 3) {
                if (Integer.parseInt(this.recipeStore.typeIndex[i + 2]) == 7) {
                    typeGroup.append(this.recipeStore.typeIndex[i + 1], null);
                }
            }

            this.editForm.getWidth();

            this.editForm.append(this.nameField);
            this.editForm.append(this.typeGroup);
            this.editForm.append(this.categoryGroup);

            this.editForm.append(this.addIngredientLabel);

            this.editForm.append(this.descriptionField);
            this.editForm.append(this.addStepLabel);

            this.imageLabel.setText(LocaleStrings.getString(33));
            try {
                this.imageLabel.removeCommand(this.clearImageCommand);
            } catch (Exception ex) {
            }
            this.clearImageCommand = new Command(LocaleStrings.getString(32), Command.ITEM, 0);
            this.imageLabel.addCommand(clearImageCommand);

            this.editForm.append(this.imageLabel);
            // pendingImage was reset above, so this clears any picture left from an earlier edit.
            coverImage.setImage(this.pendingImage);

            this.editForm.addCommand(confirmCommand);

            if (cocktail == null) {
                this.editForm.setTitle(LocaleStrings.getString(61));
                this.nameField.setConstraints(TextField.ANY);
            } else {
                this.editForm.setTitle(LocaleStrings.getString(159));
                // An existing recipe's name cannot be changed, and saveCocktail looks up duplicate
                // names only for new recipes.
                this.nameField.setConstraints(TextField.UNEDITABLE);
                this.nameField.setString(cocktail.getName());
                this.descriptionField.setString(cocktail.getSubtitle());

                this.selectChoice(cocktail.getDescription(), (byte) 5);
                this.selectChoice(cocktail.getTitle(), (byte) 4);

                // A stored type is now selected, so select is removed from the choice.
                // itemStateChanged adds it back if the placeholder is chosen again.
                this.typeGroup.removeCommand(selectCommand);

                ItemData[] i = cocktail.items;

                l = i.length;

                for (int j = 0; j < l; ++j) {
                    InputField input = new InputField();
                    input.item = i[j];
                    String tempString;
                    // Type 3 amounts are free text in a field of up to 50 characters labelled with
                    // the ingredient text. Other types get a decimal field holding toPlainString
                    // of the amount, 7 characters wide or the amount's length if longer. hint
                    // remembers the shown text for syncInputs, and value remembers the stored
                    // label for saveCocktail's unchanged check.
                    if (i[j].getTypeCode() == 3) {
                        tempString = i[j].getLabel();

                        input.textField = new TextField(i[j].getText(), tempString, 50, TextField.ANY);
                    } else {
                        tempString = ShoppingListStore.toPlainString(String.valueOf(i[j].getLabel()));
                        if (tempString.length() > 7) {
                            input.textField = new TextField(this.controller.getEngine().formatLabel(i[j].getText(), i[j].getTypeCode()), tempString, tempString.length(), TextField.DECIMAL);
                        } else {
                            input.textField = new TextField(this.controller.getEngine().formatLabel(i[j].getText(), i[j].getTypeCode()), tempString, 7, TextField.DECIMAL);
                        }
                    }
                    input.hint = tempString;
                    input.value = i[j].getLabel();
                    this.controller.items.addElement(input);
                }

                String[] names = cocktail.names;

                l = names.length;
                for (int k = 0; k < l; ++k) {
                    this.controller.selectedItems.addElement(names[k]);
                }

                if (cocktail.getImage() != null) {
                    // With a stored picture, the image is appended after the image row and the row
                    // offers removal, which is the layout the clear-image handler relies on.
                    this.pendingImage = cocktail.getImage();

                    this.coverImage.setImage(this.pendingImage);
                    this.editForm.append(this.coverImage);

                    this.imageLabel.setText(LocaleStrings.getString(203));

                    this.imageLabel.removeCommand(this.clearImageCommand);
                    this.clearImageCommand = new Command(LocaleStrings.getString(32), Command.ITEM, 0);
                    this.imageLabel.addCommand(clearImageCommand);
                }
            }

            this.worker.requestPause();

        } catch (Exception ex) {
            this.worker.setPendingValue(2);
        }
    }

    /**
     * A command of 5 targets the category choice and any other value targets the type choice. The
     * first entry whose text equals the label, case-sensitively, is selected; with no match the
     * selection stays as it was.
     */
    public final void selectChoice(String label, byte command) {
        ChoiceGroup source = null;
        if (command == 5) {
            source = this.categoryGroup;
        } else {
            source = this.typeGroup;
        }

        int length = source.size();
        for (int i = 0; i < length; ++i) {
            if (source.getString(i).equals(label)) {
                source.setSelectedIndex(i, true);
                break;
            }
        }
    }

    /**
     * Lists the ingredient fields from controller.items on listForm, each with remove and
     * remove-all item commands, and shows the list in state 255. With no ingredients, state 267 is
     * requested and nothing is shown. The list keeps the order of controller.items, which
     * deletePendingItem relies on.
     */
    public final void showIngredients() {
        this.listForm.deleteAll();
        this.removeAllCommands(this.listForm);
        this.listForm.addCommand(saveIngredientsCommand);
        this.listForm.addCommand(addIngredientCommand);
        this.listForm.removeCommand(backCommand);
        this.listForm.addCommand(cancelCommand);

        this.listForm.setTitle(LocaleStrings.getString(153));
        int length = this.controller.items.size();
        if (length > 0) {
            for (int i = 0; i < length; ++i) {
                InputField temp = (InputField) this.controller.items.elementAt(i);
                // A decimal field whose formatted label is at most 15 characters gets the full
                // form width and a height of 50.
                if (this.controller.getEngine().formatLabel(temp.item.getText(), temp.item.getTypeCode()).length() <= 15 && temp.item.getTypeCode() != 3) {
                    temp.textField.setPreferredSize(this.listForm.getWidth(), 50);
                }
                temp.textField.addCommand(removeItemCommand);
                temp.textField.addCommand(removeAllItemsCommand);
                temp.textField.setItemCommandListener(this);
                this.listForm.append(temp.textField);
            }

            AppController.tryChangeState((short) 255, (short) 254);
            display.setCurrent(this.listForm);
            return;
        }
        AppController.tryChangeState((short) 267, (short) 254);
    }

    /**
     * Checks the editor in order: name empty (message 237) or containing a forbidden character
     * (183), no type chosen (217), no ingredients (185), and empty description (237). Each failure
     * sets message and loader pending value 5. A valid recipe is then saved over the current one
     * when editing, or imported and inserted into cocktailList when new. The record store is
     * always closed at the end.
     */
    public final void saveCocktail() {

        byte v = this.validateField(this.nameField);

        if (v == -1) {
            this.message = LocaleStrings.getString(237);
            AppController.loader.setPendingValue(5);
            return;
        } else if (v == -2) {
            this.message = LocaleStrings.getString(183);
            AppController.loader.setPendingValue(5);
            return;
        }

        if (this.typeGroup.getSelectedIndex() == 0) {
            this.message = LocaleStrings.getString(217);
            AppController.loader.setPendingValue(5);
            return;
        }

        int ititems = this.controller.items.size();
        if (ititems == 0) {
            this.message = LocaleStrings.getString(185);
            AppController.loader.setPendingValue(5);
            return;
        }

        v = this.validateField(this.descriptionField);
        if (v == -1) {
            this.message = LocaleStrings.getString(237);
            AppController.loader.setPendingValue(5);
            return;
        }

        try {
            int position = -1;
            this.recipeStore.loadCocktailIndex();
            if (this.recipeStore.getCurrent() == null) {
                // A duplicate name is looked up only for a new recipe. A position other than -1
                // means the name exists, which leads to message 116 and pending value 4.
                position = this.recipeStore.findCocktailIndex(this.nameField.getString());
            }
            if (position == -1) {
                // The returned position points at a type triple in typeIndex: count at position,
                // name at position+1 and flag at position+2.
                position = this.recipeStore.findCategoryEntry(this.typeGroup.getString(this.typeGroup.getSelectedIndex()), (byte) 7);
                CocktailData[] cocktails = new CocktailData[1];

                CocktailData temp = new CocktailData();
                temp.setCount(Integer.parseInt(this.recipeStore.typeIndex[position]));

                temp.setName(this.nameField.getString());
                temp.setNote(this.nameField.getString());
                temp.setDescription(this.categoryGroup.getString(this.categoryGroup.getSelectedIndex()));

                temp.setImage(this.coverImage.getImage());
                // The description is stored lowercased with only its first letter capitalized. For
                // example, "SHAKE WELL" becomes "Shake well".
                String description = AppController.capitalizeFirst(this.descriptionField.getString().toLowerCase());
                temp.setSubtitle(description);

                int itemslength = this.controller.items.size();

                temp.allocateItems((byte) itemslength);

                int stepslength = this.controller.selectedItems.size();

                temp.allocateNames((byte) stepslength);

                InputField tempString = null;
                for (int i = 0; i < itemslength; ++i) {
                    tempString = (InputField) this.controller.items.elementAt(i);
                    new ItemData();
                    ItemData ingredient = tempString.item;
                    // Keep the stored value when the field still shows it unchanged
                    if (ingredient.getTypeCode() != 3 && tempString.textField.getString().equalsIgnoreCase(ShoppingListStore.toPlainString(tempString.value))) {
                        ingredient.setLabel(tempString.value);
                    } else if (ingredient.getTypeCode() == 3 && tempString.textField.getString().equalsIgnoreCase(tempString.value)) {
                        ingredient.setLabel(tempString.value);
                    } else {
                        ingredient.setLabel(tempString.textField.getString().trim());
                    }
                    temp.items[i] = ingredient;
                }

                for (int i = 0; i < stepslength; ++i) {
                    temp.names[i] = ((String) this.controller.selectedItems.elementAt(i)).trim();
                }

                temp.setImage(this.coverImage.getImage());
                cocktails[0] = temp;

                if (this.recipeStore.getCurrent() != null) {
                    // An edited recipe keeps its index, kind, status and flag, and takes count,
                    // title and level from the chosen type's triple.
                    cocktails[0].setIndex(this.recipeStore.getCurrent().getIndex());
                    cocktails[0].setKind(this.recipeStore.getCurrent().getKind());
                    cocktails[0].setCount(Integer.parseInt(recipeStore.typeIndex[position]));
                    cocktails[0].setTitle(this.recipeStore.typeIndex[position + 1]);
                    cocktails[0].level = (byte) Integer.parseInt(this.recipeStore.typeIndex[position + 2]);
                    cocktails[0].status = this.recipeStore.getCurrent().status;
                    // An edited cocktail keeps its previous flag.
                    cocktails[0].setFlag(this.recipeStore.getCurrent().getFlag());

                    this.recipeStore.saveCocktail(cocktails[0]);

                } else {
                    this.recipeStore.importCocktails(cocktails[0].getCount(), cocktails, (byte) 7);
                    try {
                        RecordStoreManager.getInstance().closeStore(CocktailStore.cocktailStoreName);
                    } catch (Exception ex) {
                    }

                    // cocktailIndex holds three strings per cocktail, so dividing by 3 gives the
                    // list row. For example, index position 9 is row 3. A lone placeholder row is
                    // removed first, so the insert position matches the index.
                    position = this.recipeStore.findCocktailIndex(cocktails[0].getName()) / 3;
                    if ((AppController.menus.cocktailList.size() == 1) && AppController.menus.cocktailList.getString(0).equals("<" + LocaleStrings.getString(252) + ">")) {
                        AppController.menus.cocktailList.deleteAll();
                    }

                    if (position >= AppController.menus.cocktailList.size()) {
                        AppController.menus.cocktailList.append(AppController.capitalizeWords(cocktails[0].getName().toLowerCase()), null);
                    } else {
                        AppController.menus.cocktailList.insert(position, AppController.capitalizeWords(cocktails[0].getName().toLowerCase()), null);
                    }

                    AppController.menus.cocktailList.setSelectedIndex(position, true);
                    AppController.menus.addMainCommands();

                }

                AppController.loader.requestPause();
                this.restoreBackCommand(this.editForm);

            } else {
                this.message = LocaleStrings.getString(116);
                AppController.loader.setPendingValue(4);
            }
        } catch (RecordStoreFullException primary) {
            // A full record store reports "CREATION SKIPPED" as pending value -12 and any other
            // full-store failure as -51. Both show message 9.
            if ("CREATION SKIPPED".equals(primary.getMessage())) {
                AppController.loader.setPendingValue(-12);
            } else {
                AppController.loader.setPendingValue(-51);
            }
            this.message = LocaleStrings.getString(9);
        } catch (Exception ex) {
            this.message = LocaleStrings.getString(66);
            AppController.loader.setPendingValue(2);
        } finally {
            try {
                RecordStoreManager.getInstance().closeStore(CocktailStore.cocktailStoreName);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Returns the label of the first decimal field whose trimmed text is negative or not a number,
     * or "" when all are valid. Empty fields and type-3 text fields are skipped. For example,
     * "1.5" passes and "-2" returns that field's label, which the save handler in state 255 puts
     * in front of message 184.
     */
    public final String findInvalidQuantity() {
        String ingredient = "";
        int size = this.controller.items.size();
        for (int i = 0; i < size; ++i) {
            InputField temp = (InputField) this.controller.items.elementAt(i);
            String value = temp.textField.getString().trim();
            if (temp.textField.getConstraints() == TextField.DECIMAL && value.length() > 0) {
                try {
                    float f = Float.parseFloat(value);
                    if (f < 0) {
                        return temp.textField.getLabel();
                    }
                } catch (Exception ex) {
                    return temp.textField.getLabel();
                }
            }
        }
        return ingredient;
    }

    /**
     * Empties the ingredient list on screen and in controller.items, then requests state 399 from
     * state 294.
     */
    public final void clearIngredients() {
        this.listForm.deleteAll();
        this.controller.items.removeAllElements();
        AppController.tryChangeState((short) 399, (short) 294);
    }

    public final void deletePendingItem() {

        Item temp = this.pendingItem;

        int size = this.controller.items.size();
        for (int i = 0; i < size; ++i) {
            InputField input = (InputField) this.controller.items.elementAt(i);

            // Index i is used for both the form and the vector, which relies on showIngredients
            // having appended the fields in vector order. Only the first match is removed; without
            // a match nothing is removed, but state 401 is still requested.
            if (input.textField.equals((TextField) temp)) {
                this.listForm.delete(i);
                this.controller.items.removeElementAt(i);
                break;
            }
        }
        AppController.tryChangeState((short) 401, (short) 297);
    }

    /**
     * A null storedName opens an empty step form. Otherwise the stored step is loaded for editing
     * and the field grows to fit it. The cancel path in state 305 shrinks it back.
     */
    public final void showStepForm() {
        this.listForm.deleteAll();
        this.removeAllCommands(this.listForm);
        this.listForm.removeCommand(backCommand);
        this.listForm.addCommand(cancelCommand);

        this.listForm.setTitle(LocaleStrings.getString(155));
        this.valueField.setLabel(LocaleStrings.getString(179));
        if (this.recipeStore.storedName == null) {
            this.valueField.setString("");
            this.listForm.setTitle(LocaleStrings.getString(163));
        } else {
            int length = this.recipeStore.storedName.length();
            if (length > this.valueField.getMaxSize()) {
                this.valueField.setMaxSize(length);
            }
            this.valueField.setString(this.recipeStore.storedName);
            this.listForm.setTitle(LocaleStrings.getString(30));
        }
        this.listForm.append(this.valueField);
        this.listForm.addCommand(confirmCommand);
        AppController.tryChangeState((short) 305, (short) 304);
        display.setCurrent(this.listForm);
    }

    /**
     * The unit choice lists the primary unit, the secondary unit and a third option, in type-code
     * order. An existing ingredient selects typeCode - 1, so type 2 selects index 1, the secondary
     * unit, as formatIngredients uses it. The field is prefilled with the ingredient's text, not
     * its amount.
     */
    public final void showIngredientForm() {
        this.listForm.deleteAll();
        this.removeAllCommands(this.listForm);
        this.listForm.removeCommand(backCommand);
        this.listForm.addCommand(cancelCommand);

        this.listForm.setTitle(LocaleStrings.getString(153));
        this.valueField.setLabel(LocaleStrings.getString(161));

        this.unitGroup = null;
        this.unitGroup = new ChoiceGroup(LocaleStrings.getString(127), ChoiceGroup.POPUP);
        this.unitGroup.deleteAll();

        this.unitGroup.append(this.controller.getEngine().getPrimaryUnitLabel(), null);
        this.unitGroup.append(this.controller.getEngine().getSecondaryUnitLabel(), null);
        this.unitGroup.append(LocaleStrings.getString(6), null);

        if (recipeStore.ingredient == null) {
            this.listForm.setTitle(LocaleStrings.getString(160));
            this.valueField.setString("");
            this.unitGroup.setSelectedIndex(0, true);
        } else {
            int length = recipeStore.ingredient.getText().length();
            if (length > this.valueField.getMaxSize()) {
                this.valueField.setMaxSize(length);
            }
            this.listForm.setTitle(LocaleStrings.getString(30));
            this.valueField.setString(recipeStore.ingredient.getText());

            this.unitGroup.setSelectedIndex(recipeStore.ingredient.getTypeCode() - 1, true);
        }
        this.listForm.append(this.valueField);
        this.listForm.append(this.unitGroup);
        this.listForm.addCommand(confirmCommand);
        AppController.tryChangeState((short) 276, (short) 275);
        display.setCurrent(this.listForm);
    }

    /**
     * Undoes the back-for-cancel swap that the sub-forms make on entry.
     */
    public final void restoreBackCommand(Displayable form) {
        form.addCommand(backCommand);
        form.removeCommand(cancelCommand);
    }

    /**
     * With commit false, each field is reset to its saved hint, which discards edits. With
     * commit true, the current field text becomes the new hint, which commits edits.
     */
    public final void syncInputs(boolean commit) {

        int size = this.controller.items.size();
        for (int i = 0; i < size; ++i) {
            InputField temp = (InputField) this.controller.items.elementAt(i);
            if (!commit) {
                temp.textField.setString(temp.hint);
            } else {
                temp.hint = temp.textField.getString();
            }
        }
    }

    /**
     * Returns -1 when the trimmed text is empty, -2 when a name field contains one of
     * forbiddenChars, and 0 otherwise. Name fields are recognised by their label, either the
     * required-name label or the rename label, so relabelling a field changes whether it is
     * checked. For example, "Gin.Tonic" in the name field gives -2, while the same text in the
     * description field gives 0.
     */
    public final byte validateField(TextField field) {
        String label = field.getLabel();

        byte success = 0;

        String content = field.getString().trim();
        final int length = content.length();
        if (length == 0) {
            return -1;
        }
        if (label.equals(LocaleStrings.getString(60) + " *") || label.equals(LocaleStrings.getString(148))) {
            int forbiddenLength = forbiddenChars.length;
            for (int i = 0; i < forbiddenLength; ++i) {
                if (content.indexOf(forbiddenChars[i]) >= 0) {
                    success = -2;
                    break;
                }
            }
        }
        return success;
    }

    public final void itemStateChanged(Item item) {
        switch (AppController.state) {
            case 253:
                // Keeps select on the type choice only while the placeholder at index 0 is chosen,
                // so the new-type form cannot be opened for a real type.
                if (item == this.typeGroup) {
                    if (this.typeGroup.getSelectedIndex() != 0) {
                        this.typeGroup.removeCommand(this.selectCommand);
                    } else {
                        this.typeGroup.addCommand(this.selectCommand);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A new search field is created on every call, and findInList drops it afterwards, so this
     * must run before each search. The listener is attached here because the constructor does not
     * attach one to searchForm.
     */
    public final void showFindForm() {

        this.searchForm.deleteAll();
        this.searchText = new TextField(LocaleStrings.getString(248), "", 20, TextField.ANY);
        this.searchForm.append(this.searchText);

        this.searchForm.addCommand(filterCommand);
        this.searchForm.addCommand(cancelCommand);
        this.searchForm.setCommandListener(this);
        display.setCurrent(this.searchForm);

        AppController.tryChangeState((short) 390, (short) 389);
    }

    /**
     * Finds the first entry of the list behind the search whose trimmed, lowercased text starts
     * with the trimmed, lowercased query. For example, "mo" matches "  Mojito". With no match, the
     * earlier selection is kept and the list is still shown. An empty query returns matchEmpty
     * without touching any list.
     */
    public final byte findInList() {
        byte matchFlag = this.matchNone;
        String search = this.searchText.getString().trim().toLowerCase();
        if (search.length() <= 0) {
            return this.matchEmpty;
        } else {
            List list = getPreviousList();

            if (list != null) {
                int index = list.getSelectedIndex();
                int size = list.size();

                for (int i = 0; i < size; ++i) {
                    if (list.getString(i).toLowerCase().trim().startsWith(search)) {
                        index = i;
                        matchFlag = this.matchFound;
                        break;
                    }
                }

                // An empty list has no selection (-1) to set.
                if (index != -1) {
                    list.setSelectedIndex(index, true);
                }

                display.setCurrent(list);
            }

            this.searchText = null;
        }
        return matchFlag;
    }

    /**
     * Chooses the list to return to from the state saved before the search. For example, 55 or 334
     * gives resultList. Unlisted states give null, and the callers then skip showing a list.
     */
    public final List getPreviousList() {

        List list = null;

        switch (AppController.savedState) {
            case 18:
                list = AppController.menus.cocktailList;
                break;
            case 36:
                list = AppController.selectionList;
                break;
            case 39:
            case 55:
            case 169:
            case 334:
                list = AppController.menus.resultList;
                break;
            case 260:
            case 269:
                list = AppController.menus.excludedList;
                break;
            case 280:
                list = AppController.menus.stepPickList;
                break;
            default:
                break;
        }
        return list;
    }

}
