/*
 * Animates a callout as paint is called once per frame. A white line grows horizontally from the
 * origin, leftward when mirrored, then turns diagonally downward, and finally opens a box capped
 * by image slices that holds blinking text. setFont must be called before any instance is built.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideLine 
{
	private String text = "";
	
	public static Image image 		= null;
	
	private boolean mirrored	= true;
	private int limit 			= 0;
	private int length 			= 0;
	private int progress		= 0;
	private int originX 		= 0;
	private int originY		 	= 0;
	private int textWidth		= 0;	// width of the actual text
	private static BitmapFont font 	= null;
	
	public SlideLine( int x, int y, int limit, int length, boolean mirrored, String text )
	{
		originX = x;
		originY = y;
		
		this.limit = limit;
		this.length = length;
		this.mirrored = mirrored;
		this.text = text;
		
		// This needs the static font, so setFont has to be called first.
		textWidth = font.stringWidth( text );
	}
	
	public static void setImage( Image img )
	{
		image = img;
	}
	
	public static void setFont( BitmapFont font )
	{
		SlideLine.font = font;
	}
		
	public final void paint( Graphics g )
	{
		int x1 = originX;
		int y1 = originY;

		int p = progress;
		
		g.setClip( 0, 0, 240, 320 );
		g.setColor( 0xffffff );
		
		// Clamping p keeps the horizontal segment at limit pixels once the animation has moved
		// past it.
		if ( p > limit ) 
			p = limit;
		
		// incoming
		if ( mirrored ) p = -p;
		g.drawLine( x1, y1, x1+p, y1 );
		g.drawLine( x1, y1+1, x1+p, y1+1 );
		
		g.fillRect( x1, y1, p, 1 );
		
		// outgoing
		if (  progress > limit )
		{
			// The diagonal starts at the end of the horizontal line and moves one pixel across for
			// each pixel down, so it runs at 45 degrees.
			int startX = originX+p;
			
			p = progress - limit;
			if ( p >= length )
				p = length ;				

			y1 = originY+p;
			if ( mirrored ) p = -p; 
			
			x1 = startX+p;
			
	        
			g.drawLine( startX, originY, x1, y1 );
			g.drawLine( startX, originY+1, x1, y1+1 );
		}
		
		// flasher
		if ( progress > limit+length )
		{			
			p = progress - limit - length ;
			// The box is revealed by a clip 2*p2 tall, centred on y1, which grows by 2 pixels each
			// frame.
			int p2 = p/3;
			int x2 = 0;
			
			// image
			if ( mirrored )
			{
				x1 -= 6;
				g.setClip( x1, y1-p2, 12, 2*p2 );
				g.drawImage( image, x1-36, y1-6, Graphics.LEFT | Graphics.TOP );
				g.setClip( 0, y1-p2, 240, (2 * p2) );
				
				g.drawLine( x1, y1-6, x1-textWidth, y1-6 );
				g.drawLine( x1, y1-6+1, x1-textWidth, y1-6+1);
				
				g.drawLine( x1, y1-6+17-1, x1-textWidth, y1-6+17-1 );
				g.drawLine( x1, y1-6+17-2, x1-textWidth, y1-6+17-2);
				
				x1 -= (12+textWidth);
				x2 = x1+12;
				
				g.setClip( x1, y1-p2, 12, 2*p2 );
				g.drawImage( image, x1-12-12, y1-6, Graphics.LEFT | Graphics.TOP );
			}
			else
			{
				x1 -= 6;
				x2 = x1+12;
				g.setClip( x1, y1-p2, 12, 2*p2 );
				g.drawImage( image, x1, y1-6, Graphics.LEFT | Graphics.TOP );
				g.setClip( 0, y1-p2, 240, (2 * p2) );
				x1 += 12;
				
				g.drawLine( x1, y1-6, x1+textWidth, y1-6 );
				g.drawLine( x1, y1-6+1, x1+textWidth, y1-6+1);
				
				g.drawLine( x1, y1-6+17-1, x1+textWidth, y1-6+17-1 );
				g.drawLine( x1, y1-6+17-2, x1+textWidth, y1-6+17-2);
				
	        
				x1 += textWidth;
				g.setClip( x1, y1-p2, 12, 2*p2 );
				g.drawImage( image, x1-12, y1-6, Graphics.LEFT | Graphics.TOP );
			}			
			
			// The text appears once the clip is taller than 12 pixels. Because progress rises by 3
			// each frame, its parity alternates, so the text blinks on every other frame.
			if ( p2 > 6 )
			{
				if ( progress % 2 == 0 )
				{
					g.setClip( 0,0,240,320);
				
					g.setColor( 0xff76e4 );
					font.drawString( text, x2, y1-6+3, Graphics.LEFT | Graphics.TOP );					
				}				
			}
		}
		
		// Each paint call is one frame of the animation and advances it by 3.
		progress += 3;
	}
}
