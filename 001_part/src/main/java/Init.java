import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Init
    extends MIDlet
{
    private Display display;

    private e mainScreen;

    public Init()
    {
    }


    public void startApp()
    {
        // On resume, the existing screen is shown again instead of building a new one.
        if (display!=null && mainScreen!=null) { //False when started for the first time
        	e.a_22=false;
        	e.b_7=true;
            Display.getDisplay(this).setCurrent(mainScreen);
            return;
        }
        display = Display.getDisplay(this);
        mainScreen= new e(this, display);
    }

    public void pauseApp()
    {
        // A pause before any screen exists changes nothing.
        if (mainScreen!=null)	e.a_22=true;
    }

    public void destroyApp(boolean unconditional)
    {
        // Clearing both makes the check in startApp false again.
        mainScreen=null;
        display=null;
        Display.getDisplay(this).setCurrent(null);
        Wrap.notifyMidletEnd();
    }
}
