package com.velrerix;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * A phone for the tests: starts one MIDlet under MicroEmulator's Headless in this JVM, with the
 * JVM's own class loader, so the test sees its statics, screens and record stores. One start a
 * JVM. The phone's home (user.home: file record stores, the JSR-75 roots) and the Siemens drive
 * a:/ are folders of the test, kept when the phone is started again in another process.
 */
public class Phone {

    /** The JAD's properties, for --propertiesjad (the build writes them before the tests). */
    public static final String SUITE_JAD = System.getProperty("suite.jad", "target/suite.jad");

    /**
     * The same folder can be passed to a child JVM to restart over the same stores and drive.
     */
    public final File home;
    public MIDlet midlet;

    private Phone(File home) {
        this.home = home;
    }

    /** A new, empty phone home. */
    public static File newHome() throws Exception {
        // Each call gives a fresh temp folder, and nothing here deletes it.
        return Files.createTempDirectory("phone").toFile();
    }

    /** Starts the MIDlet class over the phone home; extra MicroEmulator options come first. */
    public static Phone start(File home, String midletClass, String... options) throws Exception {
        // These properties hold for the whole JVM, so a second start would move the home for both
        // phones.
        System.setProperty("user.home", home.getAbsolutePath());
        // The drive stub reads this property on every path it maps.
        System.setProperty("siemens.drive", new File(home, "drive-a").getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
        final List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.add("--device");
        args.add("org.microemu.device.j2se.SafeRepaintDevice"); // stubs/: MicroEmulator's repaint race
        args.add("--appclassloader");
        args.add("system");
        args.add(midletClass);
        // Headless runs on its own daemon thread, so the test thread keeps control and the JVM can
        // end without it.
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args.toArray(new String[0]));
            }
        }, "Headless");
        t.setDaemon(true);
        t.start();
        final Phone phone = new Phone(home);
        phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                phone.midlet = MIDletBridge.getCurrentMIDlet();
                // The class name check waits until the MIDlet that runs is the one asked for.
                return phone.midlet != null && phone.midlet.getClass().getName().equals(midletClass);
            }
        }, 20000);
        return phone;
    }

    /**
     * Runs mainClass (e.g. a test's main that starts the phone again over the same home) in a
     * second JVM on this classpath, as a restart of the phone; returns its exit code.
     */
    public static int runInChild(String mainClass, String... args) throws Exception {
        // The child uses the same java binary and classpath, and gets SUITE_JAD passed on.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Dsuite.jad=" + SUITE_JAD, mainClass));
        cmd.addAll(Arrays.asList(args));
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Draining the child's output keeps a full pipe from blocking it.
        Thread echo = new Thread(new Runnable() {
            public void run() {
                java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
                try {
                    for (String line; (line = r.readLine()) != null;) {
                        System.out.println("child: " + line);
                    }
                } catch (java.io.IOException e) {
                }
            }
        });
        echo.setDaemon(true);
        echo.start();
        // After 90 s the child is killed and the test fails.
        if (!p.waitFor(90, java.util.concurrent.TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError(mainClass + " did not end in its JVM");
        }
        return p.exitValue();
    }

    /** Waits until the condition holds; fails the test after the given time. */
    public void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Boolean ok = null;
            try {
                // Checked exceptions from the condition propagate.
                ok = condition.call();
            } catch (RuntimeException e) {
                // A RuntimeException counts as not yet, for example a cast or null while the
                // screen changes, and so does a null result.
                ok = Boolean.FALSE;
            }
            if (ok != null && ok.booleanValue()) {
                return;
            }
            // The condition is always tried at least once, even when millis is 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; screen: " + describe(current()));
            }
            Thread.sleep(50);
        }
    }

    /** The screen the MIDlet shows now. */
    public Displayable current() {
        // not Display.getDisplay: called while the MIDlet makes its own, it makes a second one
        org.microemu.DisplayAccess d = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Null before the MIDlet or its display exists.
        return d == null ? null : d.getDisplay().getCurrent();
    }

    /** Waits until the screen shown has this title. */
    public Displayable waitForTitle(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Displayable d = current();
                return d != null && title.equals(d.getTitle());
            }
        }, 15000);
        return current();
    }

    /** Presses a command of the screen shown, found by its label (and type when several match). */
    public void press(final String label) throws Exception {
        // a screen may be shown a moment before its commands are added
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return command(current(), label) != null;
                }
            }, 10000);
        } catch (AssertionError e) {
            throw new AssertionError("no command " + label + " on " + describe(current()));
        }
        Displayable d = current();
        // The listener runs on the test thread, not on the MIDlet's event thread.
        listener(d).commandAction(command(d, label), d);
    }

    /** Presses the command of the screen shown that has this type (e.g. Command.BACK). */
    public void pressType(int type) throws Exception {
        // Unlike press, this does not wait, so the command must already be on the screen.
        Displayable d = current();
        // The first command of the type wins, in getCommands order.
        for (Command c : commands(d)) {
            if (c.getCommandType() == type) {
                listener(d).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command of type " + type + " on " + describe(d));
    }

    /** Selects a row of the list shown, as the SELECT key does. */
    public void select(int index) throws Exception {
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
        // A screen that is not a List throws ClassCastException.
        l.setSelectedIndex(index, true);
        // SELECT_COMMAND is passed as the select key passes it.
        listener(l).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, l);
    }

    /** Selects the row of the list shown that has this text. */
    public void select(String row) throws Exception {
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
        // Only an exact text match counts, and the first such row wins.
        for (int i = 0; i < l.size(); i++) {
            if (row.equals(l.getString(i))) {
                select(i);
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + describe(l));
    }

    /** Presses a command of an item (found by its index) of the form shown, as the item's menu does. */
    public void pressItem(int index, String label) throws Exception {
        javax.microedition.lcdui.Item item = ((javax.microedition.lcdui.Form) current()).get(index);
        Class<?> c = javax.microedition.lcdui.Item.class;
        // This reads the private Item fields "commands" and "commandListener" by their names.
        for (Object o : (java.util.Vector<?>) field(item, c, "commands")) {
            if (label.equals(((Command) o).getLabel())) {
                ((javax.microedition.lcdui.ItemCommandListener) field(item, c, "commandListener"))
                        .commandAction((Command) o, item);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on item " + index + " of " + describe(current()));
    }

    public Command command(Displayable d, String label) throws Exception {
        for (Command c : commands(d)) {
            if (label.equals(c.getLabel())) {
                return c;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static List<Command> commands(Displayable d) throws Exception {
        // getCommands is not public, so reflection reaches it. A missing method throws
        // NoSuchMethodException.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        // The copy lets callers iterate while the screen adds commands.
        return new ArrayList<Command>((java.util.Vector<Command>) m.invoke(d));
    }

    static CommandListener listener(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return (CommandListener) m.invoke(d);
    }

    /** The rows of a list, or the texts of a form's string items, one a line. */
    public static String text(Displayable d) {
        StringBuilder sb = new StringBuilder();
        if (d instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) d;
            for (int i = 0; i < l.size(); i++) {
                sb.append(l.getString(i)).append('\n');
            }
        } else if (d instanceof javax.microedition.lcdui.Form) {
            javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) d;
            for (int i = 0; i < f.size(); i++) {
                javax.microedition.lcdui.Item item = f.get(i);
                if (item instanceof javax.microedition.lcdui.StringItem) {
                    sb.append(((javax.microedition.lcdui.StringItem) item).getText()).append('\n');
                } else if (item instanceof javax.microedition.lcdui.TextField) {
                    sb.append(((javax.microedition.lcdui.TextField) item).getString()).append('\n');
                }
            }
        } else if (d instanceof javax.microedition.lcdui.Alert) {
            sb.append(((javax.microedition.lcdui.Alert) d).getString()).append('\n');
        }
        return sb.toString();
    }

    public static String describe(Displayable d) {
        return d == null ? "none" : d.getClass().getSimpleName() + " '" + d.getTitle() + "': " + text(d);
    }

    /** A field of the MIDlet (or a static of its class), by name, private ones included. */
    public Object field(String name) throws Exception {
        // This fails with a NullPointerException before the MIDlet is found. For a static field
        // the object is ignored.
        return field(midlet, midlet.getClass(), name);
    }

    public static Object field(Object o, Class<?> c, String name) throws Exception {
        // getDeclaredField sees only fields declared on c itself, not those of its superclasses.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
