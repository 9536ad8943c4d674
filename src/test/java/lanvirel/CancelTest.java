package lanvirel;

import static lanvirel.Phone.*;

import org.junit.Test;

public class CancelTest {

    @Test
    public void cancelWhileTheListLoadsCancelsTheRequestAndExits() throws Exception {
        startStub();
        startWithTheListPending();
        Object listLoader = field(midlet(), "listLoader");
        // The pending request holds the loader until the stand-in answers, so Cancel runs beside it.
        new Thread(() -> command("Cancel")).start();
        waitFor("the request to be cancelled", () -> !(Boolean) call(listLoader, "isRequested"));
        signalStub("CONT");
        waitForScreen("List"); // MicroEmulator's launcher
    }
}
