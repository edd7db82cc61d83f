package com.velrerix.cocktailmanager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import com.velrerix.Phone;

/** The steps the tests of your own cocktails share: the edit form (Assets) as a user fills it. */
class OwnCocktails {

    /** The edit form's items: name, collection, category, add ingredient, description, add step, picture. */
    static final int NAME = 0, COLLECTION = 1, CATEGORY = 2, INGREDIENTS = 3, DESCRIPTION = 4, STEPS = 5, PICTURE = 6;

    /** The details of the cocktail fill() makes, as its detail form shows them. */
    static final String DETAILS = "Sunset Punch: Category\nShort Drinks\nIngredients\n2 g White Rum;\n1.5 tbsp Sugar;\n"
            + "a twist Orange Peel\nDescription\nA fruity party drink\nSteps\nFill A Glass With Ice.\nAdd The Orange Peel\n";

    /** Points the stand-in camera at a new picture of one colour (a JPEG file); returns the file. */
    static File cameraPicture(Color colour) throws Exception {
        // 240 by 320, filled with the one colour.
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 240, 320);
        File f = new File(Phone.newHome(), "camera.jpg");
        ImageIO.write(image, "jpg", f);
        // Handed over through the camera.picture property, so the latest call wins.
        System.setProperty("camera.picture", f.getPath());
        return f;
    }

    static void at(Phone phone, int state) throws Exception {
        Recipes.at(phone, state, AppController.assets.editForm);
    }

    /**
     * The item must be a TextField on the current Form, or the casts throw.
     */
    static void type(Phone phone, int item, String text) {
        ((TextField) ((Form) phone.current()).get(item)).setString(text);
    }

    /** From the cocktail list, New cocktail: the empty edit form. */
    static void newCocktail(Phone phone) throws Exception {
        phone.press("New cocktail");
        at(phone, 253);
    }

    /**
     * On the new cocktail's form: a new collection, two ingredients chosen (each unit) and one
     * made (free text), one step chosen and one made, a photo, the name, category, description.
     */
    static void fill(Phone phone) throws Exception {
        phone.pressItem(COLLECTION, "Select");
        Recipes.at(phone, 347, AppController.assets.listForm);
        // Item 0 of the collection form is its name.
        type(phone, 0, "My Party");
        phone.press("Save");
        at(phone, 253);

        phone.pressItem(INGREDIENTS, "Select");
        pick(phone, 269, "White Rum");
        pick(phone, 269, "Sugar");
        // On this list the command labelled New cocktail opens the form that makes an ingredient
        // (state 276).
        phone.press("New cocktail");
        Recipes.at(phone, 276, AppController.assets.listForm);
        // Typed in lower case. The list shows it as Orange Peel, which is what pick() below
        // expects.
        type(phone, 0, "orange peel");
        ((ChoiceGroup) ((Form) phone.current()).get(1)).setSelectedIndex(2, true);
        phone.press("Save");
        pick(phone, 269, "Orange Peel");
        phone.pressType(Command.BACK);
        Recipes.at(phone, 255, AppController.assets.listForm);
        // Amounts follow the order the ingredients were added: 2 for White Rum, 1.5 for Sugar, "a
        // twist" for Orange Peel. DETAILS shows them as 2 g, 1.5 tbsp and a twist.
        type(phone, 0, "2");
        type(phone, 1, "1.5");
        type(phone, 2, "a twist");
        phone.press("Save");
        at(phone, 253);

        phone.pressItem(STEPS, "Select");
        pick(phone, 280, "Fill A Glass With Ice.");
        // Here it opens the form that makes a step (state 305). The text is typed in lower case
        // and listed title-cased.
        phone.press("New cocktail");
        Recipes.at(phone, 305, AppController.assets.listForm);
        type(phone, 0, "add the orange peel");
        phone.press("Save");
        pick(phone, 280, "Add The Orange Peel");
        // Two Backs: out of the pick list, then out of the steps list, to the edit form.
        phone.pressType(Command.BACK);
        Recipes.at(phone, 260, AppController.menus.excludedList);
        phone.pressType(Command.BACK);
        at(phone, 253);

        phone.pressItem(PICTURE, "Select");
        Recipes.at(phone, 263, AppController.mainCanvas);
        phone.press("Capture");
        at(phone, 253);

        type(phone, NAME, "Sunset Punch");
        ((ChoiceGroup) ((Form) phone.current()).get(CATEGORY)).setSelectedIndex(1, true);
        type(phone, DESCRIPTION, "A fruity party drink");
    }

    /** On a pick list (ingredients 269, steps 280), adds a row; back to the list. */
    static void pick(Phone phone, int state, String row) throws Exception {
        // Any state other than 269 picks from the steps list.
        javax.microedition.lcdui.List list = state == 269 ? AppController.menus.excludedList
                : AppController.menus.stepPickList;
        Recipes.at(phone, state, list);
        phone.select(row);
        // Each pick is confirmed by an alert: 272 for ingredients, 285 for steps.
        Recipes.alert(phone, state == 269 ? 272 : 285);
        phone.press("OK");
        Recipes.at(phone, state, list);
    }

    /** Saves the form; returns the alert that answers. */
    static String save(Phone phone, int alertState) throws Exception {
        phone.press("Save");
        return Recipes.alert(phone, alertState);
    }

    /** A new cocktail made with fill() and saved: back at the cocktail list. */
    static void make(Phone phone) throws Exception {
        newCocktail(phone);
        fill(phone);
        // Alert state 331 answers a successful save.
        save(phone, 331);
        phone.press("OK");
        Recipes.at(phone, 18, AppController.menus.cocktailList);
    }
}
