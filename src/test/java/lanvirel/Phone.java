package lanvirel;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the packaged PSFX in MicroEmulator's Headless host against the stand-in
 * service from stubs/, and works its screens as a phone user would.
 */
final class Phone {
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    /** The request lines the stand-in has printed, in order. */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static Process stub;

    private Phone() {
    }

    /** Starts stubs/CameraService.java with the given arguments and waits until it listens. */
    static void startStub(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "stubs/CameraService.java"));
        command.addAll(Arrays.asList(args));
        // Merging stderr means an error message, not the listening line, can be the first line
        // read.
        stub = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String first = out.readLine();
        if (first == null || !first.contains("listening")) {
            fail("stand-in did not start: " + first);
        }
        // Every later line, one per request, goes into requests; a daemon thread, so it never
        // holds up JVM exit.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    requests.add(line);
                }
            } catch (Exception e) {
                // the stand-in ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Stops (STOP) or continues (CONT) the stand-in, so that a request waits for its answer. */
    static void signalStub(String signal) throws Exception {
        new ProcessBuilder("bash", "-c", "kill -" + signal + " " + stub.pid()).start().waitFor();
    }

    /** Starts PSFX from its jar, as the phone would, with a fresh in-memory record store. */
    static void start() {
        Headless.main(new String[] {"--rms", "memory", "target/psfx.jar"});
    }

    /** Starts PSFX and skips the splash with a key, as a user would. */
    static void startPastSplash() {
        start();
        waitForScreen("SplashCanvas");
        key(FIRE);
    }

    /** Starts PSFX and skips the splash with the stand-in stopped, so the list request waits. */
    static void startWithTheListPending() throws Exception {
        start();
        waitForScreen("SplashCanvas");
        // Stopped after the splash shows and before FIRE, so the list request made past the splash
        // waits.
        signalStub("STOP");
        key(FIRE);
        waitForScreen("SpinnerCanvas");
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static String screen() {
        if (MIDletBridge.getMIDletAccess() == null || display() == null) {
            return null;
        }
        Displayable d = current();
        return d == null ? null : d.getClass().getSimpleName();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Every wait gives up after 10 seconds, polling every 20 ms; the failure names the screen
        // then showing.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + "; screen is " + screen());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForScreen(String simpleName) {
        waitFor(simpleName, () -> simpleName.equals(screen()));
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** The labels of the commands on the current screen. */
    static List<String> commands() {
        List<String> labels = new ArrayList<>();
        for (Object c : commandsOf(current())) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    /** Invokes the command with this label on the current screen, as its soft key would. */
    static void command(String label) {
        Displayable d = current();
        for (Object c : commandsOf(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        fail("no command " + label + " on " + screen());
    }

    private static Vector<?> commandsOf(Displayable d) {
        try {
            // Read by reflection with access checks turned off.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Paints the current screen into an image and returns its pixels, row by row. */
    static int[] paint(int width, int height) {
        Image image = Image.createImage(width, height);
        display().paint(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    /** Calls a method of an object whose class the MIDlet's class loader holds. */
    static Object call(Object target, String name, Object... args) {
        // Walks up the superclasses and takes the first method with this name and argument count;
        // types and overloads are not checked.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Reads a field of an object whose class the MIDlet's class loader holds. */
    static Object field(Object target, String name) {
        try {
            // Only fields declared on the object's own class are found, not inherited ones.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
