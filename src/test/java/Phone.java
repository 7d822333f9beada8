import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet suite in MicroEmulator's headless mode with the README's arguments, and
 * reaches the running GameCanvas by reflection: its classes come from the MIDlet class loader.
 */
final class Phone
{
	/**
	 * Negative codes for the soft keys, arrows and fire. Digits are passed as their characters,
	 * e.g. '2'.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	final Object midlet;
	final Object canvas;

	private Phone( Object midlet, Object canvas )
	{
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** Starts the game; extra arguments go before the suite, e.g. "--rms", "file". */
	static Phone start( String... extra ) throws Exception
	{
		// Extra arguments first, then the five fixed ones, with the suite class last.
		String[] args = new String[ extra.length + 5 ];
		System.arraycopy( extra, 0, args, 0, extra.length );
		System.arraycopy( new String[] { "--appclassloader", "relaxed", "--appclasspath",
				System.getProperty( "suite.jar" ), "MainMidlet" }, 0, args, extra.length, 5 );
		Headless.main( args );
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Display display = Display.getDisplay( (javax.microedition.midlet.MIDlet) midlet );
		// Waits up to 5 s for a displayable; if none is set by then, canvas is null and every
		// lookup fails.
		for ( long end = System.currentTimeMillis() + 5000; display.getCurrent() == null && System.currentTimeMillis() < end; )
		{
			Thread.sleep( 10 );
		}
		return new Phone( midlet, display.getCurrent() );
	}

	/** Starts with an empty record store and takes English in the language picker. */
	static Phone toMenu() throws Exception
	{
		Phone phone = start();
		phone.waitFor( "state", 20, 8000 );
		phone.press( FIRE );
		phone.waitFor( "state", 1, 1000 );
		return phone;
	}

	/** Moves the menu's selection to the item with the up and down keys. */
	void select( int item ) throws Exception
	{
		// Item must be a menu index: the menu does not wrap, so an index out of range keeps this
		// loop running until the test's timeout.
		while ( num( "menuSelection" ) > item )
		{
			press( UP );
		}
		while ( num( "menuSelection" ) < item )
		{
			press( DOWN );
		}
	}

	/** Ends the game loop, as the menu's Exit does, so that the next start finds no game running. */
	void stop() throws Exception
	{
		field( canvas.getClass(), "running" ).setBoolean( canvas, false );
		// Gives the loop time to see the flag and end.
		Thread.sleep( 200 );
	}

	Object get( String name ) throws Exception
	{
		return field( canvas.getClass(), name ).get( canvas );
	}

	int num( String name ) throws Exception
	{
		return ( (Integer) get( name ) ).intValue();
	}

	/** The strings of the language the game has loaded. */
	String[] strings() throws Exception
	{
		return (String[]) field( canvas.getClass().getClassLoader().loadClass( "Language" ), "strings" ).get( null );
	}

	/** Presses and releases a key, then waits until the game loop has taken the press. */
	void press( int keyCode ) throws Exception
	{
		call( "keyPressed", keyCode );
		call( "keyReleased", keyCode );
		// pressedKey returns to -1 once the loop has taken the key. After 1 s it goes on without
		// failing.
		for ( long end = System.currentTimeMillis() + 1000; num( "pressedKey" ) != -1 && System.currentTimeMillis() < end; )
		{
			Thread.sleep( 5 );
		}
		Thread.sleep( 60 );
	}

	void call( String name, int keyCode ) throws Exception
	{
		// getDeclaredMethod finds only methods declared on the canvas's own class, private ones
		// included.
		Method m = canvas.getClass().getDeclaredMethod( name, int.class );
		m.setAccessible( true );
		m.invoke( canvas, keyCode );
	}

	/**
	 * Waits until the int field holds the value, then for the rest of that tick, which may still
	 * reset the keys; fails after timeout milliseconds.
	 */
	void waitFor( String name, int value, long timeout ) throws Exception
	{
		long end = System.currentTimeMillis() + timeout;
		while ( num( name ) != value )
		{
			if ( System.currentTimeMillis() > end )
			{
				throw new AssertionError( name + " is " + num( name ) + ", not " + value + " after " + timeout + " ms" );
			}
			Thread.sleep( 10 );
		}
		Thread.sleep( 60 );
	}

	/** Record 1 of the game's settings store: mode, then language. */
	static byte[] savedSettings() throws Exception
	{
		// With false, a missing store throws rather than being created.
		RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore( "FINGERPRINT", false );
		return store.getRecord( 1 );
	}

	static Field field( Class c, String name ) throws Exception
	{
		// Only the class's own fields are found, not inherited ones.
		Field f = c.getDeclaredField( name );
		f.setAccessible( true );
		return f;
	}
}
