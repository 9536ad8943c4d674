/*
 * Holds the list request by stopping the stub, checks that the spinner offers Cancel, then lets
 * the answer through. The camera canvas must show the stub's five names in list order with the
 * middle one selected. The first request the stub saw must be the list request, carrying a locale
 * query.
 */
package lanvirel;

import static lanvirel.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenSpinnerWhileTheListLoadsThenTheCamerasWithTheMiddleOneSelected() throws Exception {
        startStub();
        startWithTheListPending();
        // Cancel is the only command checked, and it must come first.
        assertEquals("Cancel", commands().get(0));
        signalStub("CONT");
        waitForScreen("CameraCanvas");
        // The request line is also the failure message, so a mismatch shows what was asked.
        assertTrue(requests.get(0), requests.get(0).startsWith("GET /list?locale="));
        assertArrayEquals(new String[] {"Harbour", "Bridge", "Square", "Station", "Beach"}, (String[]) field(current(), "items"));
        assertEquals(2, call(current(), "getSelectedIndex"));
    }
}
