/*
 * Draws text with a bitmap font whose glyphs are loaded from a resource and stored as horizontal
 * pixel runs, and wraps text to a pixel width. The font draws on the shared static graphics, so
 * setGraphics must be called before startColoring or drawString. Highlighting works in a fixed
 * order: wrapText strips <b>...<b/> tags and records the character ranges they enclosed, then
 * startColoring turns highlighting on, and drawString matches each drawn line back to the tag-free
 * text so that drawChar can colour characters by their position. The static orientation lets the
 * same run data be drawn rotated.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont 
{	
	private int fontId = 0;

	public static int orientation = 0;

	/**
	 * Holds pairs of positions in the tag-free text, with the start at an even index and the
	 * exclusive end at the next odd index; rangeCount counts entries, not pairs.
	 */
	private int[] colorRanges = new int[ 200 ];
	private int rangeCount = 0;

	private boolean compact = false;

	public static Graphics graphics = null;
	
	/**
	 * For charset.charAt(i), glyphs[i][0] holds the one-byte width, and glyphs[i][1] holds triples
	 * of (x, y, length), one triple per horizontal run.
	 */
	public byte[][][] glyphs;
	public String charset = null; 
	
	public int lineHeight = 0;
	
	/**
	 * Used only by orientation 3, as the far edges that rotated coordinates are measured back
	 * from.
	 */
	private static int offsetX, offsetY;
	
	private boolean coloring = false;
	private int colorPos = 0;
	private int color = 0, normalColor = 0;

	private String plainText = null;

	public static void setOffset( int x, int y )
	{
		offsetX = x;
		offsetY = y;
	}
	
	public BitmapFont( int id )
	{
		this.fontId = id;
		try
		{
			InputStream is = "".getClass().getResourceAsStream( "/en" + id + ".index" );
			
			DataInputStream dis = new DataInputStream( is );
			
			charset = dis.readUTF();
			compact = dis.readBoolean();
			
			int l = charset.length();
			
			glyphs = new byte[ l ][][];
			
			lineHeight = dis.readByte();
			
			// The per-glyph arrays are read only when the compact flag is false.
			if ( !compact )
			{
				for ( int i = 0; i < l; i++ )
				{
					byte c = dis.readByte();
										
					glyphs[ i ] = new byte[ 2 ][];
					glyphs[ i ][ 0 ] = new byte[] { c };
					
					c = dis.readByte();
					
					// The run count is read as an unsigned byte: a stored -1 means 255 runs, which
					// is 765 bytes.
					int runCount = (c < 0) ? c + 256 : c;
					
					byte[] b = new byte[ runCount * 3 ];
					dis.readFully( b );				
			
					glyphs[ i ][ 1 ] = b;
				}
			}
			
			dis.close();
			is.close();
			
			System.gc();
		}
		catch ( IOException ioe ) 
		{
			ioe.printStackTrace();
		}
	}

	public final void startColoring( int color )
	{
		coloring = true;
		
		colorPos = 0;
		this.color = color;
		
		// Remembers the current colour so that characters outside the highlighted ranges can
		// return to it.
		normalColor = graphics.getColor();
	}
	
	public final void stopColoring()
	{
		coloring = false;
		colorPos = 0;
	}

	public static void setGraphics( Graphics g )
	{
		graphics = g;
	}
	
	public final void drawString( String str, int x, int y, int align )
	{
		if ( str == null )
		{
			return;
		}

		int w = stringWidth( str );

		if ( coloring )
		{								
			if ( plainText == null )
			{
				coloring = false;
			}
			else
			{
				int i = 0;
				// Finds this line in the tag-free text, searching from colorPos, so that
				// drawChar's per-character counter lines up with the recorded ranges. If the line
				// is not found, highlighting stops until startColoring is called again.
				if ( ( i = plainText.indexOf( str, colorPos ) ) != -1 )
				{
					colorPos = i;
				}
				else
				{
					coloring = false;
				}
			}
		}

		switch ( align & ( Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT ) )
		{
			case Graphics.HCENTER:
				x -= w / 2;
				break;

			case Graphics.RIGHT:
				x -= w;
				break;
				
			default: break;
		}
		
		switch ( align & ( Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE ) )
		{
			case Graphics.VCENTER:
				y -= this.lineHeight / 2;
				break;
				
			case Graphics.BOTTOM:
				y -= this.lineHeight;
				break;
		
			case Graphics.BASELINE:
				// BASELINE places the baseline 2 pixels above the bottom of the line height.
				y -= this.lineHeight - 2;
				break;
				
			default: break;				
		}
		
		for ( int i = 0; i < str.length(); i++ )
		{
			char c = str.charAt( i );
			
			// Characters that are not in the charset are skipped and do not move x.
			if ( this.charset.indexOf( c ) != -1 )
			{
				w = charWidth( c );
				this.drawChar( c, x, y, 0 );
				x += w;
			}
		}
	}
		
	private void drawChar( char c, int x, int y, int align )
	{
		int i = 0;
		if ( ( i = this.charset.indexOf( c + "" ) ) == -1 ) 
		{
			return;
		}
		
		if ( coloring )
		{
			if ( inColorRange( colorPos ) )
			{
				graphics.setColor( color );
			}
			else
			{
				graphics.setColor( normalColor );
			}
			
			colorPos++;
		}
		
		int w = glyphs[ i ][ 0 ].length;
		
		switch ( align & ( Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT ) )
		{
			case Graphics.HCENTER:
				x -= w / 2;
				break;

			case Graphics.RIGHT:
				x -= w;
				break;
				
			default: break;
		}
		
		switch ( align & ( Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE ) )
		{
			case Graphics.VCENTER:
				y -= this.lineHeight / 2;
				break;
				
			case Graphics.BOTTOM:
				y -= this.lineHeight;
				break;
		
			case Graphics.BASELINE:
				y -= this.lineHeight - 2;
				break;
				
			default: break;				
		}
		
		int x2, y2, clipX, clipY, clipWidth, clipHeight;
		
		byte[][] glyph = glyphs[ i ];
		
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		
		for ( int j = 0; j < ( glyph[ 1 ].length / 3 ); j++ )
		{
			byte xx = glyph[ 1 ][ j * 3 ],
				 yy = glyph[ 1 ][ j * 3 + 1 ],
				 len = glyph[ 1 ][ j * 3 + 2 ];
						
			int ww = 0;
			int hh = 0;
			
			// each glyph segment is a horizontal run, drawn vertically when rotated
			switch ( orientation )
			{
				// Quarter-turn rotation: the glyph's x becomes the screen y, and its y is measured
				// back from y + lineHeight, so each run becomes a vertical line of len pixels.
				case 1:
					x2 = y + lineHeight - yy;
					y2 = x + xx;
					hh = len;
					break;
					
				// Opposite rotation, with both axes mirrored from the static offsets.
				case 3:
					x2 = offsetX - y - lineHeight + yy;
					y2 = offsetY - x - xx - len;
					hh = len;
					break;

				default:			
					x2 = x + xx;
					y2 = y + yy;
					ww = len;
					break;
			}
			
			// Runs that lie wholly outside the clip are skipped, and the others are trimmed to the
			// clip before they are drawn.
			if ( clipX <= x2 + ww &&
				clipY <= y2 + hh &&
				clipX + clipWidth >= x2 &&
				clipY + clipHeight >= y2 )
			{
				if ( clipX > x2 )
				{
					ww -= ( clipX - x2 );
					x2  = clipX;
				}
				
				if ( x2 + ww > clipX + clipWidth )
				{
					ww = clipX + clipWidth - x2;
				}
				
				if ( clipY > y2 )
				{
					hh -= ( clipY - y2 );
					y2  = clipY;
				}
				
				if ( y2 + hh > clipY + clipHeight )
				{
					hh = clipY + clipHeight - y2;
				}
				
				graphics.drawLine( x2, y2, x2 + ww, y2 + hh );
			}
		}

		// Puts back the clip that was read before the runs were drawn.
		graphics.setClip( clipX, clipY, clipWidth, clipHeight );
	}
	
	private boolean inColorRange( int i )
	{
		// Ranges are half-open: with the pair {3, 7}, positions 3 to 6 are highlighted and
		// position 7 is not.
		for ( int j = 0; j < ( rangeCount >> 1 ); j++ )
		{
			if ( colorRanges[ j << 1 ] <= i &&
				 colorRanges[ ( j << 1 ) + 1 ] > i )
			{
				return true;
			}
		}
		
		return false;
	}

	public final int stringWidth( String s )
	{
		int w = 0;
		
		for ( int i = 0; i < s.length(); i++ )
		{
			w += charWidth( s.charAt( i ) );
		}
		
		return w;
	}
	
	private int charWidth( char c )
	{
		int i = charset.indexOf( c );
		
		if ( i == -1 )
		{
			System.out.println( c + ":" + (int)c );
		}
	
		// The advance is the stored width plus a 1-pixel gap, except for font 9: a width of 5
		// gives 6.
		return glyphs[ i ][ 0 ][ 0 ] + ( ( fontId != 9 ) ? 1 : 0 );
	}
	
	public final String[] wrapText( String s, int width )
	{
		// When tags are found, the tag-free text is kept for matching, and coloring is switched
		// off again, so startColoring has to follow this call.
		s = this.parseTags( s );

		if ( coloring )
		{
			plainText = s;
			
			coloring = false;
		}
		
		String line = null;

		Vector lines = new Vector();
		
		int offset = 0;
		int index = 0;
		for ( int pos = 0; pos < s.length(); )
		{			
			index = pos;
			
			// Leading spaces are dropped, and so is a '^' that comes straight after a space.
			while ( index < s.length() && s.charAt( index ) == ' ' )
			{
				index++;				
				if ( index < s.length() && s.charAt( index ) == '^' )
				{
					index++;
				}
			}		
			
			if ( index == s.length() )
			{
				break;
			}
			
			pos = findBreak( s, index, width );
			
			line = null;
			
			// No whole word fits, so the word is hyphenated: the loop keeps the longest prefix for
			// which prefix+"-" fits, and the next line starts at the first character that was left
			// out.
			if ( pos == index && s.charAt( pos ) != '^' )
			{							
				String temp = "";
				
				offset = pos;
				
				while ( pos < s.length() )
				{
					temp = s.substring( index, pos ) + "-";
					
					if ( this.stringWidth( temp ) > width )
					{
						break;
					}
					else
					{
						offset = pos++;
						line = temp;
					}
				}
				
				pos = offset;
			}
			else
			{
				line = s.substring( index, pos );
			}			
			
			lines.addElement( line );
			
			if ( pos < s.length() )
			{
				// A '^' marks a forced break and is consumed here, so it never starts the next
				// line.
				if ( s.charAt( pos ) == '^' )
				{
					pos++;
				}
			}
		}
			
		String[] output = new String[ lines.size() ];
		lines.copyInto( output );
		
		return output;
	}
	
	private String parseTags( String s )
	{
		rangeCount = 0;
		
		int i = 0;
		
		String temp = "";
		
		// Each tag is removed before the next index is taken, so the indices refer to the final
		// text: "a<b>bc<b/>d" gives "abcd" with the range {1, 3}, which covers "bc".
		while ( ( i = s.indexOf( "<b>" ) ) != -1 )
		{
			temp = s.substring( 0, i );
			temp += s.substring( i + 3 );
			
			colorRanges[ rangeCount ] = i;
			coloring = true;
			rangeCount++;
			
			i = temp.indexOf( "<b/>" );
			
			s = temp.substring( 0, i );
			s += temp.substring( i + 4 );
			
			colorRanges[ rangeCount ] = i;
			rangeCount++;
		}
		
		return s;
	}
	
	private int findBreak( String s, int index, int width )
	{
		int i = index;
        int j = s.indexOf( '^', index );
        int k = s.indexOf( ' ', index );

        // A '^' that comes before the next space forces the break there, whatever the width.
        if ( j != -1 && ( j < k || k == -1 ) )
        {
            i = j;
        }
        else if ( k != -1 )
        {
        	// The break moves to each later space, or to a '^' if one comes first, while the text
        	// up to it stays narrower than width. If the first word is already too wide, index is
        	// returned.
        	while ( this.stringWidth( s.substring( index, k ) ) < width )
            {
            	i = k;
            	
                if ( k == j || k == s.length() )
                {
                    break;
                }
                
                k = s.indexOf( ' ', k + 1 );

                if ( j != -1 && ( j < k || k == -1 ) )
                {
                    k = j;
                }

                if ( k == -1 )
                {
                    k = s.length();
                }
            }
        }
        else
        {
            i = s.length();
            
            // With no space and no '^' left, the rest of the text is taken only if it fits;
            // otherwise index is returned, which sends the caller to hyphenation.
            if ( this.stringWidth( s.substring( index, i ) ) > width )
            {
            	i = index;
            }
        }
        
        return i;
	}

	/**
	 * Lets the caller skip positions in the highlight counter, for characters that drawString
	 * never reaches.
	 */
	public final void advanceColorPos( int n )
	{
		colorPos += n;
	}
}
