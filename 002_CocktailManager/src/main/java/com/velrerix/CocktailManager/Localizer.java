/*
 * Loads a fixed number of UTF strings for the device locale from a bundled resource into a static
 * array, which getString then indexes by byte key. The constructor must allocate the array before
 * loadStrings fills it.
 */
package com.velrerix.CocktailManager;

import java.io.DataInputStream;
import java.io.InputStream;

public class Localizer {

	public static String locale;

	public static String[] strings = null;

	private char separator = '|';
	
	private byte stringCount = 69;

	public Localizer() {
		strings = new String[stringCount];
	}

	public void loadStrings() throws Exception {
		InputStream inputStream = null;
		DataInputStream in = null;
		try {
			locale = System.getProperty("microedition.locale");
			if (locale == null) {
				locale = "en";
			}
			// The lookup order is the device locale, then "en", then "en-us". If all three are
			// missing, the stream stays null and the first read throws to the caller.
			inputStream = getClass().getResourceAsStream("/res/" + locale + ".lng");
			if (inputStream == null) {
				locale = "en";
				inputStream = getClass().getResourceAsStream(
						"/res/" + locale + ".lng");
				if (inputStream == null) {
					locale = "en-us";	
					inputStream = getClass().getResourceAsStream(
						"/res/" + locale + ".lng");	
				}
			}
			in = new DataInputStream(inputStream);
			// Exactly stringCount entries are read in file order, so a shorter file ends in an
			// EOFException.
			for (int i = 0; i < stringCount; i++) {
				strings[i] = in.readUTF();
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
	}

	public static String getString(byte key) {
		return strings[key];
	}
	
}
