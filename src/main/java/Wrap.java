import java.util.Timer;

import javax.microedition.lcdui.Display;

/**
 * The MIDlet the host starts. The billing front (ACE) runs first and decides whether the game
 * (Init) starts in full, in demo mode for DEMO_TIME milliseconds, or not at all.
 */
public class Wrap
    extends Init
    implements ACE_Interface
{
    private static Wrap running;
    private static Timer demoTimer;

    /** Set by ACE when its portal link ends the MIDlet. */
    public boolean doPlatformRequest;

    /** Length of a demo run in milliseconds. */
    public long demotime;

    /** Set by DemoTimer once the demo time is over. */
    public boolean timerTaskRun;

    private ACE ace;
    private boolean gameStarted;

    public Wrap()
    {
        running = this;
    }

    public void startApp()
    {
        if (ace == null)
        {
            demotime = Long.parseLong(getAppProperty("DEMO_TIME"));
            ace = new ACE();
            if (ace.startACE(this))
            {
                ace.initACE(this, this, 0xFFFFFF, 0x000000, false);
                return;
            }
            gameStarted = true;
        }
        // A resume shows the game again only while it may run.
        if (gameStarted && !timerTaskRun)
        {
            super.startApp();
        }
    }

    /**
     * Called by ACE when it closes. ServiceID is the number of demo runs left, -1 when the
     * MIDlet has to end.
     */
    public void BillingWasSuccessful(boolean success, int ServiceID)
    {
        if (success || ServiceID >= 0)
        {
            gameStarted = true;
            super.startApp();
            if (!success)
            {
                demoTimer = new Timer();
                demoTimer.schedule(new DemoTimer(this), demotime);
            }
            return;
        }
        if (doPlatformRequest)
        {
            try
            {
                platformRequest(getAppProperty("MIDxlet-ACE-URL"));
            }
            catch (Exception e)
            {
            }
        }
        // ACE finishes its own work on this event before the MIDlet ends
        Display.getDisplay(this).callSerially(new Runnable()
        {
            public void run()
            {
                destroyApp(true);
            }
        });
    }

    /**
     * Shows the "test time expired" screen; its exit ends the MIDlet.
     */
    public void doDestroyApp()
    {
        new ACE().initACE(this, this, 0xFFFFFF, 0x000000, true);
    }

    /**
     * Ends the running MIDlet once; the host's own destroyApp call that follows finds nothing
     * left to end.
     */
    public static void notifyMidletEnd()
    {
        Wrap midlet = running;
        running = null;
        if (demoTimer != null)
        {
            demoTimer.cancel();
        }
        if (midlet != null)
        {
            midlet.notifyDestroyed();
        }
    }
}
