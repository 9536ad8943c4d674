/*
 * Opens Help and About from the camera canvas and compares their items with messages.properties
 * and with the MIDlet-Version in the built jar. It also checks that each screen's Back command
 * returns to the cameras. Because the expected text is read from those files, editing them does
 * not break the test.
 */
package lanvirel;

import static lanvirel.Phone.*;
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class HelpAboutTest {

    /**
     * Joins label and text with "|". String concatenation prints a missing label as "null", which
     * is why the Help check expects "null|".
     */
    private static String text(Form form, int index) {
        StringItem item = (StringItem) form.get(index);
        return item.getLabel() + "|" + item.getText();
    }

    @Test
    public void helpShowsTheHelpTextAndAboutTheTitleTextCopyrightAndVersionEachWithBackToTheCameras() throws Exception {
        Properties messages = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/resources/messages.properties")) {
            messages.load(in);
        }
        String version;
        // The version comes from target/psfx.jar, so the jar must be built before this test runs.
        try (JarFile jar = new JarFile("target/psfx.jar")) {
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        startStub();
        startPastSplash();
        waitForScreen("CameraCanvas");

        command("Help");
        waitForScreen("Form");
        Form help = (Form) current();
        assertEquals("PSFX", help.getTitle());
        assertEquals("null|" + messages.getProperty("HELP_TEXT"), text(help, 0));
        command("Back");
        waitForScreen("CameraCanvas");

        command("About");
        waitForScreen("Form");
        Form about = (Form) current();
        assertEquals("PSFX", about.getTitle());
        assertEquals("PSFX: |" + messages.getProperty("ABOUT_US"), text(about, 0));
        // Only the items at 0, 2 and 4 are compared; the items between them are not checked.
        assertEquals(messages.getProperty("COPYRIGHT1") + "|" + messages.getProperty("COPYRIGHT2"), text(about, 2));
        assertEquals(messages.getProperty("VERSION") + "|" + version, text(about, 4));
        command("Back");
        waitForScreen("CameraCanvas");
    }
}
