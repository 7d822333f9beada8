/*
 * Starts the application: it creates the canvas, runs it on its own thread and shows it. The
 * lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet
{
	GameCanvas view 						= null;	
		
	public MainMidlet()
	{
		view = new GameCanvas( this );
		
		Display display = Display.getDisplay( this );
		
		Thread t = new Thread( view );
		t.start();
		
		display.setCurrent( view );		
	}
	
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException 
	{
	}

	protected void pauseApp() 
	{
	}

	protected void startApp() throws MIDletStateChangeException 
	{
	}
	
}
