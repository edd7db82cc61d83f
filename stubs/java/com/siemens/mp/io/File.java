/*
 * Stand-in for the Siemens handset file API (com.siemens.mp.io.File), which no registry serves.
 * Only the members this program calls. The handset drive "a:/" is a folder of this machine, named
 * by the system property "siemens.drive" (default: the folder "drive-a" in the working folder).
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {

    private static final Hashtable open = new Hashtable();
    private static int nextHandle = 1;

    static java.io.File toHost(String name) throws IOException {
        if (name == null || !name.startsWith("a:/")) {
            throw new IOException("not on drive a:/ " + name);
        }
        // one argument only: MicroEmulator's MIDlet loader has no two-argument getProperty
        String drive = System.getProperty("siemens.drive");
        java.io.File root = new java.io.File(drive == null ? "drive-a" : drive);
        return new java.io.File(root, name.substring(3));
    }

    private static RandomAccessFile handle(int fd) throws IOException {
        RandomAccessFile f = (RandomAccessFile) open.get(new Integer(fd));
        if (f == null) {
            throw new IOException("bad handle " + fd);
        }
        return f;
    }

    /** Opens the file for reading and writing, creating it (and its folder) when missing. */
    public int open(String fileName) throws IOException {
        java.io.File f = toHost(fileName);
        f.getParentFile().mkdirs();
        synchronized (open) {
            int fd = nextHandle++;
            open.put(new Integer(fd), new RandomAccessFile(f, "rw"));
            return fd;
        }
    }

    public int length(int fd) throws IOException {
        return (int) handle(fd).length();
    }

    public int read(int fd, byte[] buf, int off, int len) throws IOException {
        handle(fd).readFully(buf, off, len);
        return len;
    }

    public int write(int fd, byte[] buf, int off, int len) throws IOException {
        handle(fd).write(buf, off, len);
        return len;
    }

    public int close(int fd) throws IOException {
        RandomAccessFile f = (RandomAccessFile) open.remove(new Integer(fd));
        if (f == null) {
            return -1;
        }
        f.close();
        return 0;
    }

    public static int spaceAvailable() throws IOException {
        java.io.File root = toHost("a:/");
        root.mkdirs();
        return (int) Math.min(Integer.MAX_VALUE, root.getUsableSpace());
    }

    public static int delete(String fileName) throws IOException {
        return toHost(fileName).delete() ? 1 : -1;
    }

    /** The plain names of the files in a folder; none when the folder is missing. */
    public static String[] list(String folder) throws IOException {
        String[] names = toHost(folder).list();
        return names == null ? new String[0] : names;
    }
}
