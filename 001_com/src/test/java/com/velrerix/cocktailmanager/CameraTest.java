package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.velrerix.Phone;

/**
 * Drives the camera on a new cocktail's form. Back from the viewfinder leaves the form unchanged,
 * Capture adds the snapshot as an eighth item, and selecting the picture item again removes it.
 * The camera picture is plain blue, so the snapshot's centre pixel must read as blue.
 */
public class CameraTest {

    /**
     * Opens the viewfinder from the picture item and requires exactly Capture and Back, in that
     * order.
     */
    static void viewfinder(Phone phone) throws Exception {
        phone.pressItem(OwnCocktails.PICTURE, "Select");
        Recipes.at(phone, 263, AppController.mainCanvas);
        assertEquals("[Capture, Back]", labels(phone));
    }

    /**
     * Joins the labels in command order with a comma after the first, e.g. Capture and Back give
     * "[Capture, Back]".
     */
    static String labels(Phone phone) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Command c : Phone.commands(phone.current())) {
            sb.append(sb.length() == 0 ? "" : ", ").append(c.getLabel());
        }
        return "[" + sb + "]";
    }

    @Test
    public void theViewfinderThenTheSnapshotOnTheFormThenRemoved() throws Exception {
        OwnCocktails.cameraPicture(Color.BLUE);
        Phone phone = Recipes.start(StartTest.home());
        OwnCocktails.newCocktail(phone);
        Form form = (Form) phone.current();

        viewfinder(phone);
        phone.pressType(Command.BACK);
        OwnCocktails.at(phone, 253);
        assertEquals(7, form.size());
        assertEquals("Add picture", Assets.imageLabel.getText());

        viewfinder(phone);
        phone.press("Capture");
        OwnCocktails.at(phone, 253);
        assertEquals(8, form.size());
        assertEquals("Remove picture", Assets.imageLabel.getText());
        // The snapshot is the item at index 7, right after the form's seven fixed items.
        Image shown = ((javax.microedition.lcdui.ImageItem) form.get(7)).getImage();
        assertEquals(240, shown.getWidth());
        assertEquals(270, shown.getHeight());
        int[] rgb = new int[1];
        // Reads one pixel at the centre of the 240 by 270 snapshot, x 120 and y 135.
        shown.getRGB(rgb, 0, 1, 120, 135, 1, 1);
        Color c = new Color(rgb[0]);
        // Uses thresholds rather than exact blue, so small colour shifts still pass; the message
        // shows the colour that was read.
        assertTrue(c.toString(), c.getBlue() > 200 && c.getRed() < 50 && c.getGreen() < 50);

        // With a picture set, selecting the item removes it at once, without the viewfinder.
        phone.pressItem(OwnCocktails.PICTURE, "Select");
        assertEquals(7, form.size());
        assertEquals("Add picture", Assets.imageLabel.getText());
    }
}
