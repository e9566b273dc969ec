package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A frame with pixels of its own: its source's region, turned after its mirror flags
 */
public class MirroredSpriteFrame extends SpriteFrame {

    public MirroredSpriteFrame(SpriteFrame source) {
        source.copyTo(this);
        int[] pixels = new int[width * height];
        source.image.getRGB(pixels, 0, width, source.sourceX, source.sourceY, width, height);
        transformPixels(pixels, width, height, mirrorFlags);
        image = Image.createRGBImage(pixels, width, height, true);
    }

    public boolean isOwned() {
        return true;
    }
}
