/*
 * Runs the stub with an empty temporary cameras file, so its list answer is "OK|0|". The test
 * checks that PSFX then shows its load-error alert and, once that is dismissed, the camera canvas.
 */
package lanvirel;

import static lanvirel.Phone.*;
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class EmptyListTest {

    @Test
    public void aListWithNoCamerasShowsTheErrorAlertThenTheCameraCanvas() throws Exception {
        // The file only has to exist: the stub skips every line that lacks three comma-separated
        // fields, and here there are none.
        File none = File.createTempFile("cameras", ".txt");
        none.deleteOnExit();
        startStub(none.getPath());
        startPastSplash();
        waitForScreen("Alert");
        assertEquals("Error loading cams. Please try again.", ((Alert) current()).getString());
        command("OK"); // the alert's own dismiss command
        waitForScreen("CameraCanvas");
    }
}
