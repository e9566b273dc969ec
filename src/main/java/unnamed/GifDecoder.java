/*
 * Decodes a GIF byte stream into a list of full-size frame images, each stored with its display
 * delay. decode resets the state, then readHeader checks the signature and reads the logical
 * screen and global color table, and readContents walks the blocks until the trailer. A graphic
 * control extension sets disposal, transparency and delay for the images after it, a NETSCAPE2.0
 * application extension sets the loop count, and each image descriptor runs decodeLzw and then
 * renderFrame. renderFrame draws the new indices over the previous frame according to its disposal
 * method. Every reader sets status to 1 on failure and the loops stop once hasError is true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

class GifDecoder
{
    protected DataInputStream input;
    /**
     * 0 while decoding succeeds, 1 after a read or format error, 2 when decode gets a null stream;
     * decode returns it.
     */
    protected int status;
    protected int width;
    protected int height;
    protected boolean hasGlobalColorTable;
    protected int globalColorTableSize;
    /**
     * Defaults to 1 and is replaced only by a NETSCAPE2.0 loop sub-block.
     */
    protected int loopCount = 1;
    protected int[] globalColorTable;
    protected int[] localColorTable;
    /**
     * Refers to either the local or the global table, not a copy, so zeroing its transparent entry
     * temporarily changes that table itself.
     */
    protected int[] activeColorTable;
    protected int backgroundIndex;
    protected int backgroundColor;
    /**
     * Background color saved from the previous frame; disposal method 2 fills the old frame's area
     * with it.
     */
    protected int previousBackgroundColor;
    protected int pixelAspect;
    protected boolean hasLocalColorTable;
    protected boolean interlaced;
    protected int localColorTableSize;
    protected int frameLeft;
    protected int frameTop;
    protected int frameWidth;
    protected int frameHeight;
    protected int previousFrameLeft;
    protected int previousFrameTop;
    protected int previousFrameWidth;
    protected int previousFrameHeight;
    /**
     * Static, so these two images are shared by all decoder instances; currentFrameImage holds the
     * frame being built and previousFrameImage the last finished one.
     */
    protected static Image currentFrameImage;
    protected static Image previousFrameImage;
    /**
     * A sub-block length is a single byte, so 256 bytes hold any sub-block.
     */
    protected byte[] blockBuffer = new byte[256];
    protected int blockSize = 0;
    protected int disposalMethod = 0;
    protected int previousDisposalMethod = 0;
    protected boolean hasTransparency = false;
    protected int frameDelay = 0;
    protected int transparentIndex;
    /**
     * LZW tables sized for the 4096 codes that 12-bit GIF codes allow; the pixel stack has one
     * extra slot for the character pushed after a full-length string.
     */
    protected short[] lzwPrefix;
    protected byte[] lzwSuffix;
    protected byte[] lzwPixelStack;
    /**
     * Color indices of the current frame, one byte per pixel; reused across frames when it is
     * already large enough.
     */
    protected byte[] indexBuffer;
    protected int[] pixels;
    protected int[] previousPixels;
    /**
     * GifFrame entries in stream order; frameCount tracks its size.
     */
    protected Vector frames;
    protected int frameCount;
    
    /**
     * Returns -1 for an index out of range; the result is also stored in frameDelay, the same
     * field readGraphicControl fills for the next image.
     */
    protected int getDelay(final int index)
    {
        this.frameDelay = -1;
        if (index >= 0 && index < this.frameCount) {
            this.frameDelay = ((GifFrame)this.frames.elementAt(index)).frameDelay;
        }
        return this.frameDelay;
    }
    
    protected int getFrameCount() {
        return this.frameCount;
    }

    
    /**
     * Returns the first frame, or null when no frame was decoded.
     */
    protected Image getImage() {
        return this.getFrameImage(0);
    }

    
    /**
     * Builds the composed image for the frame just decoded: start from currentFrameImage, apply
     * the previous frame's disposal, then paint the new indices into the frame rectangle. If
     * getRGB throws, the new pixels array stays all zeros and the frame is drawn over that.
     */
    protected void renderFrame() {
        try {
            this.pixels = new int[this.width * this.height];
            GifDecoder.currentFrameImage.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
        }
        catch (Exception ex) {}
        // Apply the previous frame's disposal method before drawing the new one
        if (this.previousDisposalMethod > 0) {
            // Disposal 3 restores an earlier frame: frameCount already includes the current frame,
            // so with frameCount 4 restoreIndex is 2 and frame 1 (the second) is used; for the
            // first two frames nothing is restored.
            if (this.previousDisposalMethod == 3) {
                final int restoreIndex = this.frameCount - 2;
                if (restoreIndex > 0) {
                    GifDecoder.previousFrameImage = this.getFrameImage(restoreIndex - 1);
                }
                else {
                    GifDecoder.previousFrameImage = null;
                }
            }
            if (GifDecoder.previousFrameImage != null) {
                try {
                    this.previousPixels = new int[this.width * this.height];
                    GifDecoder.previousFrameImage.getRGB(this.previousPixels, 0, this.width, 0, 0, this.width, this.height);
                }
                catch (Exception ex2) {}
                System.arraycopy(this.previousPixels, 0, this.pixels, 0, this.width * this.height);
                // Disposal 2 clears only the previous frame's rectangle, to 0 when the current
                // frame has transparency, otherwise to the saved background color; disposal 1
                // keeps the copied pixels unchanged.
                if (this.previousDisposalMethod == 2) {
                    int fillColor = 0;
                    if (!this.hasTransparency) {
                        fillColor = this.previousBackgroundColor;
                    }
                    for (int i = 0; i < this.previousFrameHeight; ++i) {
                        final int rowStart = (this.previousFrameTop + i) * this.width + this.previousFrameLeft;
                        for (int rowEnd = rowStart + this.previousFrameWidth, j = rowStart; j < rowEnd; ++j) {
                            this.pixels[j] = fillColor;
                        }
                    }
                }
            }
        }
        // Interlaced images are stored in four passes with shrinking row steps
        int pass = 1;
        int interlaceStep = 8;
        int interlaceRow = 0;
        for (int j = 0; j < this.frameHeight; ++j) {
            int line = j;
            if (this.interlaced) {
                if (interlaceRow >= this.frameHeight) {
                    switch (++pass) {
                        case 2: {
                            interlaceRow = 4;
                            break;
                        }
                        case 3: {
                            interlaceRow = 2;
                            interlaceStep = 4;
                            break;
                        }
                        case 4: {
                            interlaceRow = 1;
                            interlaceStep = 2;
                            break;
                        }
                    }
                }
                line = interlaceRow;
                interlaceRow += interlaceStep;
            }
            final int y = line + this.frameTop;
            if (y < this.height) {
                int rowOffset = y * this.width;
                int destStart = rowOffset + this.frameLeft;
                int destEnd = destStart + this.frameWidth;
                // Clips the row at the right edge of the logical screen; the source index still
                // advances from the row's start, so clipped pixels are just skipped.
                if (rowOffset + this.width < destEnd) {
                    destEnd = rowOffset + this.width;
                }
                int source = j * this.frameWidth;
                for (int k = destStart; k < destEnd; ++k) {
                    final int colorIndex = this.indexBuffer[source++] & 0xFF;
                    final int color = this.activeColorTable[colorIndex];
                    // A 0 entry marks the transparent index, which readImageDescriptor zeroes, or
                    // a table slot beyond the colors read; those pixels keep what is underneath.
                    if (color != 0) {
                        this.pixels[k] = color;
                    }
                }
            }
        }
        // With processAlpha false every pixel is drawn opaque.
        GifDecoder.currentFrameImage = Image.createRGBImage(this.pixels, this.width, this.height, false);
    }

    
    protected Image getFrameImage(final int index) {
        Image image = null;
        if (index >= 0 && index < this.frameCount) {
            image = ((GifFrame)this.frames.elementAt(index)).image;
        }
        return image;
    }
    
    /**
     * The stream is closed in every case, including after a header or content error.
     */
    protected int decode(final DataInputStream dataInputStream) {
        this.init();
        if (dataInputStream != null) {
            this.input = dataInputStream;
            this.readHeader();
            if (!this.hasError()) {
                this.readContents();
                if (this.frameCount < 0) {
                    this.status = 1;
                }
            }
        }
        else {
            this.status = 2;
        }
        try {
            if (null != dataInputStream) {
                dataInputStream.close();
            }
        }
        catch (IOException ex) {}
        return this.status;
    }
    
    // Decodes the LZW-compressed image data into indexBuffer
    protected void decodeLzw() {
        // Standard GIF LZW: codes of growing width are read least significant bit first from the
        // sub-blocks, each code's string is expanded backwards onto the pixel stack, and one pixel
        // is popped per loop pass.
        final int nullCode = -1;
        final int pixelCount = this.frameWidth * this.frameHeight;
        if (this.indexBuffer == null || this.indexBuffer.length < pixelCount) {
            this.indexBuffer = new byte[pixelCount];
        }
        if (this.lzwPrefix == null) {
            this.lzwPrefix = new short[4096];
        }
        if (this.lzwSuffix == null) {
            this.lzwSuffix = new byte[4096];
        }
        if (this.lzwPixelStack == null) {
            this.lzwPixelStack = new byte[4097];
        }
        final int dataSize = this.read();
        // Example: a minimum code size of 8 gives clear code 256, end code 257, first free code
        // 258 and 9-bit codes with mask 511.
        final int clearCode = 1 << dataSize;
        final int endOfInformation = clearCode + 1;
        int available = clearCode + 2;
        int oldCode = nullCode;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        for (int code = 0; code < clearCode; ++code) {
            this.lzwPrefix[code] = 0;
            this.lzwSuffix[code] = (byte)code;
        }
        int blockIndex = 0;
        int pixelIndex = 0;
        int top = 0;
        int first = 0;
        int remaining = 0;
        int bits = 0;
        int datum = 0;
        int decoded = 0;
        while (decoded < pixelCount) {
            if (top == 0) {
                if (bits < codeSize) {
                    if (remaining == 0) {
                        remaining = this.readBlock();
                        if (remaining <= 0) {
                            break;
                        }
                        blockIndex = 0;
                    }
                    // Bytes are added above the bits already held, so codes are taken from the low
                    // end of datum.
                    datum += (this.blockBuffer[blockIndex] & 0xFF) << bits;
                    bits += 8;
                    ++blockIndex;
                    --remaining;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // A code beyond the next free one cannot be valid, so decoding stops; unfilled
                // pixels are set to index 0 after the loop.
                if (code > available || code == endOfInformation) {
                    break;
                }
                if (code == clearCode) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clearCode + 2;
                    oldCode = nullCode;
                    continue;
                }
                // The first code after a clear is a plain root, output as is and remembered as the
                // previous code.
                if (oldCode == nullCode) {
                    this.lzwPixelStack[top++] = this.lzwSuffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                final int inCode = code;
                // The code not yet in the table: its string is the previous string followed by
                // that string's first character.
                if (code == available) {
                    this.lzwPixelStack[top++] = (byte)first;
                    code = oldCode;
                }
                // Walks the prefix chain back to a root code, pushing suffixes so the string comes
                // off the stack in order.
                while (code > clearCode) {
                    this.lzwPixelStack[top++] = this.lzwSuffix[code];
                    code = this.lzwPrefix[code];
                }
                first = this.lzwSuffix[code] & 0xFF;
                // A full table of 4096 entries ends decoding of this frame.
                if (available >= 4096) {
                    break;
                }
                this.lzwPixelStack[top++] = (byte)first;
                this.lzwPrefix[available] = (short)oldCode;
                this.lzwSuffix[available] = (byte)first;
                ++available;
                // When the next free code reaches a power of two the code width grows by one bit:
                // available 512 with mask 511 gives mask 1023 and 10-bit codes, up to 12 bits.
                if ((available & codeMask) == 0 && available < 4096) {
                    ++codeSize;
                    codeMask += available;
                }
                oldCode = inCode;
            }
            --top;
            this.indexBuffer[pixelIndex++] = this.lzwPixelStack[top];
            ++decoded;
        }
        for (int k = pixelIndex; k < pixelCount; ++k) {
            this.indexBuffer[k] = 0;
        }
    }
    
    protected boolean hasError() {
        return this.status != 0;
    }
    
    protected void init() {
        this.status = 0;
        this.frameCount = 0;
        this.frames = new Vector();
        this.globalColorTable = null;
        this.localColorTable = null;
    }
    
    /**
     * Returns the next byte as 0 to 255, or -1 at end of stream; an IOException sets status 1 and
     * yields 0. readContents treats -1 as an unknown block and flags an error.
     */
    protected int read() {
        int read = 0;
        try {
            read = this.input.read();
        }
        catch (IOException ex) {
            this.status = 1;
        }
        return read;
    }
    
    /**
     * Reads a length byte and then that many bytes into blockBuffer, returning the count read; 0
     * means the terminating empty sub-block or end of stream, and a short read sets status 1.
     */
    protected int readBlock() {
        this.blockSize = this.read();
        int i = 0;
        if (this.blockSize > 0) {
            try {
                int count = 0;
                while (i < this.blockSize) {
                    if ((count = this.input.read(this.blockBuffer, i, this.blockSize - i)) == -1) {
                        break;
                    }
                    i += count;
                }
            }
            catch (IOException ex) {}
            if (i < this.blockSize) {
                this.status = 1;
            }
        }
        return i;
    }
    
    /**
     * Each color is three bytes packed as opaque ARGB, so 4 colors read 12 bytes. The table always
     * has 256 slots so any byte index is in range, with unused slots 0; a short read returns null
     * and sets status 1.
     */
    protected int[] readColorTable(final int colorCount) {
        final int byteCount = 3 * colorCount;
        int[] table = null;
        final byte[] rgb = new byte[byteCount];
        int i = 0;
        try {
            for (i = 0; i < byteCount; ++i) {
                rgb[i] = this.input.readByte();
            }
        }
        catch (IOException ex) {}
        if (i < byteCount) {
            this.status = 1;
        }
        else {
            table = new int[256];
            int index = 0;
            int offset = 0;
            while (index < colorCount) {
                final int r = rgb[offset++] & 0xFF;
                final int g = rgb[offset++] & 0xFF;
                final int b = rgb[offset++] & 0xFF;
                table[index++] = (255 << 24 | r << 16 | g << 8 | b);
            }
        }
        return table;
    }
    
    protected void readContents() {
        boolean done = false;
        while (!done && !this.hasError()) {
            // Block introducers from the GIF format: 33 extension, 44 image descriptor, 59
            // trailer; stray zero bytes are ignored.
            switch (this.read()) {
                case 33: {
                    switch (this.read()) {
                        case 249: {
                            this.readGraphicControl();
                            continue;
                        }
                        // Application extension: its first sub-block holds the 11-byte identifier,
                        // and other applications' data is skipped.
                        case 255: {
                            this.readBlock();
                            String identifier = "";
                            for (int i = 0; i < 11; ++i) {
                                identifier += (char)this.blockBuffer[i];
                            }
                            if (identifier.equals("NETSCAPE2.0")) {
                                this.readNetscapeExtension();
                                continue;
                            }
                            this.skipBlock();
                            continue;
                        }
                        default: {
                            this.skipBlock();
                            continue;
                        }
                    }
                }
                case 59: {
                    done = true;
                    continue;
                }
                case 44: {
                    this.readImageDescriptor();
                    continue;
                }
                case 0: {
                    continue;
                }
                default: {
                    this.status = 1;
                    continue;
                }
            }
        }
    }
    
    /**
     * Skips the block size byte. Bits 2 to 4 of the packed byte give the disposal method, with 0
     * treated as 1, and bit 0 the transparency flag; for example 0x09 gives disposal 2 with
     * transparency. The delay is turned from hundredths of a second into milliseconds, and the
     * trailing terminator byte is consumed.
     */
    protected void readGraphicControl() {
        this.read();
        final int read = this.read();
        this.disposalMethod = (read & 0x1C) >> 2;
        if (this.disposalMethod == 0) {
            this.disposalMethod = 1;
        }
        this.hasTransparency = ((read & 0x1) != 0x0);
        this.frameDelay = this.readShort() * 10;
        this.transparentIndex = this.read();
        this.read();
    }
    
    protected void readHeader() {
        String signature = "";
        for (int i = 0; i < 6; ++i) {
            signature += (char)this.read();
        }
        // Only the three-letter signature is checked; the version characters are not.
        if (!signature.startsWith("GIF")) {
            this.status = 1;
        }
        else {
            this.readLogicalScreen();
            if (this.hasGlobalColorTable && !this.hasError()) {
                this.globalColorTable = this.readColorTable(this.globalColorTableSize);
                // The background color is looked up in the global table just read.
                this.backgroundColor = this.globalColorTable[this.backgroundIndex];
            }
        }
    }
    
    protected void readImageDescriptor() {
        this.frameLeft = this.readShort();
        this.frameTop = this.readShort();
        this.frameWidth = this.readShort();
        this.frameHeight = this.readShort();
        final int read = this.read();
        this.hasLocalColorTable = ((read & 0x80) != 0x0);
        this.interlaced = ((read & 0x40) != 0x0);
        // The low three bits give the table size: 7 gives 256 colors, 0 gives 2.
        this.localColorTableSize = 2 << (read & 0x7);
        if (this.hasLocalColorTable) {
            this.localColorTable = this.readColorTable(this.localColorTableSize);
            this.activeColorTable = this.localColorTable;
        }
        else {
            this.activeColorTable = this.globalColorTable;
            // Without a local table, a background that is the transparent index becomes 0.
            if (this.backgroundIndex == this.transparentIndex) {
                this.backgroundColor = 0;
            }
        }
        int savedColor = 0;
        if (this.hasTransparency) {
            savedColor = this.activeColorTable[this.transparentIndex];
            this.activeColorTable[this.transparentIndex] = 0;
        }
        if (this.activeColorTable == null) {
            this.status = 1;
        }
        if (!this.hasError()) {
            this.decodeLzw();
            // Consumes the remaining image sub-blocks up to the terminator, since LZW decoding may
            // stop before them.
            this.skipBlock();
            if (!this.hasError()) {
                // frameCount is raised before renderFrame, which relies on it for disposal 3.
                ++this.frameCount;
                // A fresh logical-screen-size mutable image is the base that renderFrame reads and
                // replaces.
                GifDecoder.currentFrameImage = Image.createImage(this.width, this.height);
                this.renderFrame();
                this.frames.addElement(new GifFrame(GifDecoder.currentFrameImage, this.frameDelay));
                if (this.hasTransparency) {
                    // The transparent entry is restored after rendering because the active table
                    // may be the shared global one.
                    this.activeColorTable[this.transparentIndex] = savedColor;
                }
                this.resetFrameState();
            }
        }
    }
    
    /**
     * Reads the screen width and height, the packed flags (bit 7 global table present, low bits
     * its size), the background index and the aspect byte, in stream order.
     */
    protected void readLogicalScreen() {
        this.width = this.readShort();
        this.height = this.readShort();
        final int read = this.read();
        this.hasGlobalColorTable = ((read & 0x80) != 0x0);
        this.globalColorTableSize = 2 << (read & 0x7);
        this.backgroundIndex = this.read();
        this.pixelAspect = this.read();
    }
    
    protected void readNetscapeExtension() {
        do {
            this.readBlock();
            if (this.blockBuffer[0] == 1) {
                // Sub-block ID 1 carries the loop count as a little-endian 16-bit value in bytes 1
                // and 2.
                this.loopCount = ((this.blockBuffer[2] & 0xFF) << 8 | (this.blockBuffer[1] & 0xFF));
            }
        } while (this.blockSize > 0 && !this.hasError());
    }
    
    protected int readShort() {
        // Little-endian: the first byte read is the low one, so bytes 0x40 then 0x01 give 320.
        return this.read() | this.read() << 8;
    }
    
    /**
     * Saves the finished frame's geometry, image and background for the next frame's disposal, and
     * clears the local table so a following frame without one uses the global table. Disposal,
     * transparency and delay are not cleared, so they carry over to images without their own
     * graphic control extension.
     */
    protected void resetFrameState() {
        this.previousDisposalMethod = this.disposalMethod;
        this.previousFrameLeft = this.frameLeft;
        this.previousFrameTop = this.frameTop;
        this.previousFrameWidth = this.frameWidth;
        this.previousFrameHeight = this.frameHeight;
        GifDecoder.previousFrameImage = GifDecoder.currentFrameImage;
        this.previousBackgroundColor = this.backgroundColor;
        this.localColorTable = null;
    }
    
    /**
     * Reads sub-blocks until the empty terminator, end of stream or an error.
     */
    protected void skipBlock() {
        do {
            this.readBlock();
        } while (this.blockSize > 0 && !this.hasError());
    }
    
    void closeInput() {
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
        }
        catch (Exception ex) {}
    }
}
