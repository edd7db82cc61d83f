/* Stand-in for com.vodafone.util.ImageEncoder (Vodafone VSCL, not served by any registry): only the members this program calls; it encodes with javax.imageio. */
package com.vodafone.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

public class ImageEncoder {

    private ImageEncoder() {
    }

    /** format 1 is JPEG, the only one this program asks for. */
    public static ImageEncoder createEncoder(int format) {
        return new ImageEncoder();
    }

    /** The image's pixels in the given area as a JPEG; null when they can't be encoded. */
    public byte[] encodeOffscreen(Image src, int x, int y, int width, int height) {
        try {
            int[] rgb = new int[width * height];
            src.getRGB(rgb, 0, width, x, y, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, width, height, rgb, 0, width);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
