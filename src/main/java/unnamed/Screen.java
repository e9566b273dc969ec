package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that keeps its keys as bits of an int, one bit a key number
 */
public abstract class Screen extends Canvas {

    /** The right soft key or CLEAR */
    public static final byte KEY_CLEAR = 4;
    public static final byte KEY_FIRE = 8;
    public static final byte KEY_SOFT_LEFT = 27;

    static final int CODE_SOFT_LEFT = -6;
    static final int CODE_SOFT_RIGHT = -7;
    static final int CODE_CLEAR = -8;

    /** The keys held */
    private int keyState;
    /** The keys pressed since the last frame */
    private int pressedKeys;

    protected void keyPressed(int keyCode) {
        int key = getKeyNumber(keyCode);
        keyState |= key;
        pressedKeys |= key;
    }

    protected void keyReleased(int keyCode) {
        keyState &= ~getKeyNumber(keyCode);
    }

    /**
     * The bit of a key code's key number; the keypad's digits have none
     */
    private int getKeyNumber(int keyCode) {
        if (keyCode == CODE_SOFT_LEFT) {
            return 1 << KEY_SOFT_LEFT;
        }
        if (keyCode == CODE_SOFT_RIGHT || keyCode == CODE_CLEAR) {
            return 1 << KEY_CLEAR;
        }
        if ((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_STAR && keyCode != KEY_POUND
                && getGameAction(keyCode) == FIRE) {
            return 1 << KEY_FIRE;
        }
        return 0;
    }

    public int getKeyState() {
        return keyState;
    }

    public boolean isKeyPressed(byte key) {
        return (pressedKeys & (1 << key)) != 0;
    }

    /**
     * Forgets the keys pressed in the frame that ends
     */
    void endFrame() {
        pressedKeys = 0;
    }
}
