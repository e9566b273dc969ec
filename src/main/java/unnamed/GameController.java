/*
 * Runs the game as a state machine driven by GameScreen's frame loop: update moves the current
 * state on by one frame, and paint draws it. From the title, FIRE starts a game of PITCH_COUNT
 * pitches. Each pitch winds up, flies, and ends in a hit's distance or a strike, which shows for a
 * while before the next pitch. After the last pitch the player types a name through TextInput, and
 * the result then shows until FIRE returns to the title. Score, pitch number and the swing and
 * result counters are fields shared by update, updatePitch and swing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameMIDlet;

/**
 * The game: the title, a game of pitches to swing at, the name entry and the result
 */
public class GameController extends GameScreen {

    static final int STATE_TITLE = 0;
    static final int STATE_PLAY = 1;
    static final int STATE_NAME_ENTRY = 2;
    static final int STATE_RESULT = 4;

    Projectile projectile;
    TextInput textInput;
    int pitch;
    int score;
    String playerName = "";
    /** The pitch's ball has been swung at */
    boolean swung;
    /** Frames the pitch's result has shown, 0 while it is played */
    int resultFrames;
    private int windupFrames;
    private static boolean adShown = false;

    public GameController(GameMIDlet midlet) {
        super(midlet);
        Game.viewHeight = getHeight();
        // The top fifth of the screen is the far strip where ground balls stop, painted tan in
        // play: 44 pixels on a 220-high screen.
        Game.groundLevel = getHeight() / 5;
        Player.x = getWidth() >> 1;
        Player.y = getHeight() * 2 / 5;
        projectile = new Projectile();
        textInput = new TextInput(this);
    }

    protected void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        if (state == STATE_NAME_ENTRY) {
            textInput.handleKey(keyCode);
            // Each key handled while editing goes on clears changed, so the wait that update keeps
            // after a full name ends at the next key press.
            if (textInput.isEditing()) {
                textInput.changed = false;
            }
        }
    }

    protected void update() {
        // the ad at launch, once this canvas is current: the ad returns to it
        if (!adShown && isShown()) {
            adShown = true;
            if (GameMIDlet.appID != null) {
                AdCanvas.show(GameMIDlet.midletInstance, GameMIDlet.appID, null, GameMIDlet.midletInstance);
            }
        }
        if (state == STATE_TITLE) {
            if (isKeyPressed(KEY_FIRE)) {
                // Score and pitch are reset before startPitch, which hands pitch to the projectile
                // as its variant.
                score = 0;
                pitch = 0;
                startPitch();
                setState(STATE_PLAY);
            } else if (isKeyPressed(KEY_CLEAR)) {
                // STATE_EXIT ends GameScreen's frame loop before the MIDlet is destroyed.
                setState(STATE_EXIT);
                midlet.notifyDestroyed();
            }
        } else if (state == STATE_PLAY) {
            updatePitch();
        } else if (state == STATE_NAME_ENTRY) {
            textInput.updateEditing();
            // the entry ends when editing does; stopped by a full name (changed), it waits for the next key
            if (!textInput.isEditing() && !textInput.changed) {
                if (Game.nameBanned) {
                    // A banned name is dropped and editing restarts empty; Game.eventCode is left
                    // as it is, so its message can stay on screen.
                    Game.nameBanned = false;
                    textInput.startEditing("");
                } else {
                    playerName = textInput.getCommittedText();
                    setState(STATE_RESULT);
                }
            }
        } else if (state == STATE_RESULT && isKeyPressed(KEY_FIRE)) {
            setState(STATE_TITLE);
        }
    }

    void startPitch() {
        projectile.variant = pitch;
        projectile.reset();
        // The ball aims at the screen's middle, STRIKE_ZONE above the bottom: y 170 on a 220-high
        // screen.
        projectile.setTarget(getWidth() >> 1, getHeight() - Constants.STRIKE_ZONE);
        swung = false;
        resultFrames = 0;
        windupFrames = 0;
    }

    void startNameEntry() {
        Game.eventCode = 0;
        textInput.startEditing("");
        setState(STATE_NAME_ENTRY);
    }

    void updatePitch() {
        // After a result, resultFrames counts up from 1; once it passes RESULT_FRAMES (26 > 25,
        // about 1.25 s at 50 ms a frame) the next pitch starts, or the name entry after the fifth.
        if (resultFrames > 0) {
            if (++resultFrames > Constants.RESULT_FRAMES) {
                if (++pitch < Constants.PITCH_COUNT) {
                    startPitch();
                } else {
                    startNameEntry();
                }
            }
        } else if (!projectile.animationDone) {
            // The wind-up moves one step every WINDUP_FRAMES frames, which is 200 ms, until the
            // projectile reports its animation done.
            if (++windupFrames % Constants.WINDUP_FRAMES == 0) {
                projectile.advanceFrame();
            }
        } else {
            // Only one swing a pitch counts, hit or miss, because swing sets swung before anything
            // else.
            if (isKeyPressed(KEY_FIRE) && !swung) {
                swing();
            }
            projectile.update();
            if (projectile.launched) {
                // A hit ends when its power runs out, and the score gains its distance, capped at
                // maxDistance.
                if (projectile.power <= 0) {
                    int distance = Math.min(projectile.elapsed, projectile.maxDistance);
                    score += distance;
                    projectile.label = distance + " FT";
                    resultFrames = 1;
                }
            } else if (!projectile.dropped && projectile.ballY > projectile.targetY + Constants.HIT_ZONE) {
                projectile.dropped = true;
            } else if (projectile.dropped && projectile.fadeTimer <= 0) {
                projectile.label = "STRIKE";
                resultFrames = 1;
            }
        }
    }

    /**
     * A swing in the hitting zone hits the ball: the nearer the strike zone, the harder,
     * and in its middle half a fly ball; an early swing pulls the ball, a late one pushes it
     */
    void swing() {
        swung = true;
        int offset = projectile.ballY - projectile.targetY;
        // A swing more than HIT_ZONE from the target is a miss, but it still uses up the pitch's
        // swing.
        if (offset < -Constants.HIT_ZONE || offset > Constants.HIT_ZONE) {
            return;
        }
        int distance = Math.abs(offset);
        // Mode 1 when the distance is at most 6 of the 12, the middle half of the zone.
        byte mode = (byte) (distance * 2 <= Constants.HIT_ZONE ? 1 : 0);
        Game.angleMode = mode;
        // An offset of -12 maps to index 0 and +12 to the last index, spread evenly and rounded
        // down.
        int angleIndex = (offset + Constants.HIT_ZONE) * (Angles.PRIMARY.length - 1) / (2 * Constants.HIT_ZONE);
        // The power index falls with distance: 0 gives 3 (power 12), 4 gives 2, 5 gives 1, and 12
        // gives 0.
        byte powerIndex = (byte) ((Constants.POWER_LEVELS.length - 1) * (Constants.HIT_ZONE - distance) / Constants.HIT_ZONE);
        projectile.launch(angleIndex, powerIndex, mode);
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0x2E8B3A);
        g.fillRect(0, 0, width, height);
        int middle = width >> 1;
        int line = g.getFont().getHeight();
        g.setColor(0xFFFFFF);
        if (state == STATE_TITLE) {
            g.drawString("PROGRAM", middle, height / 3, Graphics.HCENTER | Graphics.TOP);
            g.drawString("FIRE: play", middle, height / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Right soft key: exit", middle, height / 2 + line, Graphics.HCENTER | Graphics.TOP);
        } else if (state == STATE_PLAY) {
            g.setColor(0xC19A6B);
            g.fillRect(0, 0, width, Game.groundLevel);
            // The box around the strike zone runs from 10 pixels above the target line to 20 below
            // it.
            g.fillRect(middle - 30, height - Constants.STRIKE_ZONE - 10, 60, 30);
            // The sprite is painted first, so the ball lies over it.
            projectile.paintSprite(g);
            projectile.paintBall(g);
            g.setColor(0xFFFFFF);
            g.drawString("Pitch " + (pitch + 1) + "/" + Constants.PITCH_COUNT, 2, 2, Graphics.LEFT | Graphics.TOP);
            g.drawString("Score " + score, width - 2, 2, Graphics.RIGHT | Graphics.TOP);
            g.drawString(projectile.label, middle, height - line - 2, Graphics.HCENTER | Graphics.TOP);
        } else if (state == STATE_NAME_ENTRY) {
            g.drawString("ENTER NAME", middle, height / 4, Graphics.HCENTER | Graphics.TOP);
            g.drawString(textInput.getCurrentText() + "_", middle, height / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString(TextInput.caseModes[textInput.editor.caseMode], width - 2, 2, Graphics.RIGHT | Graphics.TOP);
            if (Game.eventCode == 16) {
                g.drawString("Name not allowed", middle, height / 2 + 2 * line, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (state == STATE_RESULT) {
            g.drawString(playerName, middle, height / 3, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Score " + score, middle, height / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("FIRE: title", middle, height / 2 + 2 * line, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
