package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {

    private static final int ARM = 0xF0C090;
    private static final int BACKGROUND = 0xFFFFFF;

    @Test
    public void aSpriteFromTheShippedDataDrawsItsFramesAndItsMirroredFrameMirrored() throws Exception {
        Emulator.start();
        Sprite sprite = new Sprite();
        sprite.load(0x3001, ResourcePack.readResource(Game.ballResourceId), null);
        sprite.loadAnimation(0x3000);
        Sprite.Animation windUp = sprite.animations[0];
        assertEquals(4, windUp.frameCount);
        int width = windUp.width;
        int height = windUp.height;

        int[][] drawn = new int[windUp.frameCount][];
        for (int frame = 0; frame < windUp.frameCount; frame++) {
            // the frames are drawn left of x
            drawn[frame] = draw(sprite, false, frame, width, height);
        }
        // the first frame's arm hangs on the left; the second's is raised on the right
        assertEquals(ARM, drawn[0][25 * width + 3]);
        assertEquals(BACKGROUND, drawn[0][25 * width + 19]);
        assertEquals(ARM, drawn[1][10 * width + 19]);
        // the last frame is the second one upside down: its arm hangs on the right
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row y of frame 1 equals row height - 1 - y of frame 3.
                assertEquals(drawn[1][y * width + x], drawn[3][(height - 1 - y) * width + x]);
            }
        }
        assertEquals(ARM, drawn[3][29 * width + 19]);

        // drawn mirrored, the first frame's arm hangs on the right
        int[] mirrored = draw(sprite, true, 0, 0, height);
        assertEquals(ARM, mirrored[25 * width + (width - 1 - 3)]);
    }

    private static int[] draw(Sprite sprite, boolean mirrored, int frame, int x, int height) {
        int width = sprite.animations[0].width;
        Image image = Image.createImage(width, height);
        sprite.draw(image.getGraphics(), null, mirrored, 0, frame, x, 0, 0);
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // The mask drops alpha so that colours compare as plain RGB.
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }
}
