/*
 * Runs the scan page through its phases with key presses and reads phase, percent, rating and
 * players from the canvas by way of Phone. scanInMode sets the mode in the settings first, because
 * the mode decides whether result keys fix the outcome. One test calls rollResult directly, with
 * modeIndex and lastKeyAction set by reflection, to check the percent range and rating bands
 * without waiting through a scan.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

public class ScanTest
{
	private Phone phone;

	@After
	public void tearDown() throws Exception
	{
		phone.stop();
	}

	/** Sets the mode in the settings, then opens the scan from the menu and waits for its prompt. */
	private void scanInMode( int mode ) throws Exception
	{
		phone = Phone.toMenu();
		phone.select( 2 );
		phone.press( Phone.FIRE );
		// Each RIGHT raises the mode by one from 0. RIGHT_SOFT returns to the menu, item 0 opens
		// the scan, and phase 1 is its prompt.
		for ( int i = 0; i < mode; i++ )
		{
			phone.press( Phone.RIGHT );
		}
		phone.press( Phone.RIGHT_SOFT );
		phone.select( 0 );
		phone.press( Phone.FIRE );
		phone.waitFor( "state", 2, 1000 );
		phone.waitFor( "phase", 1, 3000 );
	}

	@Test(timeout = 60000)
	public void keyTwoInModeTwoGivesTwentyThreePercentAndItsVerdict() throws Exception
	{
		scanInMode( 2 );
		// In mode 2, digit 2 fixes the result at 23 percent with rating 3. The verdict text is
		// string 41, and the wrapped lines are joined with spaces to compare against it.
		phone.press( '2' );
		phone.waitFor( "phase", 9, 50000 );
		assertEquals( 23, phone.num( "percent" ) );
		assertEquals( 3, phone.num( "rating" ) );
		assertEquals( phone.strings()[ 41 ], String.join( " ", (String[]) phone.get( "lines" ) ) );
		assertNotNull( "the verdict's sound has a player", ( (Object[]) phone.get( "players" ) )[ 0 ] );
	}

	@Test(timeout = 20000)
	public void resultKeysActOnlyInModesTwoAndThreeAndTheRatingFollowsThePercent() throws Exception
	{
		phone = Phone.toMenu();
		Class<?> canvas = phone.canvas.getClass();
		Method roll = canvas.getDeclaredMethod( "rollResult" );
		roll.setAccessible( true );
		// These key actions pair with these fixed percents. In modes 2 and 3 all 200 rolls must
		// match, while in modes 0 and 1 fewer than 20 may match by chance.
		int[] keys = { 12, 15, 16, 18, 19 }, percents = { 23, 50, 69, -8, 99 };
		for ( int mode = 0; mode < 4; mode++ )
		{
			Phone.field( canvas, "modeIndex" ).setInt( phone.canvas, mode );
			int fixed = 0;
			for ( int i = 0; i < 200; i++ )
			{
				Phone.field( canvas, "lastKeyAction" ).setInt( phone.canvas, keys[ i % 5 ] );
				roll.invoke( phone.canvas );
				int percent = phone.num( "percent" ), rating = phone.num( "rating" );
				if ( percent == percents[ i % 5 ] )
				{
					fixed++;
				}
				assertTrue( "percent " + percent, percent >= -10 && percent <= 99 );
				// Rating by band: below 23 gives 4, below 50 gives 3, below 69 gives 2, below 80
				// gives 1, otherwise 0. For example, -8 gives 4 and 69 gives 1.
				assertEquals( percent < 23 ? 4 : percent < 50 ? 3 : percent < 69 ? 2 : percent < 80 ? 1 : 0, rating );
			}
			assertTrue( "mode " + mode + ": " + fixed + " fixed results", mode >= 2 ? fixed == 200 : fixed < 20 );
		}
	}

	@Test(timeout = 60000)
	public void modeOneStaysOnThePercent() throws Exception
	{
		scanInMode( 1 );
		phone.press( Phone.FIRE );
		// Mode 1 reaches phase 7 and is still there 4 seconds later.
		phone.waitFor( "phase", 7, 40000 );
		Thread.sleep( 4000 );
		assertEquals( 7, phone.num( "phase" ) );
	}

	@Test(timeout = 30000)
	public void rightSoftKeyMidScanReturnsToTheMenuAndTheNextScanStartsAfresh() throws Exception
	{
		scanInMode( 0 );
		phone.press( Phone.FIRE );
		phone.waitFor( "phase", 5, 20000 );
		// Leaving at phase 5 closes the sound player. The next scan, opened from item 0, must
		// start at its prompt with every bubble slot null.
		phone.press( Phone.RIGHT_SOFT );
		assertEquals( 1, phone.num( "state" ) );
		assertNull( "player closed", ( (Object[]) phone.get( "players" ) )[ 0 ] );

		phone.press( Phone.FIRE );
		assertEquals( 2, phone.num( "state" ) );
		phone.waitFor( "phase", 1, 3000 );
		for ( Object bubble : (Object[]) phone.get( "bubbles" ) )
		{
			assertNull( bubble );
		}
	}
}
