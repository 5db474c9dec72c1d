/*
 * Draws one line of text clipped to a fixed width, and scrolls it left when it is wider than that
 * width. start turns scrolling on, advance moves it one step per call, draw paints it and wraps
 * the offset, and reset puts it back at the start.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Scene
{
	private String text;
	private int scrollOffset;
	private int width;	
	private int speed;
	private boolean scrolling;
	private boolean wrapped;
	
	public Scene(String text, int width, int speed) 
	{
		this.text = text;
		this.scrollOffset = 0;
		this.width = width;
		this.speed = speed;
		this.scrolling = false;
		this.wrapped = false;
	}
	
	public void start()
	{
		this.scrolling = true;
	}
		
	public void reset()
	{
		this.scrollOffset = 0;
		this.scrolling = false;
		this.wrapped = false;
	}

	public void advance() 
	{
		if (text == null) return;
		if (!scrolling) return;
		scrollOffset++;
	}

	public void draw(Graphics g, int x, int y, int color, int outline) 
	{
		if (text == null) return;

		Font f = g.getFont();
		int len = 0;
		// The clip is one line of the graphics' current font high, and it is left set after
		// drawing.
		g.setClip(x, y, width, f.getHeight());
		len = f.stringWidth(text);
		if (len <= width)
		{
			DrawUtil.drawString(g, text, x, y, color, outline);
		}
		else 
		{
			// scrollOffset counts steps; each step moves the text speed pixels.
			int offset = scrollOffset * speed;
			// once the text has scrolled out, restart it from beyond the right edge
			if (offset >= len)
			{
				// With width 100 and speed 3, scrollOffset becomes -34, so offset -102 places the
				// text just past the right edge of the clip.
				scrollOffset = -(width / speed +1);
				wrapped = true;
			}
			DrawUtil.drawString(g, text, x - offset, y, color, outline);
		}
	}
}
