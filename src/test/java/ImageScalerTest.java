/*
 * Builds a 3 by 2 image from a three-colour palette and raw bytes, then reads its pixels back to
 * check the size, the colours and that magenta comes out transparent.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImageScalerTest {
    @Test
    public void thePngHasTheAskedSizeAndThePalettesColours() throws Exception {
        Phone.start(Phone.rms);
        byte[] palette = {(byte) 255, 0, (byte) 255, 10, 20, 30, (byte) 200, 100, 50};
        // After the leading 3 and 2, each byte picks a palette triple: 0, 1, 2, 2, 1, 0 give
        // magenta, (10, 20, 30) as 0xff0a141e, (200, 100, 50) as 0xffc86432, and back again.
        byte[] raw = {3, 2, 0, 1, 2, 2, 1, 0};
        Image image = ImageScaler.createScaledImage(palette, raw, false, false, 3, 2);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        int[] rgb = new int[6];
        image.getRGB(rgb, 0, 3, 0, 0, 3, 2);
        assertEquals("magenta is transparent", 0, rgb[0] >>> 24);
        assertEquals(0xff0a141e, rgb[1]);
        assertEquals(0xffc86432, rgb[2]);
        assertEquals(0xffc86432, rgb[3]);
        assertEquals(0xff0a141e, rgb[4]);
        assertEquals(0, rgb[5] >>> 24);
    }
}
