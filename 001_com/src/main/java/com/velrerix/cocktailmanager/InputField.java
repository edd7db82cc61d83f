package com.velrerix.cocktailmanager;

import javax.microedition.lcdui.TextField;

/**
 * Links an ItemData to its TextField; value and hint start as empty strings, never null.
 */
public final class InputField {

    public InputField(){
        super();
    }

    /**
     * Riferimento all'item di input con tipo dell'elemento. 
     */
    public ItemData item;

    /**
     * Riferimento all'item di input con testo dell'elemento. 
     */
    public TextField textField;

    /**
     * Valore dell'item.. 
     */
    public String value = "";

    /**
     * HINT dell'item.. 
     */
    public String hint = "";

}
