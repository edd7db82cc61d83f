/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager (JSR-135), which has no camera: its
 * createPlayer(String) returns null for every locator. This one, ahead of MicroEmulator's on the
 * class path, opens "capture://video" as the stand-in camera (CapturePlayer) and hands the sound
 * to MicroEmulator's own players, as its Manager does. Only the members this program calls.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://video")) {
            Player player = new CapturePlayer();
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // Other locators give null here, where JSR-135 throws MediaException instead.
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }
}
