/*
 * Starts the app by creating a GameScreen and hands the MIDlet start and pause lifecycle calls to
 * its resume and pause.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	public cMIDlet()
	{
		cMIDlet.instance = this;
		cMIDlet.controller = new GameScreen();
	}

	public final void startApp()
	{
		cMIDlet.controller.resume();
	}

	public final void pauseApp()
	{
		cMIDlet.controller.pause();
	}

	public final void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	static long magicValue = 305419896L;
	static cMIDlet instance;

	static GameScreen controller;





}
