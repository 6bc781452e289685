import javax.microedition.lcdui.Image;

public final class ImageScaler {
    public static final Image createScaledImage(byte[] imageBuffer, byte[] iBuffer, boolean path, boolean isTransparent, int newWidth, int newHeight) {
        try {
            // Source width and height come from the first two bytes, read unsigned, so each is 0
            // to 255.
            int theWidth = iBuffer[0] & 0xff, theHeight = iBuffer[1] & 0xff;

            byte[] ret = GameCanvas.createPng(imageBuffer, 0, imageBuffer.length, newWidth, newHeight);

            // Remembers where the pixel rows start; fixPngChunks receives this offset after all rows
            // are written.
            int theSkipOffset = GameCanvas.pngWritePos;
            GameCanvas.readPos = 2;
            byte tb;
            int topHeight;
            int height = 0;
            int lastRowAdd;

            for (int y = 0; y < theHeight; y++) {
                // This is an 8.8 fixed-point source row. For example, output row 3 of 4 source
                // rows stretched to 8 gives 3*256*4/8 = 384, and 384 >> 8 = 1.
                topHeight = (height << 8) * theHeight / newHeight;

                if (y >= topHeight >> 8) {
                    // Each emitted row starts with a zero byte, so rows lie newWidth + 1 bytes
                    // apart.
                    ret[GameCanvas.pngWritePos++] = 0;
                }

                for (int x = 0, width = 0, next; x != theWidth; x++) {
                    lastRowAdd = 0;
                    tb = GameCanvas.readNextByte(iBuffer);
                    // This is the source column for the next output pixel, in the same 8.8 form as
                    // topHeight.
                    next = (width << 8) * theWidth / newWidth;

                    // A pixel is copied when its column matches; when widening, any later column
                    // also counts.
                    if ((newWidth > theWidth && x >= next >> 8) || x == next >> 8) {
                        if (y >= topHeight >> 8) {
                            ret[GameCanvas.pngWritePos + width] = tb;
                            width++;
                        }
                    }

                    if (newWidth > theWidth) {
                        // When widening, the last output pixel is repeated so the row keeps
                        // filling.
                        if (x > next >> 8) {
                            if (y >= topHeight >> 8) {
                                ret[GameCanvas.pngWritePos + width] = ret[GameCanvas.pngWritePos + width - 1];
                                width++;
                            }
                        }
                    }

                }
                if (y >= topHeight >> 8) {
                    GameCanvas.pngWritePos += newWidth;
                    height++;
                }

                // Repeat the previous output row when stretching vertically
                if (y > topHeight >> 8) {
                    ret[GameCanvas.pngWritePos++] = 0;
                    for (int x = 0, width = 0, next; x != theWidth; x++) {
                        lastRowAdd = 0;
                        // The offset -newWidth - 1 reads back into the previous row, past its
                        // leading zero byte.
                        tb = ret[GameCanvas.pngWritePos - newWidth - 1 + width];
                        next = (width << 8) * theWidth / newWidth;

                        if ((newWidth > theWidth && x >= next >> 8) || x == next >> 8) {
                            if (y >= topHeight >> 8) {
                                ret[GameCanvas.pngWritePos + width] = tb;
                                width++;
                            }
                        }

                        if (newWidth > theWidth) {
                            if (x > next >> 8) {
                                ret[GameCanvas.pngWritePos + width] = ret[GameCanvas.pngWritePos + width - 1];
                                width++;
                            }
                        }

                    }
                    GameCanvas.pngWritePos += newWidth;
                    height++;
                }
            }
            GameCanvas.fixPngChunks(ret, theSkipOffset);
            return Image.createImage(ret, 0, ret.length);
        }catch(Exception ex) {}
        return null;
    }
}
