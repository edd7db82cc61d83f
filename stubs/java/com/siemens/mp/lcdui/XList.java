/*
 * Stand-in for the Siemens list (com.siemens.mp.lcdui.XList), which no registry serves: a MIDP
 * list that tells its XListStateListener when the highlighted row changes, as the phone does.
 * MicroEmulator's list reports no focus change, so a watcher looks at the highlight while the
 * list is shown.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.List;

public class XList extends List implements Runnable {

    private XListStateListener listener;
    private int highlighted = -1;
    private Thread watcher;

    public XList(String title, int listType, XListConfig config) {
        super(title, listType);
    }

    /** The listener hears of the highlight again from the next time the list is shown. */
    public synchronized void setXListStateListener(XListStateListener l) {
        listener = l;
        highlighted = -1;
        if (watcher == null) {
            watcher = new Thread(this, "XList");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    public void run() {
        while (true) {
            XListStateListener l;
            int index = isShown() && size() > 0 ? getSelectedIndex() : -1;
            synchronized (this) {
                l = index != highlighted ? listener : null;
                highlighted = index;
            }
            if (l != null && index >= 0) {
                l.highlightStateChanged(this, index);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
