/*
 * Ties the MIDlet lifecycle to one GameCanvas: it is built once at construction, shown with its
 * thread started on startApp, paused on pauseApp, and stopped on destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PhantomMansion extends MIDlet
{
    private boolean started=false;
    private GameCanvas canvas;
    public Display display;

    static
    {
        System.gc();
    }

    public PhantomMansion()
    {
        display = Display.getDisplay(this);
        // The canvas is given the Display fetched just above, so that call must come first.
        canvas = new GameCanvas(this, display);
    }

    public void startApp()
    {
        display.setCurrent(canvas);
        canvas.startThread();

    }
    public void pauseApp()
    {
        canvas.pauseGame();
    }
    public void destroyApp(boolean unconditional)
    {
        canvas.stopThread();
    }

}
