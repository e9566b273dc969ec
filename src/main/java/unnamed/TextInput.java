/*
 * Lets the player type a name with a VirtualKeyboard on a Screen. handleKey() takes raw keys and
 * starts or stops editing; it also stops at the maximum length and checks the name against a
 * banned list read from a resource. While editing, updateEditing() is called each frame to add
 * typed characters, delete one, or commit. currentText is the text being typed and committedText
 * the last accepted value. clearRequested and deleteRequested let code trigger a commit or a
 * delete without a key.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import main.GameMIDlet;

public class TextInput {

    public Screen input;
    public VirtualKeyboard editor;
    private boolean editing;
    private String committedText;
    private String currentText;
    public boolean changed;

    public static final String[] caseModes = {"abc", "Abc", "ABC"};

    public TextInput(Screen input) {
        this.input = input;
        editor = new VirtualKeyboard();
    }

    public void startEditing(String startText) {
        editing = true;
        committedText = startText;
        currentText = startText;
        // Both texts start from startText, so committedText holds the old value until a commit.
        editor.setActive(true);
    }

    public void stopEditing(boolean cancelled) {
        editing = false;
        // The keyboard stays active only when cancelled is true.
        editor.setActive(cancelled);
        changed = true;
    }

    public boolean isEditing() {
        return editing;
    }

    public String getCommittedText() {
        return committedText;
    }

    public String getCurrentText() {
        return currentText;
    }


    /**
     * Stops editing if too many characters
     * 
     */
    public int handleKey(int key) {
        if (editing) {
            // The keyboard may consume or change the key; the result is what the caller gets back.
            key = editor.handleKey(key);

            // the text has reached the maximum length
            if (currentText.length() >= InputConfig.maxLength) {
                if (editor.selectedIndex <= 0) {
                    stopEditing(false);
                } else {
                    if (editor.backspaceFlag) {
                        editor.backspaceFlag = false;
                        stopEditing(false);
                    }
                }
            }
        } else if (input.isKeyPressed(Screen.KEY_CLEAR) || deleteRequested) {

            /* edit name */
            startEditing(currentText);
        }
        // The confirm key depends on GameMIDlet.upsellShown: FIRE or the left soft key when it is
        // false, key code 29 when it is true. A pending clearRequested also counts.
        if (((!GameMIDlet.upsellShown) && ((input.isKeyPressed(Screen.KEY_FIRE) ||
                input.isKeyPressed(Screen.KEY_SOFT_LEFT) || (key == Screen.KEY_SOFT_LEFT))) ||
                ((GameMIDlet.upsellShown && input.isKeyPressed(
                (byte) 29)))) || clearRequested) {
            /* Reset name if it is a prohibited name */
            if (Game.bannedNames == null) {
                // The banned list is read once from the resource and cached on Game.
                Game.bannedNames = new String[Constants.BANNED_NAME_COUNT];
                loadStrings(0xD000, Game.bannedNames);
            }
            Game.nameBanned = false;
            for (int i = 0; i < Game.bannedNames.length; i++) {
                // Names are matched case-insensitively.
                if (currentText.equalsIgnoreCase(Game.bannedNames[i])) {
                    Game.nameBanned = true;
                    break;
                }
            }
            // A banned name is emptied, editing restarts, and Game.eventCode is set to 16.
            if (Game.nameBanned) {
                currentText = "";
                startEditing(currentText);
                Game.eventCode = 16;
            } else {
                startEditing(currentText);
            }
            // Since editing was just restarted, the next updateEditing() treats this flag as a
            // confirm and commits currentText, which is "" for a banned name.
            clearRequested = true;
            return key;
        } else {
            return key;
        }

    }

    public void loadStrings(int strID, String[] strArray) {
        // Resource format: each entry ends at CR or LF, with a CR LF pair read as one break; '~'
        // becomes a newline, and '$' at the start of a line ends the list. strArray must have room
        // for every entry.
        int s = 0;
        char ch;
        byte strData[] = ResourcePack.readResource(strID);
        ByteArrayInputStream str = new ByteArrayInputStream(strData);
        ch = (char) str.read();
        while (ch != '$') {
            strArray[s] = "";
            while (ch != '\n' && ch != '\r') {
                if (ch != '~') {
                    strArray[s] = strArray[s] + ch;
                } else {
                    strArray[s] = strArray[s] + '\n';
                }
                ch = (char) str.read();
            }
            ch = (char) str.read();
            if (ch != '\n' && ch != '\r') {
                s++;
            } else {

                ch = (char) str.read();
                s++;
            }
        }
        str = null;
        strData = null;
    }
    public boolean clearRequested = false;
    public boolean deleteRequested = false;

    /**
     * Applies the typed character or a delete to the current text
     * 
     */
    public boolean updateEditing() {

        boolean result = false;

        if (editing) {
            // Passes the screen's key state to the keyboard and reads the character it produced.
            editor.setKeyState(input.getKeyState());
            char c = editor.getTypedChar();

            if (((!GameMIDlet.upsellShown) && (input.isKeyPressed(Screen.KEY_FIRE) ||
                    input.isKeyPressed(Screen.KEY_SOFT_LEFT))) ||
                    ((GameMIDlet.upsellShown && input.isKeyPressed((byte) 29))) ||
                    clearRequested) {
                // Commit: the typed text becomes committed and the keyboard is switched off.
                clearRequested = false;
                committedText = currentText;
                editing = false;
                editor.setActive(false);
            } else if (c == 8 || c == 127 || input.isKeyPressed(Screen.KEY_CLEAR) || deleteRequested) {
                //delete last character
                deleteRequested = false;
                // Codes 8 (backspace) and 127 (delete), the CLEAR key, or a delete request remove
                // one character; on empty text they end editing and commit the empty string.
                if (currentText.length() > 0) {
                    currentText = currentText.substring(0, currentText.length() - 1);
                } else {
                    committedText = currentText;
                    editing = false;
                    editor.setActive(false);
                }
            } else if (c != ' ' && c > ' ') {
                // When the keyboard says this character replaces the last one, the last character
                // is dropped first.
                if (editor.isReplacingLast()) {
                    if (currentText.length() > 0) {
                        currentText = currentText.substring(0, currentText.length() - 1);
                    }
                }
                currentText = currentText + c;
            }

            // Returns true for every call made while editing, even when the text did not change.
            result = true;
        }

        return result;
    }
}
