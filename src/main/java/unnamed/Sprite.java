package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from an image, and the animations that step through them
 */
public class Sprite {

    /** The drawing transform that mirrors a frame left to right */
    static final int TRANS_MIRROR = 2;

    SpriteFrame[] frames;
    Animation[] animations;

    static class Animation {
        int width;
        int height;
        int frameCount;
        short[] frames;
    }

    /**
     * Reads the frame table of resource id: a count, then ten shorts a frame.
     * The frames are cut from image, or from the image in imageData where no image is given.
     */
    public void load(int id, byte[] imageData, Image image) {
        DataInputStream in = open(id);
        try {
            frames = new SpriteFrame[in.readShort()];
            short[] data = new short[10];
            boolean mirrored = false;
            for (int i = 0; i < frames.length; i++) {
                for (int j = 0; j < data.length; j++) {
                    data[j] = in.readShort();
                }
                frames[i] = new SpriteFrame();
                frames[i].setFromData(data);
                frames[i].image = image;
                mirrored |= frames[i].mirrorFlags != 0;
            }
            if (image == null) {
                SpriteFrame.loadFrames(frames, id, imageData, in);
            }
            if (mirrored) {
                SpriteFrame.makeOwned(frames);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the animation table of resource id: a count, then for each animation
     * its width, height, frame count and frame numbers
     */
    public void loadAnimation(int id) {
        DataInputStream in = open(id);
        try {
            animations = new Animation[in.readShort()];
            for (int i = 0; i < animations.length; i++) {
                Animation animation = new Animation();
                animation.width = in.readShort();
                animation.height = in.readShort();
                animation.frameCount = in.readShort();
                animation.frames = new short[animation.frameCount];
                for (int j = 0; j < animation.frameCount; j++) {
                    animation.frames[j] = in.readShort();
                }
                animations[i] = animation;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws frame number frame of an animation at x, y; a frame with no image of its own is cut from image
     */
    public void draw(Graphics g, Image image, boolean mirrored, int animation, int frame, int x, int y, int transform) {
        SpriteFrame spriteFrame = frames[animations[animation].frames[frame]];
        if (spriteFrame.image == null) {
            spriteFrame.image = image;
        }
        spriteFrame.drawFrame(g, x, y, mirrored ? transform ^ TRANS_MIRROR : transform);
    }

    private static DataInputStream open(int id) {
        return new DataInputStream(new ByteArrayInputStream(ResourcePack.readResource(id)));
    }
}
