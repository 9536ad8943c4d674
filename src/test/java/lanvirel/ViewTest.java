/*
 * Selects a camera with FIRE while the stub is held, to see the loading animation step. On
 * release, the test checks that the request uses the canvas's image size and that the picture is
 * drawn in the camera's colour. It then waits for repeated refresh requests. Finally, RIGHT and
 * the Select command must request the next camera.
 */
package lanvirel;

import static lanvirel.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.Collections;

import org.junit.Test;

public class ViewTest {

    @Test
    public void fireOrSelectRequestsTheSelectedCameraAtTheImageSizeShowsLoadingThenDrawsAndRefreshesIt() throws Exception {
        startStub();
        startPastSplash();
        waitForScreen("CameraCanvas");
        Object canvas = current();
        int width = (Integer) call(canvas, "getWidth");
        int height = (Integer) call(canvas, "getHeight");
        // The query is built from the canvas's own image size, so it matches whichever image mode
        // is set.
        String asked = "GET /snapshot?cam=3&width=" + call(canvas, "getImageWidth") + "&height=" + call(canvas, "getImageHeight");

        // Stopping the stub keeps the snapshot request open, so the loading state lasts long
        // enough to be seen.
        signalStub("STOP");
        key(FIRE);
        waitFor("the loading label", () -> (Boolean) field(canvas, "animating") && field(canvas, "animationTimer") != null);
        // MicroEmulator's timer thread can miss a task scheduled as it starts, so the test runs
        // the label's task itself.
        Object frame = field(canvas, "frameIndex");
        // The frame index must change on each run of the task.
        call(field(canvas, "animationTask"), "run");
        assertNotEquals(frame, field(canvas, "frameIndex"));
        signalStub("CONT");
        waitFor(asked, () -> requests.contains(asked));
        // The image arriving must also end the animation.
        waitFor("the picture", () -> field(canvas, "image") != null);
        assertFalse((Boolean) field(canvas, "animating"));
        // the Square camera's colour at the top middle of the picture
        assertEquals(0x30a040, paint(width, height)[5 * width + width / 2] & 0xffffff);
        // Three identical requests show that the picture keeps refreshing without more key
        // presses.
        waitFor("refreshes", () -> Collections.frequency(requests, asked) >= 3);

        key(RIGHT);
        waitFor("selection 3", () -> Integer.valueOf(3).equals(call(canvas, "getSelectedIndex")));
        // Select does what FIRE does, now for index 3, so the query names cam=4.
        command("Select");
        String next = asked.replace("cam=3", "cam=4");
        waitFor(next, () -> requests.contains(next));
    }
}
