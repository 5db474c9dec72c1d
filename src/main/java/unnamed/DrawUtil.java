package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import billing.BillingService;

/**
 * Static drawing, loading and text helpers shared by the screens.
 */
public class DrawUtil
{
	static Random random = new Random();

	/**
	 * Draws a w x h part of img at x,y (top left) turned by one of the eight Sprite transforms.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int trans, int x, int y)
	{
		// A null image or an empty region draws nothing, so callers need not check sizes.
		if (img == null || w <= 0 || h <= 0) return;
		g.drawRegion(img, sx, sy, w, h, trans, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A jar image; a blank 1x1 image if the resource is missing.
	 */
	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (Exception e)
		{
			// The 1x1 fallback lets callers read width and height without a null check.
			return Image.createImage(1, 1);
		}
	}

	/**
	 * Text in color over a one-pixel outline in outline color, top left at x,y.
	 */
	public static void drawString(Graphics g, String s, int x, int y, int color, int outline)
	{
		if (s == null) return;
		// The outline goes first, at four one-pixel offsets, so the text drawn last covers its
		// middle.
		g.setColor(outline);
		g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Lines no wider than width, broken per character (Chinese text has no spaces); '\n' breaks too.
	 */
	public static String[] wrapText(String s, int width, Font font)
	{
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == '\n')
			{
				lines.addElement(s.substring(start, i));
				start = i + 1;
			}
			else if (i > start && font.substringWidth(s, start, i - start + 1) > width)
			{
				// Character i would make the line too wide, so the line ends before it and i
				// starts the next.
				lines.addElement(s.substring(start, i));
				// The i > start test keeps at least one character per line: a glyph wider than
				// width gets a line of its own and the loop still advances.
				start = i;
			}
		}
		// The rest is always added, so an empty string gives one empty line and a trailing '\n'
		// gives an empty last line.
		lines.addElement(s.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * A translucent fill: argb's alpha byte sets how much shows through.
	 */
	public static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0) return;
		int[] row = new int[w];
		for (int i = 0; i < w; i++) row[i] = argb;
		// One row of w pixels is drawn h times, so the buffer holds w ints rather than w*h.
		for (int j = 0; j < h; j++) g.drawRGB(row, 0, w, x, y + j, w, 1, true);
	}

	/**
	 * A random number from a to b, both included.
	 */
	public static int randomBetween(int a, int b)
	{
		// Example: a 3, b 5: nextInt() % 3 is -2..2, its absolute value 0..2, the result 3..5.
		return a + Math.abs(random.nextInt() % (b - a + 1));
	}

	public static byte[] readFully(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}

	/**
	 * The purchase request of the activation screen: hands item name to the billing service and
	 * shows its answer on screen 122 (progress 2 paid, 3 refused).
	 */
	public static void loadScreen(String name, int step)
	{
		// The asking state (step) is set before the purchase call; its answer then sets 2 or 3.
		GameCanvas.progress = step;
		if (BillingService.purchase(name))
		{
			GameCanvas.loadingText = "\u6fc0\u6d3b\u6210\u529f";
			GameCanvas.progress = 2;
		}
		else
		{
			GameCanvas.loadingText = "\u6fc0\u6d3b\u5931\u8d25\uff1a\u672a\u4ed8\u8d39";
			GameCanvas.progress = 3;
		}
	}
}
