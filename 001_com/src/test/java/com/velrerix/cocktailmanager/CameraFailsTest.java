/*
 * Points the camera.picture property at a file that is never created in a fresh home, then selects
 * a new cocktail's picture item. It expects the could-not-start alert, after which the form keeps
 * its seven items and its "Add picture" label.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.velrerix.Phone;

public class CameraFailsTest {

    @Test
    public void aCameraThatCannotStartIsToldAndTheFormStays() throws Exception {
        System.setProperty("camera.picture", new File(Phone.newHome(), "none.jpg").getPath());
        Phone phone = Recipes.start(StartTest.home());
        OwnCocktails.newCocktail(phone);
        phone.pressItem(OwnCocktails.PICTURE, "Select");
        assertEquals("New cocktail: The camera could not be started.\n", Recipes.alert(phone, 266));
        phone.press("OK");
        OwnCocktails.at(phone, 253);
        assertEquals(7, ((javax.microedition.lcdui.Form) phone.current()).size());
        assertEquals("Add picture", Assets.imageLabel.getText());
    }
}
