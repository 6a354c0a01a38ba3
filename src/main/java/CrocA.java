/*
 * Runs the game as a MIDlet: the constructor gets the display and builds the canvas, startApp
 * shows the canvas and starts its thread, and destroyApp saves the game, stops the thread and
 * reports the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CrocA extends MIDlet
{
    private static CrocCanvas screen;
    private static Display display;

    static
    {
        System.gc();
    }

    public CrocA()
    {
        display = Display.getDisplay(this);
        screen = new CrocCanvas(this);
    }

    public void startApp()
    {
        display.setCurrent(screen);
        startCanvasThread();
    }

    public void startCanvasThread()
    {
        screen.startThread();
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean forced)
    {
        CrocCanvas.saveGame();
        CrocA.screen.stopThread();
        notifyDestroyed();
    }
}
