import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
		phone.press( Phone.DOWN );
		phone.press( Phone.DOWN );
		phone.press( Phone.FIRE );
		for ( int i = 0; i < mode; i++ )
		{
			phone.press( Phone.RIGHT );
		}
		phone.press( Phone.RIGHT_SOFT );
		phone.press( Phone.UP );
		phone.press( Phone.UP );
		phone.press( Phone.FIRE );
		phone.waitFor( "state", 2, 1000 );
		phone.waitFor( "phase", 1, 3000 );
	}

	@Test(timeout = 60000)
	public void keyTwoInModeTwoGivesTwentyThreePercentAndItsVerdict() throws Exception
	{
		scanInMode( 2 );
		phone.press( '2' );
		phone.waitFor( "phase", 9, 50000 );
		assertEquals( 23, phone.num( "percent" ) );
		assertEquals( 3, phone.num( "rating" ) );
		assertEquals( phone.strings()[ 41 ], String.join( " ", (String[]) phone.get( "lines" ) ) );
		assertNotNull( "the verdict's sound has a player", ( (Object[]) phone.get( "players" ) )[ 0 ] );
	}

	@Test(timeout = 60000)
	public void modeOneStaysOnThePercent() throws Exception
	{
		scanInMode( 1 );
		phone.press( Phone.FIRE );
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
