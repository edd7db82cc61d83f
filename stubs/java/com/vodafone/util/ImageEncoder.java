/* Stand-in for com.vodafone.util.ImageEncoder (Vodafone VSCL, not served by any registry): only the members this program calls. */
package com.vodafone.util;

import javax.microedition.lcdui.Image;

public class ImageEncoder {

    private ImageEncoder() {
    }

    /** format 1 is JPEG. */
    public static ImageEncoder createEncoder(int format) {
        return new ImageEncoder();
    }

    /** No encoder yet: returns null, so the caller saves nothing. */
    public byte[] encodeOffscreen(Image src, int x, int y, int width, int height) {
        return null;
    }
}
