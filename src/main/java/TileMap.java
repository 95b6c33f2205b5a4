/*
 * Holds a grid of tile indices, stored row first, together with its pixel size and screen offset,
 * and draws it through the shared tileImages array. drawVisible picks only the rows and columns
 * under the Hud view, and uses the view offset to find the first tile and the sub-tile shift.
 */
import javax.microedition.lcdui.Image;

public class TileMap {

	protected short offsetX = 0;

	protected short offsetY = 0;

	protected short heightPx;

	protected short widthPx;

	protected short rows;

	protected short cols;

	protected byte[][] tiles;

	protected char[] nameBuffer;

	protected char[] labelBuffer;

	protected static Image[] tileImages;

	public TileMap(short cols, short rows) {
		this.rows = rows;
		this.cols = cols;
		tiles = new byte[rows][cols];
		widthPx = (short) (cols * GameConfig.tileWidth);
		heightPx = (short) (rows * GameConfig.tileHeight);
		nameBuffer = new char[21]; 
		labelBuffer = new char[101]; 
	}

	protected void drawVisible() {
		try {
			// Only the tiles inside the view (plus one partial row/column) are drawn
			short rowStart;
			short rowHeight;
			short drawY;
			// A map no taller than the view is drawn whole, starting at its own offset.
			if (rows <= Hud.rows) {
				rowStart = 0;
				rowHeight = rows;
				drawY = offsetY;
			} else {
				// With 16-pixel tiles, offsetY 0 and Hud.offsetY 40, rowStart is 2 and drawY is -8
				// (Java's remainder keeps the sign), so the first row starts 8 pixels above the
				// view. One extra row covers that partial tile and is clamped at the map's last
				// row.
				rowStart = (short) ((Hud.offsetY - offsetY) / GameConfig.tileHeight);
				drawY = (short) ((offsetY - Hud.offsetY) % GameConfig.tileHeight);
				rowHeight = (short) (Hud.rows + 1);
				if (rowStart + rowHeight > rows)
					rowHeight = (short) (rows - rowStart);
			}

			short colStart;
			short colWidth;
			short drawX;
			if (cols <= Hud.cols) {
				colStart = 0;
				colWidth = cols;
				drawX = offsetX;
			} else {
				colStart = (short) ((Hud.offsetX - offsetX) / GameConfig.tileWidth);
				drawX = (short) ((offsetX - Hud.offsetX) % GameConfig.tileWidth);
				colWidth = (short) (Hud.cols + 1);
				if (colStart + colWidth > cols)
					colWidth = (short) (cols - colStart);
			}
			short resetX = drawX;
			for (short y = 0; y < rowHeight; y++) {
				for (short x = 0; x < colWidth; x++) {
					// Each byte in tiles indexes tileImages; any exception silently ends drawing
					// for this frame.
					Painter.drawImage(tileImages[tiles[rowStart + y][colStart + x]], drawX, drawY);
					drawX += GameConfig.tileWidth;
				}
				drawY += GameConfig.tileHeight;
				drawX = resetX;
			}
		} catch (Exception e) {}
	}

}
