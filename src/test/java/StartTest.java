/*
 * Follows a first start: wait for the language picker, state 20, and check that the splash was
 * drawn and held for over 2 seconds. Then pick language 1 with DOWN and confirm with the right
 * soft key. The menu must show German strings, and record 1 must hold mode 0 and language 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest
{
	private Phone phone;

	@After
	public void tearDown() throws Exception
	{
		phone.stop();
	}

	@Test(timeout = 20000)
	public void splashThenLanguagePickerThenMenuInTheChosenLanguage() throws Exception
	{
		phone = Phone.start();
		phone.waitFor( "state", 20, 8000 );
		long shown = ( (Long) phone.get( "splashStart" ) ).longValue();
		assertTrue( "splash drawn", (Boolean) phone.get( "splashReady" ) );
		assertTrue( "splash held for 2 s", shown > 0 && System.currentTimeMillis() - shown > 2000 );

		phone.press( Phone.DOWN );
		assertEquals( 1, phone.num( "selectedLanguage" ) );
		phone.press( Phone.RIGHT_SOFT );

		phone.waitFor( "state", 1, 1000 );
		assertEquals( "Scannen", phone.strings()[ 1 ] );
		assertEquals( "Beenden", phone.strings()[ 48 ] );
		assertArrayEquals( new byte[] { 0, 1 }, Phone.savedSettings() );
	}
}
