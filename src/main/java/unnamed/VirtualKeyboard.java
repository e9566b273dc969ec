package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The phone keypad's multi-tap letters: each press of a key steps through its letters
 */
public class VirtualKeyboard {

    private static final String[] KEY_LETTERS = {"0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    /** The letter's place in its key's cycle */
    public int selectedIndex;
    /** The last key press was a delete */
    public boolean backspaceFlag;
    /** The case, as an index of TextInput.caseModes: abc, Abc (a capital, then abc), ABC */
    public int caseMode = 1;
    private boolean capitalTyped;
    private boolean active;
    private int lastKey = -1;
    private boolean replacing;
    private char typedChar;
    private int idleFrames;

    public void setActive(boolean active) {
        this.active = active;
        lastKey = -1;
        typedChar = 0;
    }

    /**
     * Takes a key press and returns the key number that TextInput checks
     */
    public int handleKey(int keyCode) {
        idleFrames = 0;
        if (keyCode == Screen.CODE_SOFT_LEFT) {
            return Screen.KEY_SOFT_LEFT;
        }
        if (keyCode == Screen.CODE_SOFT_RIGHT || keyCode == Screen.CODE_CLEAR) {
            typedChar = 8;
            backspaceFlag = true;
            lastKey = -1;
            return Screen.KEY_CLEAR;
        }
        if (keyCode == Canvas.KEY_POUND) {
            caseMode = (caseMode + 1) % TextInput.caseModes.length;
            capitalTyped = false;
            lastKey = -1;
        }
        int key = keyCode - Canvas.KEY_NUM0;
        if (active && key >= 0 && key <= 9) {
            replacing = key == lastKey;
            if (replacing) {
                selectedIndex = (selectedIndex + 1) % KEY_LETTERS[key].length();
            } else {
                selectedIndex = 0;
                if (caseMode == 1 && capitalTyped) {
                    caseMode = 0;
                }
            }
            char letter = KEY_LETTERS[key].charAt(selectedIndex);
            typedChar = caseMode == 0 ? letter : Character.toUpperCase(letter);
            capitalTyped = caseMode == 1;
            backspaceFlag = false;
            lastKey = key;
        }
        return 0;
    }

    /**
     * Takes the screen's key bits each frame: a while with no key ends the letter's cycle
     */
    public void setKeyState(int keyState) {
        if (keyState != 0) {
            idleFrames = 0;
        } else if (++idleFrames > Constants.MULTI_TAP_FRAMES) {
            lastKey = -1;
        }
    }

    /**
     * The letter typed in this frame, 8 for a delete, 0 for none
     */
    public char getTypedChar() {
        char typed = typedChar;
        typedChar = 0;
        return typed;
    }

    public boolean isReplacingLast() {
        return replacing;
    }
}
