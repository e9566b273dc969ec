package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

/**
 * The loading animation: a block that slides along a bar
 */
class AnimationTimer {

    private final int width;
    private final int height;
    private final int step;
    private final int ticksPerSecond;
    private final int colour;
    private int position;

    AnimationTimer(int width, int height, int step, int ticksPerSecond, int colour) {
        this.width = width;
        this.height = height;
        this.step = step;
        this.ticksPerSecond = ticksPerSecond;
        this.colour = colour;
    }

    void start() {
        new Timer().schedule(new TickTask(this), 0, 1000 / ticksPerSecond);
    }

    /**
     * Moves the block on, back to the start past the bar's end
     */
    void tick() {
        position += step;
        if (position > width - height) {
            position = 0;
        }
    }

    void paint(Graphics g) {
        g.setColor(colour);
        g.drawRect(0, 0, width, height);
        g.fillRect(position, 0, height, height);
    }
}
