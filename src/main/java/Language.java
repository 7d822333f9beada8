/*
 * Loads the strings for one language from a resource file into a static table; load must run
 * before getString.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Language 
{  
	public static String[] strings = null;
	
	public static final String LANG_CODES[] = { "en", "ge", "fr", "sp", "it" };
	
	public static void load( int language ) throws Exception
	{
		InputStream is = "".getClass().getResourceAsStream( "/lang_" + LANG_CODES[ language ] + ".dat" );
		
		DataInputStream dis = new DataInputStream(is);
		
		strings = new String[ dis.readByte() ];	
		
		for ( int i = 0; i < strings.length; i++ )
		{
			strings[ i ] = dis.readUTF();
		}
		
		dis.close();
		is.close();
	}
	
	public final static String getString( int index )
	{
		// Index 43 always returns "OK", whatever the loaded table holds.
		if ( index == 43 )
		{
			return "OK";
		}
		else
		{
			return strings[ index ];
		}
	}
}
