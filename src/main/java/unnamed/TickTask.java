/*
 * Timer task whose run passes each firing on to its owner's tick.
 */
package unnamed;

import java.util.TimerTask;

class TickTask extends TimerTask
{
    private final AnimationTimer owner;
    
    TickTask(final AnimationTimer owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.tick();
    }
}
