package com.velrerix.framework;

import com.velrerix.cocktailmanager.AppController;
import com.velrerix.framework.utils.LocaleStrings;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * This class is an abstraction of the user configurable data in the application.
 * Currently, sound, illumination and measurement unit settings are stored.
 */
public final class Settings
{
    //values recognized and used to store values
    public static final byte SOUND = 0;
    /**
     * ILLUMINATION and PRIMARY_PREF share the value 1, and MEASUREMENT_MODE and SECONDARY_PREF
     * share 2. The first group indexes values; the second is only compared in formatLabel.
     */
    public static final byte ILLUMINATION = 1;
    public static final byte MEASUREMENT_MODE = 2;
    public static final byte PRIMARY_PREF = 1;
    public static final byte SECONDARY_PREF = 2;
    public static final byte UNSPECIFIED_PREF = 3;

    //ivar
    private byte[] values = { 1, 0, 0 };

    /**
     * Both labels stay null until updateUnitLabels runs, and formatLabel would then append "null".
     */
    private String primaryUnitLabel, secondaryUnitLabel;

    //utility
    private StringBuffer buffer = new StringBuffer();

    private AppController controller;

    /**
     * Creates the settings object bound to the given application.
     */
    public Settings(AppController controller)
    {
        this.controller = controller;
    }

    /**
     * Loads all settings from the database into the volatile internal array.  
     * If no record exists yet, the current values are stored as the first record.
     * Zero indicates success, -12 a full record store and -3 any other failure.
     * @return the success of a load operation represented as an integer error code
     */
    public final byte loadSettings()
    {
	byte result = 0;
	RecordStore rs = null;

	try
	{
	    // Passing true creates the store on first use. Record 1 then becomes the only settings
	    // record.
	    rs = RecordStore.openRecordStore("SettingsRS", true);

	    //initialize settings if none are set or load the saved values
	    if (rs.getNumRecords() == 0)
	    {
		// On first run the defaults {1, 0, 0} are saved: sound 1, and illumination and unit 0.
		rs.addRecord(this.values, 0, this.values.length);
	    }
	    else
	    {
		// The stored array replaces values. If it is shorter than 3 bytes, later indexing throws.
		this.values = rs.getRecord(1);
	    }
	}
	catch (RecordStoreFullException rsfe)
	{
	    result = -12;
	}
	catch (Exception e)
	{
	    result = -3;
	}
	finally
	{
	    try
	    {
		// If the open failed, rs is null; the empty catch absorbs the resulting exception.
		rs.closeRecordStore();
	    }
	    catch (Exception e) {}
	}

	return result;
    }

    /**
     * Used to retrieve the value of a setting of the type specified by the type parameter.  
     * @param type the number indicating which setting is being read.  
     * @return true if the stored value of the setting is 0.  If an invalid type is 
     * specified, the method will return false.
     */
    public final boolean isOn(byte type)
    {
	boolean isTrue = false;

	try
	{
	    //validate
	    if (type == Settings.SOUND || type == Settings.ILLUMINATION || type == Settings.MEASUREMENT_MODE)
	    {
		// A stored 0 counts as on. With the defaults, sound (1) reads off and illumination reads
		// on.
		if (this.values[type] == 0)
		{
		    isTrue = true;
		}
	    }
	    else
	    {
		// Throwing into the empty catch just leaves the false result for an unknown type.
		throw new Exception("Settings.setValue() - InvalidType:" + type);
	    }
	}
	catch (Exception e) 
	{
	}

	return isTrue;
    }

    /**
     * Sets the type (sound, illumination or measurement mode) and value of an 
     * individual setting in memory.  The type must be a valid type constant and 
     * the value must be 0 or 1; otherwise the call is ignored.
     *
     * @param type the number indicating which setting is being saved.  
     * @param value the value indicating the corresponding setting.
     */
    public final void setValue(byte type, byte value)
    {
	try
	{
	    if (type != Settings.SOUND && type != Settings.ILLUMINATION && type != Settings.MEASUREMENT_MODE)
	    {
		throw new Exception("Settings.setValue() - InvalidType:" + type);
	    }
	    else if (value != 0 && value != 1)
	    {
		throw new Exception("Settings.setValue() - InvalidValue" + value);
	    }

	    this.values[type] = value;
	}
	catch (Exception e)
	{
	}
    }

    /** 
     * Saves the settings held temporarily in memory to the persistent database.  
     *
     * @return return code indicating status of save operation - 0 on success, -12 if the store is full, -3 otherwise
     */
    public final byte saveSettings()
    {
	RecordStore settings = null;

	try
	{
	    // Passing false means no store is created here. If loadSettings never ran, this returns
	    // -3.
	    settings = RecordStore.openRecordStore("SettingsRS", false);
	    settings.setRecord(1, values, 0, this.values.length);
	}
	catch (RecordStoreFullException rsfe)
	{
	    return -12;
	}
	catch (Exception e)
	{
	    return -3;
	}
	finally
	{
	    try
	    {
		settings.closeRecordStore();
	    }
	    catch (Exception e) {}
	}

	return 0;
    }

    /**
     * Returns a boolean value indicating whether the system uses metric units.
     * The boolean value is true for the metric system, and false for the standard system.
     * @return true if metric, false if standard
     */
    public final boolean isMetric()
    {
        // Measurement mode 0 means metric, so the default is metric.
        if (this.values[Settings.MEASUREMENT_MODE] == 0)
        {
            return true;
        }
        
        return false;
    }

    public final String getPrimaryUnitLabel()
    {
	return this.primaryUnitLabel;
    }

    public final String getSecondaryUnitLabel()
    {
	return this.secondaryUnitLabel;
    }

    public final void updateUnitLabels()
    {
	if (isMetric())
	{
	    this.primaryUnitLabel = LocaleStrings.getString(232);
	    this.secondaryUnitLabel = LocaleStrings.getString(233);
	}
	else
	{
	    this.primaryUnitLabel = LocaleStrings.getString(234);
	    this.secondaryUnitLabel = LocaleStrings.getString(235);
	}
    }

    public final String formatLabel(String name, byte pref)
    {
        // UNSPECIFIED_PREF returns the name unchanged. A pref value that matches none of the
        // constants still gets "name [" with no closing bracket.
        if (pref == UNSPECIFIED_PREF)
        {
            return name;
        }
        
	// The shared buffer is emptied first. That makes this method unsafe to call from more than one
	// thread at once.
	this.buffer.delete(0, this.buffer.length());
	this.buffer.append(name).append(" ").append("[");
        
	if (pref == PRIMARY_PREF)
	{
	    this.buffer.append(this.primaryUnitLabel).append("]");
	}
	else if (pref == SECONDARY_PREF)
	{
	    this.buffer.append(this.secondaryUnitLabel).append("]");
	}

	return this.buffer.toString();
    }

    public final boolean differsFrom(byte[] compare)
    {
	boolean result = false; 

	// compare must hold at least 3 bytes, or an ArrayIndexOutOfBoundsException is thrown.
	if (compare[Settings.SOUND] != this.values[Settings.SOUND] || compare[Settings.ILLUMINATION] != this.values[Settings.ILLUMINATION] || compare[Settings.MEASUREMENT_MODE] != this.values[Settings.MEASUREMENT_MODE])
	{
	    result = true; 
	}

	return result;
    }

    public final void applySettings(boolean soundOn, boolean usePrimary)
    {
        this.controller.setMusicEnabled(soundOn);
        if (usePrimary)
        {
            updateUnitLabels();
        }
        // The result of this call is discarded.
        isOn(Settings.ILLUMINATION);
    }

    public final String toString()
    {
        // newLine is empty, so the fields come out joined with no separator.
        String newLine = "";
        return "Settings[SOUND="+values[Settings.SOUND]+newLine+"ILLUMINATION="+values[Settings.ILLUMINATION]+newLine+"UNIT="+values[Settings.MEASUREMENT_MODE]+"]";
    }
}
