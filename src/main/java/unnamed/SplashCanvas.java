package unnamed;

import lanvirel.PSFX;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash canvas
 */
public class SplashCanvas extends Canvas implements Runnable {

	/** Splash image */
	private Image splash;

	/** Font to be used */
	private Font font;

	/** Background gray level */
	private int bgGray;

	/** Foreground gray level */
	private int fgGray;

	/** The width of canvas*/
	private int width;
	/** The height of canvas*/
	private int height;

	/** Time the splash has been shown in milliseconds */
	private int elapsed;

	private Thread thread;

	private int centerX;
	private int centerY;
	/** Link to application object */
	private PSFX app;

	/**
	 * Constructs SplashCanvas object
	 * 
	 * @param app
	 *            Reference to application object
	 * @param bgGray
	 *            Background gray level
	 * @param fgGray
	 *            Foreground gray level
	 */
	public SplashCanvas(PSFX app, int bgGray, int fgGray) {
		this.app = app;
		this.bgGray = bgGray;
		this.fgGray = fgGray;
		font = Font.getDefaultFont();
		width = getWidth();
		height = getHeight();
		elapsed = 0;
		loadSplashImage();
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Apply default gray levels and load small, medium or large splash based
	 * on the screen size
	 */
	private void loadSplashImage() {
		if (bgGray == -1)
			bgGray = 0;
		if (fgGray == -1)
			fgGray = 0xff;

		try {
			// Load image
			if (width > 180)
				splash = Image.createImage("/splash_large.png");
			else if (width > 140)
				splash = Image.createImage("/splash_medium.png");
			else
				splash = Image.createImage("/splash_small.png");

		} catch (IOException e) {
			splash = null;
			app.log("Error loading image: " + e.getMessage());
		} catch (OutOfMemoryError err) {
			// TODO There is a problem with image data
			splash = null;
			app.log("Error loading image: " + err.toString());
		}
	}

	protected void keyPressed(int keyCode) {
		// Setting elapsed past 3000 makes run() exit its loop on the next check, skipping the rest
		// of the splash.
		elapsed = 3100;
	}

	public void paint(Graphics g) {
		// Size is read again after entering full screen mode, because the canvas may grow then.
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		centerX = width / 2;
		centerY = height / 2;

		// Fill background
		g.setGrayScale(bgGray);
		g.fillRect(0, 0, width, height);

		// Set foreground gray level and font
		g.setGrayScale(fgGray);
		g.setFont(font);

		if (splash != null)
			g.drawImage(splash, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

	}

	protected void pointerPressed(int x, int y) {
		elapsed = 3100;
	}

	public void run() {
		elapsed = 0;
		// About 3 seconds: 31 sleeps of 100 ms before the camera list is fetched.
		while (elapsed <= 3000) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				app.log("run() interrupted: " + e.getMessage());
			}
			elapsed += 100;
		}
		// Called on the splash thread, not on the UI event thread.
		app.fetchCameraList();
	}
}
