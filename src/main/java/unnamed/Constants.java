package unnamed;

/**
 * The game's numbers, for a screen of about 176 x 220
 */
public class Constants {

    // the pitch: its speed kinds, the ball and its shadow
    public static final int SPEED_DEFAULT = 6;
    public static final int SPEED_ALTERNATE = 8;
    public static final int SPEED_WOBBLE = 5;
    public static final int SHADOW_STEP = 2;
    public static final int BALL_WIDTH = 4;
    public static final int BALL_HEIGHT = 4;
    public static final int SHADOW_WIDTH = 4;
    public static final int SHADOW_HEIGHT = 2;
    public static final int BALL_SIZE_LIMIT = 16;
    public static final int FADE_FACTOR = 2;
    public static final int SPRITE_Y_OFFSET = -20;

    /** A hit's power, from a late or early swing to a swing in time */
    public static final int[] POWER_LEVELS = {6, 8, 10, 12};

    public static final int BANNED_NAME_COUNT = 4;

    // the game
    public static final int PITCH_COUNT = 5;
    public static final int FRAME_MILLIS = 50;
    /** Frames each step of the thrower's wind-up shows */
    public static final int WINDUP_FRAMES = 4;
    /** The strike zone's height above the bottom of the screen */
    public static final int STRIKE_ZONE = 50;
    /** How far from the strike zone a swing still hits the ball */
    public static final int HIT_ZONE = 12;
    /** Frames a pitch's result shows before the next pitch */
    public static final int RESULT_FRAMES = 25;
    /** Frames without a key that end a letter's multi-tap cycle */
    public static final int MULTI_TAP_FRAMES = 20;
}
