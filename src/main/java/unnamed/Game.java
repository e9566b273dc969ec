package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * What the parts of the game share: the field's size, the sprite sheet and the name rules
 */
public class Game {

    public static int viewHeight;
    /** The far edge of the field, where a ground ball stops */
    public static int groundLevel;
    public static boolean mirrored = false;
    /** 0 takes a hit's angle from Angles.PRIMARY, 1 from Angles.SECONDARY */
    public static int angleMode = 0;
    /** The resource that holds the sprite sheet */
    public static int ballResourceId = 1;
    public static Image spriteSheet;
    public static String[] bannedNames;
    public static boolean nameBanned = false;
    /** 16: the name entered is not allowed */
    public static int eventCode = 0;

    private static final Random random = new Random();

    /**
     * A number from min to max, both included
     */
    public static int random(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public byte[] getSpriteData(int id) {
        return ResourcePack.readResource(id);
    }

    /**
     * The sprite sheet, loaded from resource id the first time
     */
    public Image getSpriteImage(int id) {
        if (spriteSheet == null) {
            spriteSheet = ImageLoader.loadImage(id, getSpriteData(id));
        }
        return spriteSheet;
    }
}
