/*
 * Stand-in for the Siemens command with a center-key icon (com.siemens.mp.lcdui.Command), which no
 * registry serves. The icon has no place on MicroEmulator's soft keys; the command is a plain one.
 */
package com.siemens.mp.lcdui;

public class Command extends javax.microedition.lcdui.Command {

    public Command(String label, int commandType, int priority, char centerKeyIcon) {
        super(label, commandType, priority);
    }
}
