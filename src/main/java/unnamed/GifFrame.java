package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One decoded frame of a GIF and how long it shows, in milliseconds
 */
class GifFrame {

    Image image;
    int frameDelay;

    GifFrame(Image image, int frameDelay) {
        // Keeps the caller's Image reference, not a copy of it.
        this.image = image;
        this.frameDelay = frameDelay;
    }
}
