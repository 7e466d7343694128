/*
 * Initializes sounds on construction, shows the C canvas on start, and on destroy sets the flag
 * that ends C's repaint loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
    public static boolean _bTerminated       = false;
	public static boolean _bHasPublisher;
	private static Midlet _instance = null;
	public static Midlet getInstance() { return _instance; }
	
	protected void startApp()
	{
		_display.setCurrent(C.getInstance());
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(final boolean conditional)
	{
		_bTerminated = true;
		notifyDestroyed();
	}

	private static Display _display = null;
	public Midlet()
	{
		_instance = this;
		_display = Display.getDisplay(this);
		try 
		{ 
			S.initSounds(0);	 
		} catch (Exception e) {}
	}
}
