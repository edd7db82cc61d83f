/*
 * Loads 256 localized strings from a per-locale resource into a shared static array and serves
 * them by index. The one instance comes from getInstance. getString returns null until load has
 * filled the table, and isLoaded tells whether the last load read every entry.
 */
package com.velrerix.framework.utils;

import com.velrerix.framework.StateThread;

import java.io.DataInputStream;
import java.io.InputStream;

public final class LocaleStrings {

    /**
     * 0x100 = 256 entries, so a language file needs at least 256 strings.
     */
    private static int count = 0x100;
    public static String[] strings = new String[ count ];
    private static LocaleStrings instance;
    public static String locale;
    private boolean loaded;

    private LocaleStrings() {
    }

    public final static synchronized LocaleStrings getInstance(){
        if( instance == null ){
            instance = new LocaleStrings();
        }

        return instance;
    }

    public final void load( final StateThread thread ){
        // Cleared first so that a failed reload reports false even after an earlier success.
        loaded = false;

        DataInputStream istream = null;

        try {
            LocaleStrings.locale = System.getProperty( "microedition.locale" );

            if( LocaleStrings.locale == null ){
                LocaleStrings.locale = "en-US";
            }

            // For a locale of de-DE this opens /lang/de-DE.lng.
            InputStream res = this.getClass().getResourceAsStream( new StringBuffer().append("/lang/").append(LocaleStrings.locale).append(".lng").toString() );

            // no language file for the device locale: fall back to en-US
            if( res == null ){
                LocaleStrings.locale = "en-US";

                res = this.getClass().getResourceAsStream( new StringBuffer().append("/lang/").append(LocaleStrings.locale).append(".lng").toString() );

            }

            if( res == null ){
                LocaleStrings.locale = "en-US";

                res = this.getClass().getResourceAsStream( new StringBuffer().append("/lang/").append(LocaleStrings.locale).append(".lng").toString() );
                
            }

            istream = new DataInputStream( res );

            // Entries are read in id order with readUTF, which expects a two-byte length and then
            // modified UTF-8 bytes.
            for( int i = 0; i < count; i++ ){
                strings[ i ] = istream.readUTF();
            }

            loaded = true;
        }
        catch( Exception e){
            System.out.println(new StringBuffer().append("e").append(e).toString());
            // Any failure, such as a missing en-US file or a short file, sends -3 to the thread
            // and leaves loaded false.
            thread.setPendingValue( -3 );
            return;
        }
        finally{
            if( istream != null ){
                try{
                    istream.close();
                }
                catch( Exception e ){

                }
            }
        }

    }

    public final boolean isLoaded(){
        return loaded;
    }

    public static final String getString( int id ){
        // There is no range check, so ids outside 0..255 throw.
        return strings[ id ];
    }

    public static final String passThrough( String s ){
        return s;
    }

}
