/*
 * Checks that the one-per-run emulator start leaves the game canvas current and that the MIDlet's
 * app id matches the id the ad server is started with.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import main.GameMIDlet;

import org.junit.Test;

public class GameMIDletTest {

    @Test
    public void startsFromTheJadWithTheGameCanvasCurrent() throws Exception {
        GameController game = Emulator.start();
        // start() hands back the GameController it found current, so the two must still be the
        // same object.
        assertSame(game, Emulator.current());
        assertEquals(Emulator.APP_ID, GameMIDlet.appID);
        assertEquals("Program", GameMIDlet.appName);
    }
}
