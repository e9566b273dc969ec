package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Makes the game's images
 */
public class ImageLoader {

    /**
     * The image of resource imageId, from its data
     */
    public static Image loadImage(int imageId, byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Frees what memory it can before a frame's pixels are copied
     */
    public static void prepare() {
        System.gc();
    }
}
