/*
 * Holds fixed strings: the application version, an empty list of compatible versions, and key
 * names and a separator used to build delimited records.
 */
package com.velrerix.cocktailmanager;

public final class Constants {
	public static String appVersion;
	public static String[] compatibleVersions;
	public static String versionKey;
	public static String configurationKey;
	public static String profileKey;
	public static String communicationParamsKey;
	public static String localeKey;
	public static String screenSizeKey;
	public static String separator;
	public static String specVersion;
	public static String jsr82Id;

	static {
		appVersion = "V.2.0.0.";
		compatibleVersions = new String[0];
		Constants.versionKey = "Version";
		Constants.configurationKey = "Configuration";
		Constants.profileKey = "Profile";
		Constants.communicationParamsKey = "CommunicationParams";
		Constants.localeKey = "Locale";
		Constants.screenSizeKey = "Screensize";
		Constants.separator = "~#~";
		Constants.specVersion = "1.0";
		// Evaluates to "JSR-82~#~1.0", the separator joining the API name and the spec version; it
		// must come after the separator and specVersion assignments.
		Constants.jsr82Id = "JSR-82" + Constants.separator + Constants.specVersion;
	}
}
