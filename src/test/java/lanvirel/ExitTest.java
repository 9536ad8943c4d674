/*
 * Exits from the camera canvas. It checks that both loader threads end, that MicroEmulator's
 * launcher returns, and that the settings record holds "0", the mode nobody changed.
 */
package lanvirel;

import static lanvirel.Phone.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitStopsBothLoadersSavesTheSettingsAndEndsTheMidlet() throws Exception {
        startStub();
        startPastSplash();
        waitForScreen("CameraCanvas");
        // The threads are taken before Exit so their liveness can still be checked after the
        // MIDlet ends.
        Thread listLoader = (Thread) field(midlet(), "listLoader");
        Thread imageLoader = (Thread) field(midlet(), "imageLoader");

        command("Exit");
        waitFor("the loaders to end", () -> !listLoader.isAlive() && !imageLoader.isAlive());
        waitForScreen("List"); // MicroEmulator's launcher
        // With false, opening fails when the store does not exist, so this line also proves Exit
        // wrote it.
        RecordStore rs = RecordStore.openRecordStore("PSFX", false);
        assertEquals("0", new String(rs.getRecord(1)));
        rs.closeRecordStore();
    }
}
