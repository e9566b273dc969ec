package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import main.GameMIDlet;

import org.junit.Before;
import org.junit.Test;

/**
 * Each test builds its own controller on the shared MIDlet and drives its frames by hand, so
 * nothing runs between frames.
 */
public class GameControllerTest {

    private GameController game;
    private int fire;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        game = new GameController(GameMIDlet.midletInstance);
        fire = game.getKeyCode(Canvas.FIRE);
    }

    @Test
    public void aPitchSwungAtInTimeScoresAndAMissedOneDoesNot() {
        // The first FIRE leaves the title screen for play.
        Emulator.press(game, fire);
        assertEquals(GameController.STATE_PLAY, game.state);
        // the thrower winds up and throws; FIRE as the ball reaches the strike zone
        playUntil(() -> game.projectile.ballY >= game.projectile.targetY);
        Emulator.press(game, fire);
        assertTrue(game.projectile.launched);
        playUntil(() -> game.resultFrames > 0);
        assertTrue(game.score > 0);
        assertEquals(game.score + " FT", game.projectile.label);
        int score = game.score;

        // the next pitch: a swing as soon as it is thrown is early, and the ball drops
        playUntil(() -> game.pitch == 1 && game.projectile.animationDone);
        Emulator.press(game, fire);
        playUntil(() -> game.resultFrames > 0);
        assertFalse(game.projectile.launched);
        assertTrue(game.projectile.dropped);
        assertEquals("STRIKE", game.projectile.label);
        assertEquals(score, game.score);

        // the pitches not swung at are strikes; after the last one the name entry starts
        playUntil(() -> game.state != GameController.STATE_PLAY);
        assertEquals(GameController.STATE_NAME_ENTRY, game.state);
        assertEquals(Constants.PITCH_COUNT, game.pitch);
        assertEquals(score, game.score);
    }

    @Test
    public void theSwingsTimingPicksTheHitsKindDirectionAndPower() {
        Projectile projectile = game.projectile;
        // in time: a fly ball, straight up the field, hard
        projectile.ballY = projectile.targetY;
        game.swing();
        assertTrue(projectile.launched);
        assertEquals(1, projectile.mode);
        // The swing sets the static angle mode, which ProjectileTest also writes.
        assertEquals(1, Game.angleMode);
        assertTrue(projectile.angle >= 90 && projectile.angle <= 100);
        assertTrue(projectile.power >= 12 && projectile.power <= 16);

        // as late as still hits: a ground ball, to the left, soft
        projectile.reset();
        // A swing exactly HIT_ZONE late still hits, but one pixel more than HIT_ZONE early misses.
        projectile.ballY = projectile.targetY + Constants.HIT_ZONE;
        game.swing();
        assertEquals(0, projectile.mode);
        assertTrue(projectile.angle >= 120 && projectile.angle <= 130);
        assertTrue(projectile.power >= 6 && projectile.power <= 10);

        // too early: no hit
        projectile.reset();
        projectile.ballY = projectile.targetY - Constants.HIT_ZONE - 1;
        game.swing();
        assertFalse(projectile.launched);
        // A miss still counts as the pitch's swing.
        assertTrue(game.swung);
    }

    private void playUntil(Condition condition) {
        for (int frame = 0; !condition.holds(); frame++) {
            // 2000 frames bounds the loop, so a stuck state fails instead of hanging.
            assertTrue("the game got stuck", frame < 2000);
            Emulator.frame(game);
        }
    }

    interface Condition {
        boolean holds();
    }
}
