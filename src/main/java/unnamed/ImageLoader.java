package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Makes the game's images
 */
public class ImageLoader {

    /**
     * The image in data, or in resource imageId where no data is given
     */
    public static Image loadImage(int imageId, byte[] data) {
        if (data == null) {
            data = ResourcePack.readResource(imageId);
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Frees what memory it can before a frame's pixels are copied
     */
    public static void prepare() {
        System.gc();
    }
}
