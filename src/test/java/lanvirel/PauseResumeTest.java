/*
 * Starts the snapshot feed with FIRE and moves to Help. It then pauses the MIDlet through
 * MicroEmulator's bridge and checks that neither loader still has a request. Resuming must show
 * the camera canvas, not the Help form that was current at the pause.
 */
package lanvirel;

import static lanvirel.Phone.*;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseResumeTest {

    @Test
    public void pauseCancelsTheLoadersRequestsAndResumeReturnsToTheCameras() throws Exception {
        startStub();
        startPastSplash();
        waitForScreen("CameraCanvas");
        Object imageLoader = field(midlet(), "imageLoader");
        key(FIRE);
        // FIRE on the camera canvas is what starts the image loader's requests.
        waitFor("the snapshot feed", () -> (Boolean) call(imageLoader, "isRequested"));
        command("Help");
        waitForScreen("Form");

        // pauseApp returns before the assertions, so the requests must already be cleared when it
        // returns.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse((Boolean) call(imageLoader, "isRequested"));
        assertFalse((Boolean) call(field(midlet(), "listLoader"), "isRequested"));
        MIDletBridge.getMIDletAccess().startApp();
        waitForScreen("CameraCanvas");
    }
}
