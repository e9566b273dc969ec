/*
 * Types names into a fresh GameController in name entry, one key press and frame at a time, and
 * checks the multi-tap letters, delete, the end of a letter's cycle after idle frames, committing
 * with the left soft key, and the notice for a name that is not allowed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import main.GameMIDlet;

import org.junit.Before;
import org.junit.Test;

public class TextInputTest {

    private GameController game;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        game = new GameController(GameMIDlet.midletInstance);
        game.startNameEntry();
    }

    @Test
    public void aNameIsTypedInMultiTapLettersDeletedAndCommitted() {
        // In Abc mode, 2 then 2 gives A then B; the next new key drops to abc, so 6, 6, 6 steps m,
        // n, o, and 3 adds d, giving "Bod".
        type(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM3);
        assertEquals("Bod", game.textInput.getCurrentText());
        // The right soft key deletes the last letter.
        Emulator.press(game, Screen.CODE_SOFT_RIGHT);
        assertEquals("Bo", game.textInput.getCurrentText());
        // a while with no key ends the letter's cycle: the same key types a new letter
        for (int i = 0; i <= Constants.MULTI_TAP_FRAMES; i++) {
            Emulator.frame(game);
        }
        // The case is still abc, so a fresh press of 6 adds m.
        type(Canvas.KEY_NUM6);
        assertEquals("Bom", game.textInput.getCurrentText());

        Emulator.press(game, Screen.CODE_SOFT_LEFT);
        Emulator.frame(game);
        // The left soft key commits the name and moves the game to the result.
        assertEquals(GameController.STATE_RESULT, game.state);
        assertEquals("Bom", game.playerName);
    }

    @Test
    public void aBannedNameIsClearedWithTheNoticeAndAnEmptyNameEndsTheEntry() {
        // 2 gives A, 3 drops the case to abc for d, 6 gives m, 4, 4, 4 steps g, h, i, and 6, 6
        // steps m, n: "Admin".
        type(Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4,
                Canvas.KEY_NUM6, Canvas.KEY_NUM6);
        assertEquals("Admin", game.textInput.getCurrentText());
        Emulator.press(game, game.getKeyCode(Canvas.FIRE));
        Emulator.frame(game);
        assertEquals(GameController.STATE_NAME_ENTRY, game.state);
        // Event code 16 marks a name that is not allowed; the entry stays open with the name
        // emptied.
        assertEquals(16, Game.eventCode);
        assertTrue(game.textInput.isEditing());
        assertEquals("", game.textInput.getCurrentText());

        // a delete on the empty name ends the entry
        Emulator.press(game, Screen.CODE_SOFT_RIGHT);
        Emulator.frame(game);
        // With the name empty, that delete closes the entry and commits an empty name.
        assertFalse(game.textInput.isEditing());
        assertEquals(GameController.STATE_RESULT, game.state);
        assertEquals("", game.playerName);
    }

    /**
     * Each key is pressed, released and followed by a frame, so repeats of one key step through
     * its letters.
     */
    private void type(int... keyCodes) {
        for (int keyCode : keyCodes) {
            Emulator.press(game, keyCode);
        }
    }
}
