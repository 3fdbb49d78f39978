/*
 * Timer task that sets the wrapper's timerTaskRun flag, then asks it to shut the application down.
 */
import java.util.TimerTask;

public class DemoTimer extends TimerTask{

	public Wrap myWrap;

	public DemoTimer(Wrap myWrap) {
		this.myWrap=myWrap;
	}

	public void run() {
		myWrap.timerTaskRun=true;
		myWrap.doDestroyApp();
	}

}
