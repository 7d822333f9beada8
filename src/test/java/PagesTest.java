/*
 * Drives each page reachable from the menu through the Phone helper. Every test starts the suite
 * in the headless emulator and reaches the menu or a page with simulated key presses. It then
 * reads the canvas's private fields by reflection to check states, scroll positions and saved
 * settings. Presses and waits go through press and waitFor, which pause until the game loop has
 * taken the input, so the assertions read values from after that tick. Each test sets the phone
 * field, and tearDown stops it so that the next start finds no game loop running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PagesTest
{
	/**
	 * Every test assigns this before its first key press, and tearDown relies on it being set.
	 */
	private Phone phone;

	@After
	public void tearDown() throws Exception
	{
		// Clears the canvas's running flag so the game loop ends before the next test starts a
		// suite in the same JVM.
		phone.stop();
	}

	/** Starts with an empty record store, goes to the menu and opens an item's page. */
	private void open( int item, int state ) throws Exception
	{
		// The state is the page's value of the canvas's state field, as the tests below use it: 3
		// for the instructions, 4 for the settings, 6 for the credits and 7 after exit.
		phone = Phone.toMenu();
		phone.select( item );
		phone.press( Phone.FIRE );
		phone.waitFor( "state", state, 1000 );
	}

	@Test(timeout = 30000)
	public void menuMovesWithinItsItemsOpensEachTargetAndExitsOnTheRightSoftKey() throws Exception
	{
		phone = Phone.toMenu();
		// messageIds maps the soft-key slots to string indices. On the menu the left key must show
		// string 43 and the right key string 48.
		int[] ids = (int[]) phone.get( "messageIds" );
		assertEquals( 43, ids[ phone.num( "leftSoftKey" ) ] );
		assertEquals( 48, ids[ phone.num( "rightSoftKey" ) ] );

		// UP on the first item keeps the selection at 0, so the menu does not wrap at the top.
		phone.press( Phone.UP );
		assertEquals( 0, phone.num( "menuSelection" ) );
		// Six DOWN presses from item 0 stop at 4, the last item, so the selection clamps at the
		// bottom too.
		for ( int i = 0; i < 6; i++ )
		{
			phone.press( Phone.DOWN );
		}
		assertEquals( 4, phone.num( "menuSelection" ) );
		// The digit is passed as its char code, 50, which is how MIDP reports the 2 key.
		phone.press( '2' );
		assertEquals( "digit 2 moves up as the up key does", 3, phone.num( "menuSelection" ) );

		// These are the page states opened by items 0 to 3: scan, instructions, settings and
		// credits. Even items are opened with FIRE and odd ones with the left soft key, so both
		// entry keys are covered. RIGHT_SOFT on each page must return to the menu, state 1.
		int[] targets = { 2, 3, 4, 6 };
		for ( int item = 0; item < targets.length; item++ )
		{
			phone.select( item );
			phone.press( item % 2 == 0 ? Phone.FIRE : Phone.LEFT_SOFT );
			phone.waitFor( "state", targets[ item ], 1000 );
			phone.press( Phone.RIGHT_SOFT );
			phone.waitFor( "state", 1, 1000 );
		}

		// RIGHT_SOFT on the menu itself exits, giving state 7 with the loop's running flag
		// cleared.
		phone.press( Phone.RIGHT_SOFT );
		assertEquals( 7, phone.num( "state" ) );
		assertFalse( (Boolean) phone.get( "running" ) );
	}

	@Test(timeout = 30000)
	public void instructionsWrapScrollByLineAndHeldKeyAndStopAtBothEnds() throws Exception
	{
		open( 1, 3 );
		String[] lines = (String[]) phone.get( "lines" );
		int visible = phone.num( "visibleLines" );
		// The first wrapped line is string 7 prefixed with "1.", followed by a blank separator
		// line.
		assertEquals( "1." + phone.strings()[ 7 ], lines[ 0 ] );
		assertEquals( "", lines[ 1 ] );
		assertTrue( "text overflows, the scrollbar shows", lines.length > visible );

		phone.press( Phone.UP );
		assertEquals( 0, phone.num( "scrollIndex" ) );
		phone.press( Phone.DOWN );
		assertEquals( 1, phone.num( "scrollIndex" ) );

		// Calling keyPressed without keyReleased holds DOWN for 600 ms. held subtracts the one
		// step already taken above, and the 3 to 6 window allows for the loop's tick timing.
		phone.call( "keyPressed", Phone.DOWN );
		Thread.sleep( 600 );
		phone.call( "keyReleased", Phone.DOWN );
		int held = phone.num( "scrollIndex" ) - 1;
		assertTrue( "held key repeats every third tick: " + held, held >= 3 && held <= 6 );

		// Pressing DOWN once per line overshoots, so the index must stop at lines.length -
		// visible, where the last screenful starts.
		for ( int i = 0; i < lines.length; i++ )
		{
			phone.press( Phone.DOWN );
		}
		assertEquals( lines.length - visible, phone.num( "scrollIndex" ) );

		// wrapText gets exactly the width of "people ", so "Two people " breaks after "Two", and
		// the final space must not add a third, empty line.
		Object font = phone.get( "fontSmall" );
		int width = (Integer) font.getClass().getMethod( "stringWidth", String.class ).invoke( font, "people " );
		Method wrap = font.getClass().getMethod( "wrapText", String.class, int.class );
		assertArrayEquals( "a final space at a break ends the text", new String[] { "Two", "people" },
				(String[]) wrap.invoke( font, "Two people ", width ) );

		phone.press( Phone.RIGHT_SOFT );
		phone.waitFor( "state", 1, 1000 );
	}

	@Test(timeout = 30000)
	public void settingsChangeModeAndLanguageWithinTheirRangesAndReloadTheTexts() throws Exception
	{
		open( 2, 4 );

		// LEFT at mode 0 stays at 0, and four RIGHT presses stop at 3, so the mode clamps at both
		// ends of 0 to 3.
		phone.press( Phone.LEFT );
		assertEquals( 0, phone.num( "modeIndex" ) );
		for ( int i = 0; i < 4; i++ )
		{
			phone.press( Phone.RIGHT );
		}
		assertEquals( 3, phone.num( "modeIndex" ) );
		// Mode 3's name is wider than its field, so textScroll grows over 300 ms without any key
		// being pressed.
		int scroll = phone.num( "textScroll" );
		Thread.sleep( 300 );
		assertTrue( "the wide mode name scrolls", phone.num( "textScroll" ) > scroll );

		// UP moves from the mode row (subMode 0) to the language row (subMode 1). There RIGHT
		// picks language 1 and reloads the strings at once, so string 3 changes.
		phone.press( Phone.UP );
		assertEquals( 1, phone.num( "subMode" ) );
		phone.press( Phone.RIGHT );
		assertEquals( 1, phone.num( "selectedLanguage" ) );
		assertEquals( "Einstellungen", phone.strings()[ 3 ] );
		// Two LEFT presses from language 1 stop at 0 and bring back English, while modeIndex keeps
		// 3, so the language row leaves the mode alone.
		phone.press( Phone.LEFT );
		phone.press( Phone.LEFT );
		assertEquals( 0, phone.num( "selectedLanguage" ) );
		assertEquals( "Settings", phone.strings()[ 3 ] );
		assertEquals( 3, phone.num( "modeIndex" ) );
		phone.press( Phone.DOWN );
		assertEquals( 0, phone.num( "subMode" ) );

		phone.press( Phone.RIGHT_SOFT );
		phone.waitFor( "state", 1, 1000 );
	}

	@Test(timeout = 30000)
	public void creditsScrollByThemselvesAndStartAgainFromBelow() throws Exception
	{
		open( 3, 6 );
		// The credits start one visible height below the top, so the offset is negative, and a
		// positive scrollStep is needed for them to move.
		int below = -phone.num( "visibleHeight" );
		assertTrue( phone.num( "scrollStep" ) > 0 );
		Thread.sleep( 500 );
		int offset = phone.num( "scrollOffset" );
		assertTrue( "moved up from below: " + offset, offset > below );

		// The end is taken as lines.length * 14. Setting the offset one below it means that within
		// 400 ms the text passes the end and restarts within 10 of the starting offset.
		int end = ( (String[]) phone.get( "lines" ) ).length * 14;
		Phone.field( phone.canvas.getClass(), "scrollOffset" ).setInt( phone.canvas, end - 1 );
		Thread.sleep( 400 );
		assertTrue( "started again from below", phone.num( "scrollOffset" ) < below + 10 );

		phone.press( Phone.RIGHT_SOFT );
		phone.waitFor( "state", 1, 1000 );
		// The menu stays on item 3, so FIRE reopens the credits with the one-word text in place.
		// That text must scroll past its start within 500 ms.
		Phone.field( phone.canvas.getClass(), "creditsText" ).set( phone.canvas, "Fingerprint" );
		phone.press( Phone.FIRE );
		phone.waitFor( "state", 6, 1000 );
		Thread.sleep( 500 );
		assertTrue( "a one-line text scrolls too", phone.num( "scrollOffset" ) > below );
	}

	@Test(timeout = 30000)
	public void exitItemEndsTheLoopSavesTheSettingsAndDestroysTheMidlet() throws Exception
	{
		open( 4, 7 );
		Thread.sleep( 300 );
		// After 300 ms the loop has stopped and the MIDlet is no longer the emulator's current
		// one. Record 1 holds mode 0 and language 0 from the English pick.
		assertFalse( (Boolean) phone.get( "running" ) );
		assertNotSame( phone.midlet, MIDletBridge.getCurrentMIDlet() );
		assertArrayEquals( new byte[] { 0, 0 }, Phone.savedSettings() );
	}

	@Test(timeout = 30000)
	public void nextStartSkipsThePickerWithTheSavedLanguageAndMode() throws Exception
	{
		// Deletes FINGERPRINT.rs under each folder of the emulator's home directory, so the
		// file-backed store starts empty.
		File[] old = new File( System.getProperty( "user.home" ), ".microemulator" ).listFiles();
		for ( int i = 0; old != null && i < old.length; i++ )
		{
			new File( old[ i ], "FINGERPRINT.rs" ).delete();
		}
		// First run: DOWN and FIRE pick language 1, RIGHT in the settings sets mode 1, and the two
		// RIGHT_SOFT presses leave the settings and then exit, saving both values.
		phone = Phone.start( "--rms", "file" );
		phone.waitFor( "state", 20, 8000 );
		phone.press( Phone.DOWN );
		phone.press( Phone.FIRE );
		phone.waitFor( "state", 1, 1000 );
		phone.select( 2 );
		phone.press( Phone.FIRE );
		phone.press( Phone.RIGHT );
		phone.press( Phone.RIGHT_SOFT );
		phone.press( Phone.RIGHT_SOFT );
		Thread.sleep( 300 );

		// A second run on the same file store skips the picker, state 20, and lands on the menu,
		// state 1, with language 1 and mode 1 restored.
		phone = Phone.start( "--rms", "file" );
		phone.waitFor( "state", 1, 8000 );
		assertEquals( 1, phone.num( "selectedLanguage" ) );
		assertEquals( 1, phone.num( "modeIndex" ) );
		assertEquals( "Scannen", phone.strings()[ 1 ] );
	}

	@Test(timeout = 30000)
	public void everyStringOfTheFiveLanguagesCanBeMeasuredWithTheTextFonts() throws Exception
	{
		phone = Phone.toMenu();
		Class<?> canvas = phone.canvas.getClass();
		Class<?> fontClass = canvas.getClassLoader().loadClass( "BitmapFont" );
		// The fonts are the four game fonts plus one BitmapFont built with 30. The test passes
		// only if stringWidth throws on none of the strings or labels.
		Object[] fonts = { phone.get( "fontTiny" ), phone.get( "fontSmall" ), phone.get( "fontMedium" ),
				phone.get( "fontLarge" ), fontClass.getConstructor( int.class ).newInstance( 30 ) };
		Method width = fontClass.getMethod( "stringWidth", String.class );
		Method load = canvas.getClassLoader().loadClass( "Language" ).getMethod( "load", int.class );
		String[][] labels = { (String[]) phone.get( "modeLabels" ), (String[]) phone.get( "languageLabels" ),
				(String[]) phone.get( "languageNames" ) };
		for ( int language = 0; language < 5; language++ )
		{
			// Language.load is static and replaces the strings that phone.strings() reads. Each
			// language must have exactly 50 of them.
			load.invoke( null, language );
			String[] strings = phone.strings();
			assertEquals( 50, strings.length );
			for ( Object font : fonts )
			{
				for ( String s : strings )
				{
					width.invoke( font, s );
				}
				for ( String[] array : labels )
				{
					for ( String s : array )
					{
						width.invoke( font, s );
					}
				}
			}
		}
	}
}
