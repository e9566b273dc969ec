/*
 * One sprite frame: its placement offset from the draw anchor, its size and the source rectangle
 * in a shared image. setFromData fills a frame from a record of ten shorts, loadFrames gives every
 * frame in an array the same loaded Image, and drawFrame draws that region with a drawRegion
 * transform, moving the offset when the frame is mirrored or flipped. The static helpers apply the
 * same transforms in place to int or byte arrays, and makeOwned swaps frames for
 * MirroredSpriteFrame copies.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame extends SpriteBase
{
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short tileColumn;
    public short tileRow;
    public short tileIndex;
    public short paletteIndex;
    public byte mirrorFlags;
    /**
     * Top-left corner of this frame inside the shared image, used as the drawRegion source.
     */
    short sourceX;
    short sourceY;
    private static int magicKey = 55524;
    Image image;
    
    /**
     * Copies placement, size, tile and palette fields but not the source position or the image.
     */
    void copyTo(final SpriteFrame spriteFrame) {
        spriteFrame.offsetX = this.offsetX;
        spriteFrame.offsetY = this.offsetY;
        spriteFrame.width = this.width;
        spriteFrame.height = this.height;
        spriteFrame.tileColumn = this.tileColumn;
        spriteFrame.tileRow = this.tileRow;
        spriteFrame.tileIndex = this.tileIndex;
        spriteFrame.paletteIndex = this.paletteIndex;
        spriteFrame.mirrorFlags = this.mirrorFlags;
    }
    
    /**
     * Value 2 in the transform is the horizontal mirror; the offset is reflected about the anchor.
     * Example: offsetX -5 and width 20 span -5 to 15, mirrored they span -15 to 5, giving -15.
     */
    public int getOffsetX(final int transform) {
        final boolean notMirrored = (transform & 0x2) == 0x0;
        int result = this.offsetX;
        if (!notMirrored) {
            result = -(result + this.width);
        }
        return result;
    }
    
    /**
     * Value 1 is the vertical flip, reflecting offsetY the same way with the height.
     */
    public int getOffsetY(final int transform) {
        final boolean notFlipped = (transform & 0x1) == 0x0;
        int result = this.offsetY;
        if (notFlipped == false) {
            result = -(result + this.height);
        }
        return result;
    }
    
    // Transform 3 reverses the whole array; otherwise bit 2 mirrors rows and bit 1 mirrors columns
    static void transformPixels(final int[] pixels, final int width, final int height, final int transform) {
        if (transform == 3) {
            // Reversing the whole array equals mirroring both ways, a 180 degree turn: a 2 by 2
            // block a b c d becomes d c b a.
            reversePixels(pixels, width, height);
        }
        else {
            if ((transform & 0x2) != 0x0) {
                mirrorPixelRows(pixels, width, height);
            }
            if ((transform & 0x1) != 0x0) {
                mirrorPixelColumns(pixels, width, height);
            }
        }
    }
    
    /**
     * Swaps from both ends of the array toward the middle; width and height are not used.
     */
    static void reversePixels(final int[] pixels, final int width, final int height) {
        int length = pixels.length - 1;
        int i = 0;
        while (i < length) {
            final int tmp = pixels[i];
            pixels[i] = pixels[length];
            pixels[length] = tmp;
            ++i;
            --length;
        }
    }
    
    /**
     * Swaps pixels from each row's ends inward; with an odd width the middle pixel stays put.
     */
    static void mirrorPixelRows(final int[] pixels, final int width, final int height) {
        int rowStart = 0;
        for (int i = 0; i < height; ++i) {
            int left = rowStart;
            int right = rowStart + width - 1;
            for (int j = 0, half = width >>> 1; j < half; ++j) {
                final int tmp = pixels[left];
                pixels[left] = pixels[right];
                pixels[right] = tmp;
                ++left;
                --right;
            }
            rowStart += width;
        }
    }
    
    static void mirrorPixelColumns(final int[] pixels, final int width, final int height) {
        for (int i = 0; i < width; ++i) {
            int top = i;
            // Index of the same column in the last row; for width 4 and height 3, column 1 starts
            // at 1 and ends at 9.
            int bottom = i + width * (height - 1);
            for (int j = 0, half = height >>> 1; j < half; ++j) {
                final int tmp = pixels[top];
                pixels[top] = pixels[bottom];
                pixels[bottom] = tmp;
                top += width;
                bottom -= width;
            }
        }
    }
    
    /**
     * Same transforms as transformPixels, applied to one byte per pixel.
     */
    static void transformBytes(final byte[] data, final int width, final int height, final int transform) {
        if (transform == 3) {
            reverseBytes(data, width, height);
        }
        else {
            if ((transform & 0x2) != 0x0) {
                mirrorByteRows(data, width, height);
            }
            if ((transform & 0x1) != 0x0) {
                mirrorByteColumns(data, width, height);
            }
        }
    }
    
    static void reverseBytes(final byte[] data, final int width, final int height) {
        int length = data.length - 1;
        int i = 0;
        while (i < length) {
            final byte b = data[i];
            data[i] = data[length];
            data[length] = b;
            ++i;
            --length;
        }
    }
    
    static void mirrorByteRows(final byte[] data, final int width, final int height) {
        int rowStart = 0;
        for (int i = 0; i < height; ++i) {
            int left = rowStart;
            int right = rowStart + width - 1;
            for (int j = 0, half = width >>> 1; j < half; ++j) {
                final byte b = data[left];
                data[left] = data[right];
                data[right] = b;
                ++left;
                --right;
            }
            rowStart += width;
        }
    }
    
    static void mirrorByteColumns(final byte[] data, final int width, final int height) {
        for (int i = 0; i < width; ++i) {
            int top = i;
            int bottom = i + width * (height - 1);
            for (int j = 0, half = height >>> 1; j < half; ++j) {
                final byte b = data[top];
                data[top] = data[bottom];
                data[bottom] = b;
                top += width;
                bottom -= width;
            }
        }
    }
    
    
    public void drawFrame(final Graphics graphics, final int x, final int y, final int transform) {
        // Uses the same offset reflection as getOffsetX and getOffsetY; transform 3 sets both
        // bits, so both offsets are reflected.
        final int drawX = x + (((transform & 0x2) == 0x0) ? this.offsetX : (-(this.offsetX + this.width)));
        final int drawY = y + (((transform & 0x1) == 0x0) ? this.offsetY : (-(this.offsetY + this.height)));
        // Frames with zero or negative width or height draw nothing.
        if (this.width > 0) {
            if (this.height > 0) {
                graphics.drawRegion(this.image, this.sourceX, this.sourceY, this.width, this.height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * All frames share one Image object; the stream argument is not used.
     */
    static void loadFrames(final SpriteFrame[] frames, final int imageId, final byte[] data, final DataInputStream dataInputStream) {
        final Image image = ImageLoader.loadImage(imageId, data);
        for (int i = 0; i < frames.length; ++i) {
            frames[i].image = image;
        }
    }
    
    void setFromData(final short[] data) {
        this.offsetX = data[0];
        this.offsetY = data[1];
        this.sourceX = data[2];
        this.sourceY = data[3];
        this.width = data[4];
        this.height = data[5];
        this.tileColumn = data[6];
        this.tileRow = data[7];
        // The top bit of entry 8 holds the mirror flag, the rest the tile index
        this.tileIndex = (short)(data[8] & Short.MAX_VALUE);
        this.paletteIndex = data[9];
        // Example: data[8] of (short)0x8005 gives tile index 5 and mirror flag 1.
        this.mirrorFlags = (byte)((data[8] & 0xFFFF) >>> 15);
    }

    /**
     * Calls ImageLoader.prepare before wrapping this frame in a MirroredSpriteFrame.
     */
    public SpriteFrame copyOwned() { 
        ImageLoader.prepare(); 
        return new MirroredSpriteFrame(this); 
    }

    public boolean isOwned() { return false; }

    public void onAnimate(int frame) { }

    /**
     * Only the first frame is checked, so an array is converted whole or not at all.
     */
    public static void makeOwned(SpriteFrame[] frames) {
        if (frames.length > 0 && !frames[0].isOwned()) {
            for (int i = 0; i < frames.length; i++) {
                frames[i] = frames[i].copyOwned();
            }
        }
    }

    SpriteFrame() { 
    }
}
