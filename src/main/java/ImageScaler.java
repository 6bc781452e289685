/*
 * Builds a resized image from a byte array that holds a width byte, a height byte, then one byte
 * per pixel. Each source pixel is kept, dropped or repeated by nearest neighbour to fill PNG
 * scanlines in the buffer from GameCanvas.createPng, which goes to fixPngChunks and
 * Image.createImage. The read and write offsets are shared static fields of GameCanvas, so calls
 * must not overlap; any exception yields null.
 */
import javax.microedition.lcdui.Image;

public final class ImageScaler {
    public static final Image createScaledImage(byte[] palette, byte[] pixels, boolean path, boolean isTransparent, int newWidth, int newHeight) {
        try {
            // Both sizes are read as unsigned bytes, so each falls in 0 to 255.
            int srcWidth = pixels[0] & 0xff, srcHeight = pixels[1] & 0xff;

            byte[] png = GameCanvas.createPng(palette, 0, palette.length, newWidth, newHeight);

            // Remembers where the pixel rows start; fixPngChunks receives this offset after all rows
            // are written.
            int rowsStart = GameCanvas.pngWritePos;
            // Starts reading just past the two size bytes.
            GameCanvas.readPos = 2;
            byte pixel;
            int srcRow;
            int outRow = 0;

            for (int y = 0; y < srcHeight; y++) {
                // Source row for the next output row, in 8.8 fixed point. Shrinking 20 rows to 10,
                // output row 1 maps to 512, which is row 2, so source row 1 is read but not
                // written.
                srcRow = (outRow << 8) * srcHeight / newHeight;

                if (y >= srcRow >> 8) {
                    // Each written scanline begins with PNG filter byte 0, meaning no filter.
                    png[GameCanvas.pngWritePos++] = 0;
                }

                for (int x = 0, outCol = 0, srcCol; x != srcWidth; x++) {
                    // Every source pixel is read even when its row or column is dropped, which
                    // keeps the read position aligned with the next row.
                    pixel = GameCanvas.readNextByte(pixels);
                    // This is the source column for the next output pixel, in the same 8.8 form as
                    // srcRow.
                    srcCol = (outCol << 8) * srcWidth / newWidth;

                    // Shrinking 4 columns to 2 writes only x = 0 and x = 2, where srcCol >> 8
                    // matches; when enlarging, any column at or past the mapped one is written.
                    if ((newWidth > srcWidth && x >= srcCol >> 8) || x == srcCol >> 8) {
                        if (y >= srcRow >> 8) {
                            png[GameCanvas.pngWritePos + outCol] = pixel;
                            outCol++;
                        }
                    }

                    if (newWidth > srcWidth) {
                        if (x > srcCol >> 8) {
                            if (y >= srcRow >> 8) {
                                png[GameCanvas.pngWritePos + outCol] = png[GameCanvas.pngWritePos + outCol - 1];
                                outCol++;
                            }
                        }
                    }

                }
                if (y >= srcRow >> 8) {
                    // Pixels were stored at offsets from pngWritePos, so it moves by a whole row
                    // only after the row is complete.
                    GameCanvas.pngWritePos += newWidth;
                    outRow++;
                }

                // Repeat the previous output row when stretching vertically
                if (y > srcRow >> 8) {
                    png[GameCanvas.pngWritePos++] = 0;
                    for (int x = 0, outCol = 0, srcCol; x != srcWidth; x++) {
                        // The extra 1 skips the new filter byte, so this reads the row just
                        // written.
                        pixel = png[GameCanvas.pngWritePos - newWidth - 1 + outCol];
                        srcCol = (outCol << 8) * srcWidth / newWidth;

                        if ((newWidth > srcWidth && x >= srcCol >> 8) || x == srcCol >> 8) {
                            if (y >= srcRow >> 8) {
                                png[GameCanvas.pngWritePos + outCol] = pixel;
                                outCol++;
                            }
                        }

                        if (newWidth > srcWidth) {
                            if (x > srcCol >> 8) {
                                png[GameCanvas.pngWritePos + outCol] = png[GameCanvas.pngWritePos + outCol - 1];
                                outCol++;
                            }
                        }

                    }
                    GameCanvas.pngWritePos += newWidth;
                    outRow++;
                }
            }
            GameCanvas.fixPngChunks(png, rowsStart);
            return Image.createImage(png, 0, png.length);
        }catch(Exception ex) {}
        // Reached only after an exception, such as an index past an array, is caught.
        return null;
    }
}
