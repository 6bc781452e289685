// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that fills the
// whole screen, with the soft keys delivered to keyPressed as key codes -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
