package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A stage: a grid of tiles cut from one tileset strip, each cell free or blocked. The pack entry
 * holds UTF lines: "tileset,tileSize", then one line a row, a char a cell: 'a'.. is tile 0..
 * free, 'A'.. the same tile blocked.
 */
public class GameMap
{
	Image tileset;
	int tileSize;
	int cols;
	int rows;
	byte[] tiles;
	boolean[] blocked;

	public GameMap(Display pack, String name)
	{
		Vector lines = new Vector();
		try
		{
			// Lines read before a failed readUTF are kept, and the map is built from those.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(pack.getDecodedBytes(name)));
			while (in.available() > 0) lines.addElement(in.readUTF());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		String head = (String) lines.elementAt(0);
		int comma = head.indexOf(',');
		tileset = pack.loadImage(head.substring(0, comma));
		tileSize = Integer.parseInt(head.substring(comma + 1).trim());
		rows = lines.size() - 1;
		// Width comes from the first row. A shorter row leaves its remaining cells as tile 0,
		// free; a longer row is cut to that width.
		cols = ((String) lines.elementAt(1)).length();
		tiles = new byte[cols * rows];
		blocked = new boolean[cols * rows];
		for (int r = 0; r < rows; r++)
		{
			String row = (String) lines.elementAt(r + 1);
			for (int c = 0; c < cols && c < row.length(); c++)
			{
				char ch = row.charAt(c);
				// Any char below 'a' counts as blocked: 'A' is tile 0 blocked, 'c' is tile 2 free.
				blocked[r * cols + c] = ch < 'a';
				tiles[r * cols + c] = (byte) (ch < 'a' ? ch - 'A' : ch - 'a');
			}
		}
	}

	/**
	 * Fills the w x h block of cells at col,row with tile.
	 */
	public void setTile(int col, int row, int w, int h, int tile)
	{
		// Cells past the right or bottom edge are skipped, and the blocked flags are left as they
		// were.
		for (int r = row; r < row + h && r < rows; r++)
			for (int c = col; c < col + w && c < cols; c++)
				tiles[r * cols + c] = (byte) tile;
	}

	public void setTileFlag(int col, int row, boolean isBlocked)
	{
		blocked[row * cols + col] = isBlocked;
	}

	/**
	 * True for a blocked cell and for any point off the map.
	 */
	public boolean isBlocked(int x, int y)
	{
		// Bounds are in pixels. With 16-pixel tiles and 10 columns, x 159 is in the last column
		// and x 160 is off the map.
		if (x < 0 || y < 0 || x >= cols * tileSize || y >= rows * tileSize) return true;
		return blocked[y / tileSize * cols + x / tileSize];
	}

	public int width()
	{
		return cols * tileSize;
	}

	public int height()
	{
		return rows * tileSize;
	}

	/**
	 * Draws the cells in view, camX,camY being the map point at the view's top left.
	 */
	public void paint(Graphics g, int camX, int camY, int viewX, int viewY, int viewW, int viewH)
	{
		// Tile t sits at strip column t % perRow and row t / perRow. With perRow 8, tile 10 is
		// drawn from 2*tileSize across and 1*tileSize down.
		int perRow = tileset.getWidth() / tileSize;
		// Starts at the tile under the camera and stops at the first tile past the view or the
		// map.
		for (int r = Math.max(0, camY / tileSize); r < rows && r * tileSize < camY + viewH; r++)
			for (int c = Math.max(0, camX / tileSize); c < cols && c * tileSize < camX + viewW; c++)
			{
				int t = tiles[r * cols + c];
				DrawUtil.drawRegion(g, tileset, t % perRow * tileSize, t / perRow * tileSize, tileSize, tileSize, 0, viewX + c * tileSize - camX, viewY + r * tileSize - camY);
			}
	}
}
