/*
 * Stand-in for the Siemens displayable extensions (com.siemens.mp.lcdui.Displayable), which no
 * registry serves. MicroEmulator's screens have no headline icon, so setting one does nothing.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

public class Displayable {

    public static void setHeadlineIcon(javax.microedition.lcdui.Displayable d, Image icon) {
    }
}
