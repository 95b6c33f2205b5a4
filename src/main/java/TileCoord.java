/**
 * Turns a cell index into pixel x,y on a grid of width-by-height cells, cellsPerRow across.
 */
public class TileCoord {

	public char x;
	public char y;
	public short width;
	public short height;

	public TileCoord(short w, short h) {
		width = w;
		height = h;
	}

	public void locate(short cell) {
		y = (char) ((cell / GameConfig.cellsPerRow) * height);
		x = (char) ((cell % GameConfig.cellsPerRow) * width);
	}
}
