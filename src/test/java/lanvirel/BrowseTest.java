/*
 * Presses LEFT and RIGHT on the camera canvas and checks that the selection moves one camera at a
 * time and stops at 0 and at 4. It starts from the middle index 2 of the stub's five cameras.
 */
package lanvirel;

import static lanvirel.Phone.*;

import org.junit.Test;

public class BrowseTest {

    /**
     * The key presses are sent first, then the selected index is polled, so the assertion lasts
     * only as long as waitFor's timeout.
     */
    private static void pressAndWaitFor(int key, int times, int index) {
        for (int i = 0; i < times; i++) {
            key(key);
        }
        waitFor("selection " + index, () -> Integer.valueOf(index).equals(call(current(), "getSelectedIndex")));
    }

    @Test
    public void leftAndRightMoveTheSelectionAndStopAtEitherEnd() throws Exception {
        startStub();
        startPastSplash();
        waitForScreen("CameraCanvas");
        // From the middle index 2, two RIGHTs reach the last camera, index 4.
        pressAndWaitFor(RIGHT, 2, 4);
        // one RIGHT too many, then LEFT: 3 only if the selection stopped at the last camera
        key(RIGHT);
        pressAndWaitFor(LEFT, 1, 3);
        pressAndWaitFor(LEFT, 3, 0);
        // This LEFT at index 0 must leave the selection at 0, or the RIGHT below would not give 1.
        key(LEFT);
        pressAndWaitFor(RIGHT, 1, 1);
    }
}
