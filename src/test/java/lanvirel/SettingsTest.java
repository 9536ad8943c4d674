/*
 * Opens Settings from the camera canvas. It checks that Back leaves the record store empty and
 * that Save writes the chosen mode as record 1. The saved mode must change the snapshot size at
 * once and be selected again after the MIDlet is restarted from the launcher. The in-memory store
 * lasts across that restart because it happens inside the same Headless run.
 */
package lanvirel;

import static lanvirel.Phone.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

    private static int savedRecords() throws Exception {
        // Opening with create true makes an absent store count 0 records instead of throwing.
        RecordStore rs = RecordStore.openRecordStore("PSFX", true);
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }

    private static ChoiceGroup openSettings() {
        command("Settings");
        waitForScreen("Form");
        // The choice group is the form's first item.
        return (ChoiceGroup) ((Form) current()).get(0);
    }

    @Test
    public void backLeavesUnsavedAndSaveKeepsTheChoiceSwitchesTheModeAndIsReadOnTheNextStart() throws Exception {
        startStub();
        startPastSplash();
        waitForScreen("CameraCanvas");

        ChoiceGroup choice = openSettings();
        assertEquals(0, choice.getSelectedIndex());
        choice.setSelectedIndex(1, true);
        command("Back");
        waitForScreen("CameraCanvas");
        assertEquals(0, savedRecords());

        choice = openSettings();
        choice.setSelectedIndex(1, true);
        command("Save");
        waitForScreen("CameraCanvas");
        RecordStore rs = RecordStore.openRecordStore("PSFX", false);
        assertEquals("1", new String(rs.getRecord(1)));
        rs.closeRecordStore();

        int width = (Integer) call(current(), "getWidth");
        key(FIRE);
        // cam=3 is the middle camera selected at start; in mode 1 the height follows from the
        // width, so 176 wide asks for 132 high.
        String asked = "GET /snapshot?cam=3&width=" + width + "&height=" + (width / 4 * 3);
        waitFor(asked, () -> requests.contains(asked));

        command("Exit");
        waitForScreen("List");
        // Start in the launcher runs the MIDlet again, which must read the saved mode.
        command("Start");
        waitForScreen("SplashCanvas");
        key(FIRE);
        waitForScreen("CameraCanvas");
        assertEquals(1, openSettings().getSelectedIndex());
    }
}
