/*
 * Starts PSFX and the stub once for the whole class, then builds fresh ListLoader,
 * ImageDownloadThread and CameraCanvas objects through the MIDlet's class loader. These are driven
 * by reflection apart from the running screens. Local HttpServers on free ports supply the
 * redirects and the mixed answers the stub cannot give. Counts in requests accumulate across the
 * class's tests, so each check counts only its own query line.
 */
package lanvirel;

import static lanvirel.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LoaderAndCanvasRulesTest {

    /**
     * One PSFX run serves every test; the loaders made here are separate from the MIDlet's own.
     */
    @BeforeClass
    public static void startPsfx() throws Exception {
        startStub();
        startPastSplash();
        waitForScreen("CameraCanvas");
    }

    /** Starts a loader thread and waits until it waits for a request, as PSFX's own have long done. */
    private static void startWaiting(Object loader) {
        // Requests are made only after the thread sits in WAITING, so none is issued before it
        // waits for one.
        call(loader, "start");
        waitFor("the loader to wait", () -> ((Thread) loader).getState() == Thread.State.WAITING);
    }

    /**
     * Takes the first public constructor with as many parameters as given; argument types are not
     * checked, so two constructors of the same arity would be ambiguous.
     */
    private static Object create(String className, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> c : midlet().getClass().getClassLoader().loadClass(className).getConstructors()) {
            if (c.getParameterCount() == args.length) {
                return c.newInstance(args);
            }
        }
        throw new AssertionError("no constructor for " + className);
    }

    @Test
    public void listLoaderFollowsOneRedirectOnly() throws Exception {
        // Port 0 lets the system pick a free port, which base then reads back.
        HttpServer redirects = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + redirects.getAddress().getPort();
        redirects.createContext("/once", exchange -> {
            // /once sends a single 302 straight to the stub's list, so one redirect is enough to
            // reach the cameras.
            exchange.getResponseHeaders().set("Location", "http://127.0.0.1:8765/list");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirects.createContext("/twice", exchange -> {
            // /twice points at /once, so reaching the list would need a second redirect.
            exchange.getResponseHeaders().set("Location", base + "/once");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirects.start();
        try {
            Object loader = create("unnamed.ListLoader", midlet(), field(midlet(), "progressCanvas"));
            startWaiting(loader);
            call(loader, "configure", base + "/once", 7, false);
            call(loader, "startRequest");
            // "OK|5|" is the stub's header for its five cameras, which proves the one redirect was
            // followed.
            waitFor("the list", () -> String.valueOf(field(loader, "result")).startsWith("OK|5|"));

            call(loader, "configure", base + "/twice", 7, false);
            call(loader, "startRequest");
            // The second redirect is not followed: the loader reports "redirect" as its result
            // instead.
            waitFor("the second redirect handed on", () -> "redirect".equals(field(loader, "result")));
            call(loader, "stopThread");
        } finally {
            // Stopping in finally frees the port even when a wait times out.
            redirects.stop(0);
        }
    }

    @Test
    public void imageDownloadThreadStopsAfterMoreThanFiveErrors() throws Exception {
        Object loader = create("unnamed.ImageDownloadThread", midlet(), "http://127.0.0.1:8765/snapshot");
        startWaiting(loader);
        // cam=404 is meant to be a camera the stub does not know; for such a camera the stub
        // answers 404 with no body.
        call(loader, "setQuery", "cam=404&width=8&height=8");
        call(loader, "request");
        String asked = "GET /snapshot?cam=404&width=8&height=8";
        // Six failures is the first count above five, the point at which the loader must give up.
        waitFor("six failed requests", () -> Collections.frequency(requests, asked) >= 6);
        waitFor("the requests to stop", () -> !(Boolean) call(loader, "isRequested"));
        // Checked after the loader has stopped requesting, so an exact 6 shows no seventh request
        // went out.
        assertEquals(6, Collections.frequency(requests, asked));
        call(loader, "shutdown");
    }

    /**
     * Only the first answer is an 8x8 PNG; every later one is text/plain. The picture on the
     * MIDlet's camera canvas must survive those answers.
     */
    @Test
    public void aFeedKeepsItsLastImageOverNonImageAnswersAndShutsDownWhileRunning() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        AtomicInteger answers = new AtomicInteger();
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/feed", exchange -> {
            boolean first = answers.getAndIncrement() == 0;
            byte[] body = first ? png.toByteArray() : "not a picture".getBytes();
            exchange.getResponseHeaders().set("Content-Type", first ? "image/png" : "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        feed.start();
        try {
            Object loader = create("unnamed.ImageDownloadThread", midlet(), "http://127.0.0.1:" + feed.getAddress().getPort() + "/feed");
            startWaiting(loader);
            call(loader, "setQuery", "cam=1");
            call(loader, "request");
            waitFor("three answers", () -> answers.get() >= 3);
            // After three answers two were not images, yet the canvas still holds a picture.
            assertTrue(field(field(midlet(), "cameraCanvas"), "image") != null);

            // shutdown runs on its own thread, so a call that never returns ends in a waitFor
            // timeout instead of hanging the test.
            Thread shutdown = new Thread(() -> call(loader, "shutdown"));
            shutdown.start();
            waitFor("shutdown to return and the feed to stop", () -> !shutdown.isAlive() && !((Thread) loader).isAlive());
        } finally {
            feed.stop(0);
        }
    }

    @Test
    public void imageModesSizeTheRegionAndTheMenuCentresTheSelection() throws Exception {
        // With five items the canvas starts on the middle one, index 2, "Ccc".
        String[] items = {"A", "Bb", "Ccc", "Dddd", "Eeeee"};
        Object canvas = create("unnamed.CameraCanvas", midlet(), items, 0, 0xffffff, 0x808080, 0x0000ff, 0xffff00, 0, 128);
        int width = (Integer) call(canvas, "getWidth");
        int height = (Integer) call(canvas, "getHeight");

        int regionHeight = (Integer) call(canvas, "getImageHeight");
        assertTrue(regionHeight < height);
        // Mode 0 derives the width from the region height at 4:3, dividing first: a height of 130
        // gives 130/3*4 = 43*4 = 172.
        assertEquals(regionHeight / 3 * 4, call(canvas, "getImageWidth"));
        // Mode 1 takes the full width and derives the height: a width of 176 gives 176/4*3 = 132.
        call(canvas, "setMode", 1);
        assertEquals(width, call(canvas, "getImageWidth"));
        assertEquals(width / 4 * 3, call(canvas, "getImageHeight"));

        // Must be the font the canvas measures with, or the pixel positions below will not match.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        assertEquals(2, call(canvas, "getSelectedIndex"));
        assertEquals("A | Bb | Ccc | Dddd | Eeeee", call(canvas, "buildMenuText"));
        int itemX = (Integer) field(canvas, "itemX");
        // itemX centres the selected item on the screen; textX starts the whole menu line early by
        // the width of the items before it.
        assertEquals(width / 2 - font.stringWidth("Ccc") / 2, itemX);
        assertEquals(itemX - font.stringWidth("A | Bb | "), field(canvas, "textX"));

        // Called on the canvas directly, as it is not the current screen; two LEFTs move from
        // index 2 to index 0.
        call(canvas, "keyPressed", LEFT);
        call(canvas, "keyPressed", LEFT);
        assertEquals("A | Bb | Ccc | Dddd | Eeeee", call(canvas, "buildMenuText"));
        // With "A" selected nothing comes before it, so textX equals the centred start of "A".
        assertEquals(width / 2 - font.stringWidth("A") / 2, field(canvas, "textX"));
    }
}
