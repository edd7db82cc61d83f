/*
 * Stand-in for the Siemens list listener (com.siemens.mp.lcdui.XListStateListener), which no
 * registry serves: told each time the highlighted row of an XList changes.
 */
package com.siemens.mp.lcdui;

public interface XListStateListener {

    void highlightStateChanged(XList list, int index);
}
