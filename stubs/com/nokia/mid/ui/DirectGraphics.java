// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the
// game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Sets the colour of later drawing from an 0xAARRGGBB value. */
    void setARGBColor(int argbColor);
}
