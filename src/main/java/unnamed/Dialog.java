/*
 * Word-wraps a string into lines and paints them centred in a clipped box, scrolling them upward
 * when they don't fit. The constructor wraps the text and decides whether to scroll. update moves
 * the text up by scrollStep per call and sends it back below the box. paint draws only the lines
 * whose rows fall inside the box.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Dialog 
{
	String[] lines;
	int width, height;
	int lineHeight;
	int scrollY;
	int scrollStep;
	Font font;
	boolean scrolling;

	public Dialog(String content, int width, int height, int lineHeight, int scrollStep, Font font)
	{
		// With null content every field keeps its default and lines stays null.
		if (content == null) return;
		
		this.width = width;
		this.height = height;
		this.lineHeight = lineHeight;
		this.scrollStep = scrollStep;
		this.font = font;
		
		// Lines are wrapped 5 pixels narrower than the box.
		lines = DrawUtil.wrapText(content, this.width - 5, this.font);
		
		this.scrollY = 0;
		// Scrolls only when all lines are taller than the box; for example, 5 lines of 12 pixels
		// give 60 > 50 in a 50-pixel box, and the text starts one line below the top.
		if (this.lineHeight * this.lines.length > this.height) 
		{
			this.scrolling = true;
			this.scrollY = this.lineHeight;
		}
	}

	public void update()
	{
		if (!this.scrolling) return;
		this.scrollY -= this.scrollStep;
		// Once the whole block has moved above the top (scrollY at or below -60 in that example),
		// it restarts at the bottom edge.
		if (this.scrollY <= -this.lineHeight * this.lines.length) this.scrollY = this.height;
	}

	public void paint(Graphics g, int dx, int dy, int color, int outline) 
	{		
		g.setClip(dx, dy, this.width, this.height);
		g.setFont(this.font);
		int i, start, end;		
		// start is the first row at or below the top. With scrollY -30 and lineHeight 12, start is
		// 2, and end is (50 + 30) / 12 + 1 = 7, which is cut to the last index, 4.
		start = -this.scrollY / this.lineHeight;
		start = (start < 0) ? 0 : start;
		end = (this.height - this.scrollY) / this.lineHeight + 1;
		end = (end > this.lines.length - 1) ? this.lines.length - 1 : end;
		for (i = start; i <= end; i++)
			DrawUtil.drawString(g, this.lines[i], dx + (this.width - this.font.stringWidth(this.lines[i])) / 2, dy + this.lineHeight * i + this.scrollY, color, outline);
		// Puts the clip back to the full screen for later drawing.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
}
