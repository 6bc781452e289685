/*
 * Entry point: the constructor builds the shared GameCanvas on this MIDlet's display, startApp
 * starts its thread and destroyApp stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static GameCanvas canvas;

    public Main() {
        canvas = new GameCanvas(this, Display.getDisplay(this));
    }

    public void startApp() {
        canvas.startThread();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.stopThread();
    }

    public void exitRequested() {
        // Stops the canvas thread before the MIDlet reports itself destroyed.
        destroyApp(false);
        notifyDestroyed();
    }
}
