/*
 * Stand-in for a phone's camera (JSR-135 "capture://video"), which MicroEmulator lacks: a player
 * with a VideoControl whose snapshot is a JPEG of the picture file named by the system property
 * "camera.picture" (the camera can't be started when that file is missing), or else of a plain
 * generated picture. The viewfinder shows nothing over the canvas.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, VideoControl {

    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private boolean visible;

    private static File picture() {
        String name = System.getProperty("camera.picture");
        return name == null ? null : new File(name);
    }

    public void realize() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        File picture = picture();
        if (picture != null && !picture.isFile()) {
            throw new MediaException("no camera: " + picture);
        }
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() throws MediaException {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        if (state == PREFETCHED || state == STARTED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
        visible = false;
    }

    /**
     * The time is ignored and 0 is returned, without the state check of JSR-135, where an
     * UNREALIZED or CLOSED player throws IllegalStateException.
     */
    public long setMediaTime(long now) throws MediaException {
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/raw";
    }

    /**
     * The count is ignored, with none of the checks of JSR-135, which refuses a count of 0 with
     * IllegalArgumentException.
     */
    public void setLoopCount(int count) {
    }

    /**
     * Listeners are only kept: no event such as STARTED or CLOSED is ever sent to them, while a
     * JSR-135 player reports its state changes to its listeners.
     */
    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) || VideoControl.class.getName().equals(type) ? this : null;
    }

    // VideoControl: the viewfinder on the canvas, and the snapshot

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) throws MediaException {
    }

    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The picture as JPEG bytes, whatever the type asked (null: the camera's default, JPEG). */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state != STARTED && state != PREFETCHED) {
            throw new IllegalStateException("camera not started");
        }
        try {
            File picture = picture();
            if (picture != null) {
                return Files.readAllBytes(picture.toPath());
            }
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xd3d3d3));
            g.fillRect(0, 0, 320, 240);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException("snapshot failed: " + e.getMessage());
        }
    }
}
