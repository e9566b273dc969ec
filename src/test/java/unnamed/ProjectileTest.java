/*
 * Drives a Projectile by hand, one update() a frame, to check a pitch's fall to its target, the
 * power, angle and distance that launch picks, a ground ball and a fly ball played out, and a
 * dropped ball's fade. Where a test changes Game's shared statics viewHeight or groundLevel, it
 * puts the old value back after.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ProjectileTest {

    private static final int TARGET_X = 88;
    private static final int TARGET_Y = 170;
    private Projectile projectile;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        projectile = new Projectile();
        projectile.setTarget(TARGET_X, TARGET_Y);
    }

    @Test
    public void aPitchFallsToItsTargetGrowingAsItComes() {
        int startY = projectile.ballY;
        // The cap of 100 frames fails the test instead of looping forever if the pitch never
        // peaks.
        for (int frame = 0; !projectile.peaked; frame++) {
            assertTrue(frame < 100);
            projectile.update();
            // Each frame the shadow sits at or below the ball.
            assertTrue(projectile.shadowY >= projectile.ballY);
        }
        assertTrue(projectile.ballY >= TARGET_Y && startY < TARGET_Y);
        assertTrue(projectile.ballWidth > Constants.BALL_WIDTH);
    }

    @Test
    public void launchTakesPowerAndAngleFromItsTablesAndCapsTheDistance() {
        Game.angleMode = 0;
        // Power level 1 is 8, so power must fall in 8 to 12; angle entry 0 of PRIMARY is 60, so
        // the angle must fall in 50 to 60.
        projectile.launch(0, (byte) 1, (byte) 0);
        assertTrue(projectile.power >= Constants.POWER_LEVELS[1] && projectile.power <= Constants.POWER_LEVELS[1] + 4);
        assertTrue(projectile.angle <= Angles.PRIMARY[0] && projectile.angle >= Angles.PRIMARY[0] - 10);
        // The distance is the triangular number of the power: power 10 gives 10 * 11 / 2 = 55, the
        // sum 10 + 9 + ... + 1.
        assertEquals(projectile.power * (projectile.power + 1) / 2, projectile.maxDistance);

        Game.angleMode = 1;
        int viewHeight = Game.viewHeight;
        // With power at least 12 the distance would be at least 12 * 13 / 2 = 78, so a view 20
        // high must cap it at 20.
        Game.viewHeight = 20;
        projectile.launch(4, (byte) 3, (byte) 1);
        Game.viewHeight = viewHeight;
        // Angle entry 4 of SECONDARY is 130, so the angle must fall in 130 to 140.
        assertTrue(projectile.angle >= Angles.SECONDARY[4] && projectile.angle <= Angles.SECONDARY[4] + 10);
        assertEquals(20, projectile.maxDistance);
    }

    @Test
    public void aGroundBallRollsToTheFarEdgeAndAFlyBallRisesAndShrinksAway() {
        int groundLevel = Game.groundLevel;
        // The far edge is put 30 above the target, so the ground ball has a near edge at which to
        // stop.
        Game.groundLevel = TARGET_Y - 30;
        hitAt(0);
        Game.groundLevel = groundLevel;
        // it stops within one step past the far edge
        assertTrue(projectile.ballY <= TARGET_Y - 30 && projectile.ballY >= TARGET_Y - 30 - Constants.POWER_LEVELS[3] - 4);
        // A ground ball keeps at least 4 pixels of width.
        assertTrue(projectile.ballWidth >= 4);

        hitAt(1);
        // The fly ball rises more than 40 above the target, shrinks to no width and runs its full
        // distance.
        assertTrue(projectile.ballY < TARGET_Y - 40);
        assertEquals(0, projectile.ballWidth);
        assertEquals(projectile.maxDistance, projectile.elapsed);
    }

    @Test
    public void aDroppedBallFadesWhereItIs() {
        // The ball is dropped only once it has peaked, as a missed pitch is.
        while (!projectile.peaked) {
            projectile.update();
        }
        projectile.dropped = true;
        int ballY = projectile.ballY;
        while (projectile.fadeTimer > 0) {
            projectile.update();
        }
        // The ball stays at its height, its shadow is gone and it ends smaller than BALL_WIDTH.
        assertEquals(ballY, projectile.ballY);
        assertEquals(0, projectile.shadowWidth);
        assertTrue(projectile.ballWidth < Constants.BALL_WIDTH);
    }

    /** A hit straight up the field as the ball reaches the target, played out */
    private void hitAt(int mode) {
        // Each call starts a fresh pitch aimed at the same target.
        projectile.reset();
        projectile.setTarget(TARGET_X, TARGET_Y);
        while (!projectile.peaked) {
            projectile.update();
        }
        Game.angleMode = mode;
        // Entry 2 is 90 in both angle tables, straight up the field, and power level 3 is 12.
        projectile.launch(2, (byte) 3, (byte) mode);
        // Play stops once the power has run down to 0.
        while (projectile.power > 0) {
            projectile.update();
        }
    }
}
