// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps the MIDP Graphics
// that paint gets. MIDP Graphics has no alpha, so the alpha byte of a colour is dropped.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xffffff);
            }
        };
    }
}
