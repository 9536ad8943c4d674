/*
 * Timer task that steps its canvas's angle forward by one, wrapping at the canvas's period, then
 * repaints that canvas.
 */
package unnamed;

import java.util.TimerTask;

class SpinnerTask extends TimerTask {

    private final SpinnerCanvas owner;

    SpinnerTask(SpinnerCanvas owner) {
        this.owner = owner;
    }

    public void run() {
        SpinnerCanvas.setAngle(this.owner, (SpinnerCanvas.getAngle(this.owner) + 1) % SpinnerCanvas.getPeriod(this.owner));
        this.owner.repaint();
    }
}
