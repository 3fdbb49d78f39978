/*
 * MIDlet lifecycle callbacks driving one GameEngine: startApp creates it once and later resumes
 * it, pauseApp sets its static paused flag, destroyApp tears it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Init
    extends MIDlet
{
    private Display display;

    private GameEngine mainScreen;

    public Init()
    {
    }


    public void startApp()
    {
        if (display!=null && mainScreen!=null) { //False when started for the first time
        	GameEngine.paused=false;
        	GameEngine.redrawAll=true;
            // Resuming reshows the existing engine rather than constructing a new one.
            Display.getDisplay(this).setCurrent(mainScreen);
            return;
        }
        display = Display.getDisplay(this);
        mainScreen= new GameEngine(this, display);
    }

    public void pauseApp()
    {
        if (mainScreen!=null)	GameEngine.paused=true;
    }

    public void destroyApp(boolean unconditional)
    {
        if (mainScreen!=null) mainScreen.stop();
        // Nulling both fields makes a later startApp take the first-launch path and build a fresh
        // engine.
        mainScreen=null;
        display=null;
        Display.getDisplay(this).setCurrent(null);
        Wrap.notifyMidletEnd();
    }
}
