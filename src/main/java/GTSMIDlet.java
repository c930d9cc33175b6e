/*
 * Handles the MIDlet lifecycle: the first startApp builds the GameCanvas, later startApp calls
 * resume it, pauseApp hands over to canvas.requestResume, and destroyApp ends the MIDlet at once.
 * The static instance, set in the constructor, is how other code reaches this MIDlet's Display.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one GameCanvas, which shows itself and runs its own loop.
 */
public final class GTSMIDlet extends MIDlet
{
    public static GTSMIDlet instance;
    private GameCanvas canvas;

    public GTSMIDlet()
    {
        instance = this;
    }

    protected final void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas();
        }
        else
        {
            canvas.resumeCanvas();
        }
    }

    protected final void pauseApp()
    {
        canvas.requestResume();
    }

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
