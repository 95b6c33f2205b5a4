import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static wrapper over one Graphics. setGraphics must be called before any drawing.
 */
public class Painter {

	private static Graphics graphics;

	protected static Font font = Font.getDefaultFont();

	protected Painter() {}

	protected static void playAlert() {
		if (GameConfig.effectsEnabled)
			AlertType.INFO.playSound(Wonder.display);
	}

	protected static void setGraphics(Graphics g) {
		graphics = g;
	}

	protected static void setColor(short r, short g, short b) {
		graphics.setColor(r, g, b); 
	}

	protected static void drawChars(char[] data, short start, short count, int x, int y) {
		// All text and images are anchored at their top-left corner.
		graphics.drawChars(data, start, count, x, y, Graphics.LEFT | Graphics.TOP); 
	}

	protected static void drawText(String text, short x, short y) {
		graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP); 
	}

	protected static void fillArc(short x, short y, short width, short height, short arc, short angle) {
		graphics.fillArc(x, y, width, height, arc, angle); 
	}

	protected static void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height); 
	}

	protected static void fillRect(short x, short y, short width, short height) {
		graphics.fillRect(x, y, width, height); 
	}

	protected static void drawImage(Image image, short x, short y) {
		graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP); 
	}

	protected static void setClip(short x, short y, short width, short height) {
		graphics.setClip(x, y, width, height);
	}

	// Draws one frame of a sprite sheet by clipping to the frame and offsetting the image
	protected static void drawFrame(Image image, TileCoord point, short x, short y) {
		// A 16x16 frame at (32,16) drawn at (100,50) clips to (100,50,16,16) and places the sheet
		// at (68,34).
		graphics.setClip(x, y, point.width, point.height);
		graphics.drawImage(image, x - point.x, y - point.y, Graphics.LEFT | Graphics.TOP);
		// Afterwards the clip is a fixed screen-sized rectangle at the origin. Later
		// draws outside it are cut off until setClip is called.
		graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); 
	}

}
