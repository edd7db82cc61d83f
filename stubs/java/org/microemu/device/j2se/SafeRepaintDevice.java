/*
 * Stand-in for MicroEmulator's default device (J2SEDevice), chosen with --device (run.sh, the
 * tests), with one change to its event queue. In MicroEmulator 2.0.4, EventDispatcher.put merges
 * a repaint into the pending paint, which the event thread takes under another lock: put can find
 * it gone and throw a NullPointerException in the thread that asked for the repaint, ending it
 * (the program's own thread, while a progress gauge moves). That put is done again: the paint was
 * taken, so a new one is queued. Everything else is the default device's.
 */
package org.microemu.device.j2se;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public class SafeRepaintDevice extends J2SEDevice {

    public UIFactory getUIFactory() {
        final UIFactory ui = super.getUIFactory();
        return new UIFactory() {
            public EventDispatcher createEventDispatcher(Display display) {
                EventDispatcher dispatcher = new EventDispatcher() {
                    public void put(Event event) {
                        try {
                            super.put(event);
                        } catch (NullPointerException e) {
                            // A second NullPointerException is not caught, so it still ends the
                            // thread that asked for the repaint.
                            super.put(event);
                        }
                    }
                };
                Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
                thread.setDaemon(true);
                thread.start();
                return dispatcher;
            }

            public AlertUI createAlertUI(Alert alert) {
                return ui.createAlertUI(alert);
            }

            public CanvasUI createCanvasUI(Canvas canvas) {
                return ui.createCanvasUI(canvas);
            }

            public CommandUI createCommandUI(Command command) {
                return ui.createCommandUI(command);
            }

            public FormUI createFormUI(Form form) {
                return ui.createFormUI(form);
            }

            public ListUI createListUI(List list) {
                return ui.createListUI(list);
            }

            public TextBoxUI createTextBoxUI(TextBox textBox) {
                return ui.createTextBoxUI(textBox);
            }
        };
    }
}
