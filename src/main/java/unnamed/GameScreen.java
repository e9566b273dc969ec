package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The full-screen game canvas: its state, and the thread that runs its frames while it is shown
 */
public abstract class GameScreen extends Screen implements Runnable {

    /** The game is over: the loop stops, as the MIDlet is destroyed */
    public static final int STATE_EXIT = 3;

    protected final MIDlet midlet;
    protected int state;
    private boolean paused = true;

    protected GameScreen(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    public void setState(int state) {
        this.state = state;
    }

    public void showNotify() {
        paused = false;
    }

    public void hideNotify() {
        paused = true;
    }

    public void run() {
        while (state != STATE_EXIT) {
            if (!paused) {
                update();
                repaint();
                serviceRepaints();
                endFrame();
            }
            try {
                Thread.sleep(Constants.FRAME_MILLIS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Moves the game on by one frame
     */
    protected abstract void update();
}
