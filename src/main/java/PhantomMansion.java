import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PhantomMansion extends MIDlet
{
    private boolean started=false;
    private b canvas;
    public Display display;

    static
    {
        System.gc();
    }

    public PhantomMansion()
    {
        display = Display.getDisplay(this);
        canvas = new b(this, display);
    }

    public void startApp()
    {
        // startApp runs again after every pauseApp, so the canvas is made current on each start.
        display.setCurrent(canvas);
        canvas.g();

    }
    public void pauseApp()
    {
        canvas.i();
    }
    public void destroyApp(boolean unconditional)
    {
        canvas.h();
    }

}
