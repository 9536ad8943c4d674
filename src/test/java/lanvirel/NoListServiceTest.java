/*
 * Starts PSFX without starting the stub, so the list request cannot connect and the "cannot
 * connect" alert appears. Its Exit command must end the app and return to the launcher.
 */
package lanvirel;

import static lanvirel.Phone.*;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class NoListServiceTest {

    @Test
    public void withoutTheListServiceTheCannotConnectAlertsExitEndsTheApp() {
        startPastSplash();
        waitForScreen("Alert");
        assertTrue(((Alert) current()).getString().contains("cannot connect"));
        command("Exit");
        waitForScreen("List"); // MicroEmulator's launcher
    }
}
