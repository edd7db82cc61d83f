/*
 * Stand-in for the Siemens form (com.siemens.mp.lcdui.Form), which no registry serves: a MIDP form
 * without a title whose static items are appended like any other item.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Item;

public class Form extends javax.microedition.lcdui.Form {

    public Form() {
        super("");
    }

    public int appendStaticItem(Item item) {
        return append(item);
    }
}
