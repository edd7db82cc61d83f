/*
 * Makes a cocktail named Sunset Punch, then edits its description, category, ingredients and
 * steps, saves, and checks the details text. A child JVM over the same home checks that the edit
 * and the picture survived a restart. It then removes the picture and saves again. Afterwards,
 * selecting the cocktail reports that no picture is available, and the JPEG file is gone.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.velrerix.Phone;

public class EditCocktailTest {

    /**
     * The expected title and details after the edit. Sugar and the ice step are gone, and category
     * index 0 shows as Long Drinks.
     */
    static final String EDITED = "Sunset Punch: Category\nLong Drinks\nIngredients\n2 g White Rum;\na twist Orange Peel\n"
            + "Description\nA long drink for parties\nSteps\nAdd The Orange Peel\n";

    /** Edit on a cocktail's details: the edit form, filled with the cocktail. */
    static void edit(Phone phone) throws Exception {
        Recipes.open(phone, "Sunset Punch");
        Recipes.details(phone);
        phone.press("Edit");
        OwnCocktails.at(phone, 253);
    }

    @Test
    public void fieldsIngredientsAndStepsChangedShowAfterARestartThenThePhotoIsCleared() throws Exception {
        File home = StartTest.home();
        Phone phone = Recipes.start(home);
        OwnCocktails.make(phone);
        edit(phone);
        assertEquals("Edit cocktail", phone.current().getTitle());
        // "Remove picture" shows that the cocktail made by OwnCocktails.make already carries a
        // picture.
        assertEquals("Sunset Punch\nAdd ingredient *\nA fruity party drink\nAdd step\nRemove picture\n", Phone.text(phone.current()));

        OwnCocktails.type(phone, OwnCocktails.DESCRIPTION, "A long drink for parties");
        ((ChoiceGroup) ((Form) phone.current()).get(OwnCocktails.CATEGORY)).setSelectedIndex(0, true);
        phone.pressItem(OwnCocktails.INGREDIENTS, "Select");
        Recipes.at(phone, 255, AppController.assets.listForm);
        // Removing an ingredient asks for confirmation and then reports it, so two alerts come
        // before the list returns.
        phone.pressItem(1, "Remove"); // Sugar
        Recipes.alert(phone, 296);
        phone.press("Yes");
        Recipes.alert(phone, 402);
        phone.press("OK");
        Recipes.at(phone, 255, AppController.assets.listForm);
        // Save here returns to the edit form; the cocktail itself is written by the form's save
        // further down.
        phone.press("Save");
        OwnCocktails.at(phone, 253);
        phone.pressItem(OwnCocktails.STEPS, "Select");
        Recipes.at(phone, 260, AppController.menus.excludedList);
        phone.select("Fill A Glass With Ice.");
        phone.press("Remove");
        Recipes.alert(phone, 299);
        phone.press("Yes");
        Recipes.alert(phone, 406);
        phone.press("OK");
        Recipes.at(phone, 260, AppController.menus.excludedList);
        // Steps are left with Back, not Save, yet the removed step is still missing from the saved
        // details.
        phone.pressType(Command.BACK);
        OwnCocktails.at(phone, 253);
        assertEquals("Cocktail Recipes: The cocktails have been saved.\n", OwnCocktails.save(phone, 331));
        phone.press("OK");
        Recipes.at(phone, 31, AppController.assets.detailForm);
        assertEquals(EDITED, phone.current().getTitle() + ": " + Phone.text(phone.current()));

        // Exit code 0 from the child means every check in main held after a restart.
        assertEquals(0, Phone.runInChild(EditCocktailTest.class.getName(), home.getPath()));
    }

    /** The second start, over the first one's home: the edit kept, photo too; then the photo cleared. */
    public static void main(String[] args) {
        int code = 1;
        try {
            File home = new File(args[0]);
            Phone phone = Recipes.start(home);
            Recipes.open(phone, "Sunset Punch");
            // The cover image is already set after opening, so the picture survived the restart.
            assertNotNull(Assets.coverImage.getImage());
            assertEquals(EDITED, Recipes.details(phone));

            phone.press("Edit");
            OwnCocktails.at(phone, 253);
            assertEquals("Remove picture", Assets.imageLabel.getText());
            // Selecting the picture item drops the picture, and the label turns back to "Add
            // picture".
            phone.pressItem(OwnCocktails.PICTURE, "Select");
            assertEquals("Sunset Punch\nAdd ingredient *\nA long drink for parties\nAdd step\nAdd picture\n",
                    Phone.text(phone.current()));
            OwnCocktails.save(phone, 331);
            phone.press("OK");
            Recipes.at(phone, 31, AppController.assets.detailForm);
            phone.pressType(Command.BACK);
            Recipes.at(phone, 18, AppController.menus.cocktailList);
            phone.select("Sunset Punch");
            // With the picture cleared, selecting the cocktail from the list brings the no-picture
            // alert.
            assertEquals("Sunset Punch: No picture available\n", Recipes.alert(phone, 26));
            // Saving also deleted the picture file itself.
            assertFalse(new File(home, ".microemulator/filesystem/fs/MyStuff/Pictures/CocktailManager/Sunset Punch.jpg").exists());
            code = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(code);
    }
}
