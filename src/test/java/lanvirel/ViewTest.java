package lanvirel;

import static lanvirel.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
        String asked = "GET /snapshot?cam=3&width=" + call(canvas, "getImageWidth") + "&height=" + call(canvas, "getImageHeight");

        signalStub("STOP");
        key(FIRE);
        waitFor("the loading label to run", () -> (Boolean) field(canvas, "animating") && (Integer) field(canvas, "frameIndex") > 1);
        signalStub("CONT");
        waitFor(asked, () -> requests.contains(asked));
        waitFor("the picture", () -> field(canvas, "image") != null);
        assertFalse((Boolean) field(canvas, "animating"));
        // the Square camera's colour at the top middle of the picture
        assertEquals(0x30a040, paint(width, height)[5 * width + width / 2] & 0xffffff);
        waitFor("refreshes", () -> Collections.frequency(requests, asked) >= 3);

        key(RIGHT);
        waitFor("selection 3", () -> Integer.valueOf(3).equals(call(canvas, "getSelectedIndex")));
        command("Select");
        String next = asked.replace("cam=3", "cam=4");
        waitFor(next, () -> requests.contains(next));
    }
}
