package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for showing an animated spinning dial
 * 
 */
public class SpinnerCanvas extends Canvas {
	/** Angle of animation */
	private int angle;
	/** Number of Angle increments per revolution */
	private int period;
	/** Timer interval in milliseconds */
	private int interval;
	/** Background color */
	private int bgColor;
	/** Color to draw the spinner */
	private int color;
	/** Width of canvas */
	private int w;
	/** Height of canvas */
	private int h;
	/** x value of top-left of circular bounds of spinner */
	private int x;
	/** y value of top-left of circular bounds of spinner */
	private int y;
	/** Diameter of spinner */
	private int d;
	/** Message to be displayed below spinner */
	private String message;
	/** Font used to display message */
	private Font font;
	/** Timer */
	private Timer timer;
	/** Callback task which increments angle */
	private TimerTask spinnerTask;

	/**
	 * Constructor
	 * 
	 * @param color Color to draw the spinner
	 * @param bgColor Background color
	 */
	public SpinnerCanvas(int color, int bgColor) {
		this.color = color;
		this.bgColor = bgColor;
		angle = 0;
		// Animate for 36 increments
		period = 36;
		// Update frequency of 100 milliseconds
		interval = 100;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		w = getWidth();
		h = getHeight();
		// d is still 0 here, so xx and yy are half the width and height; e.g. 176x208 gives d =
		// 88, x = 44, y = 60.
		int xx = (w - d) / 2;
		int yy = (h - d) / 2;
		d = Math.min(xx, yy);
		x = xx - (d / 2);
		y = yy - (d / 2);
	}

	/**
	 * The timer is stopped when hidden and created again in showNotify, so no task runs while off
	 * screen.
	 */
	protected void hideNotify() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	protected void keyPressed(int keyCode) {
	}

	public void paint(Graphics g) {
		// Each tick adds one of 36 steps, 10 degrees each; the negative sign turns the spinner
		// clockwise.
		int theta = -((angle * 360) / period);

		g.setColor(bgColor);
		g.fillRect(0, 0, w, h);
		g.setColor(color);
		g.drawArc(x, y, d, d, 0, 360);
		// Two opposite 90-degree quarters are filled, giving a bow-tie dial.
		g.fillArc(x, y, d, d, theta + 90, 90);
		g.fillArc(x, y, d, d, theta + 270, 90);

		if (message != null) {
			g.setFont(font);
			g.drawString(message, w / 2, h, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Display spinner message
	 * 
	 * @param message Message to show below the spinner
	 */
	public void setMessage(String message) {
		this.message = message;
		repaint();
	}

	static int getAngle(SpinnerCanvas canvas) {
		return canvas.angle;
	}

	static void setAngle(SpinnerCanvas canvas, int angle) {
		canvas.angle = angle;
	}

	static int getPeriod(SpinnerCanvas canvas) {
		return canvas.period;
	}

	protected void showNotify() {
		spinnerTask = new SpinnerTask(this);
		timer = new Timer();
		// The first tick runs at once, then one every 100 ms.
		timer.schedule(spinnerTask, 0, interval);
	}
}
