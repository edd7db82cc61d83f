/*
 * Checks the About screen. It opens the screen from the main list and rebuilds the expected
 * picture by drawing the bundled image and a version line onto a blank image of the same size. It
 * then compares the two pixel by pixel, and Back must return to the cocktail list.
 */
package com.velrerix.cocktailmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

import com.velrerix.Phone;

public class AboutTest {

    /**
     * Reads every pixel row by row into one array, using the width as scanlength, so two images of
     * the same size can be compared with assertArrayEquals.
     */
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void aboutShowsThePictureWithTheJadsVersionAndBackReturnsToTheList() throws Exception {
        Phone phone = Recipes.start(StartTest.home());
        phone.press("About");
        Recipes.at(phone, 371, SettingsForm.getInstance());
        assertEquals("About", phone.current().getTitle());
        Image shown = ((ImageItem) SettingsForm.getInstance().get(0)).getImage();

        // the picture with "Ver. " and the JAD's MIDlet-Version written at its foot
        Image picture = Image.createImage("/res/aboutus.png");
        Image expected = Image.createImage(picture.getWidth(), picture.getHeight());
        Graphics g = expected.getGraphics();
        g.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Any other font, text or position changes pixels and fails the comparison. The text is
        // placed at half the width less 50 and 25 pixels above the foot.
        g.drawString("Ver. 1.0.0", picture.getWidth() / 2 - 50, picture.getHeight() - 25, 0);
        assertArrayEquals(pixels(expected), pixels(shown));

        phone.press("Back");
        Recipes.at(phone, 18, AppController.menus.cocktailList);
    }
}
