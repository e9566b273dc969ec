/*
 * Decodes the animated GIF kept with the ad images and checks each frame's delay, size and pixels,
 * then that bytes that are not a GIF make decode return 1 instead of 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GifDecoderTest {

    @Test
    public void decodesEachFrameOfAnAnimatedGifWithItsDelay() throws Exception {
        // The emulator is started first, so the decoder's images come from the emulated platform.
        Emulator.start();
        GifDecoder decoder = new GifDecoder();
        assertEquals(0, decoder.decode(new DataInputStream(new FileInputStream("stubs/ad.gif"))));
        assertEquals(3, decoder.getFrameCount());
        int[] delays = {400, 400, 600};
        int[] backgrounds = {0xFF0000, 0x00A000, 0x0000FF};
        // each frame has a white square: top left, top right, bottom
        int[][] squares = {{20, 20}, {80, 20}, {50, 110}};
        for (int frame = 0; frame < 3; frame++) {
            assertEquals(delays[frame], decoder.getDelay(frame));
            Image image = decoder.getFrameImage(frame);
            assertEquals(120, image.getWidth());
            assertEquals(150, image.getHeight());
            // The centre of the 120 x 150 frame, at 60, 75, is clear of every square, so it shows
            // only that frame's background.
            assertEquals(backgrounds[frame], pixel(image, 60, 75));
            for (int square = 0; square < 3; square++) {
                // Only the frame's own square is white; the other two spots show the background,
                // so a frame that kept an earlier frame's square would fail here.
                assertEquals(square == frame ? 0xFFFFFF : backgrounds[frame], pixel(image, squares[square][0], squares[square][1]));
            }
        }
        assertEquals(1, new GifDecoder().decode(new DataInputStream(new ByteArrayInputStream("not a gif".getBytes()))));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so only the RGB value is compared.
        return rgb[0] & 0xFFFFFF;
    }
}
