package unnamed;

import java.util.TimerTask;

/**
 * Timer task that triggers a refresh of the camera canvas
 */
class RefreshTask extends TimerTask {
	/** Owning object */
	private final CameraCanvas host;

	/**
	 * Constructor
	 * 
	 * @param host Owning canvas
	 */
	RefreshTask(CameraCanvas host) {

		this.host = host;
	}

	public void run() {
		// Runs on the Timer thread, not the UI thread.
		host.advanceFrame();
	}
}
