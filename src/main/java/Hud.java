/*
 * Keeps a scrolling viewport over the map and draws the on-screen status. configure sizes the view
 * in tiles once the player exists, clampView snaps the view around the player, and the scroll
 * methods follow the player one step at a time. draw overlays a rotating text line plus stamina
 * and mana bars on every frame. All state is static and shared with the painting and message code.
 */
import java.util.Calendar;

public class Hud {
	public static short offsetX;
	public static short offsetY;
	public static short viewWidth;
	public static short viewHeight;
	public static short step;
	public static short cols;
	public static short rows;
	private static short halfW;
	private static short halfH;
	private static byte layout;
	private static boolean largeLayout;
	public static MessageRenderer grid;
	private static char phase;
	public static Calendar clock;
	private static short labelX;
	private static short barY;

	public static void configure(short originX, short originY, short screenW, short screenH, short numColors) {

		phase = 0;

		offsetX = originX;
		offsetY = originY;
		viewWidth = screenW;
		viewHeight = screenH;
		cols = (short) (viewWidth / GameConfig.tileWidth);
		rows = (short) (viewHeight / GameConfig.tileHeight);
		// Pixel distance to the middle of the centre column; for example, width 176 with 16-pixel
		// tiles gives cols 11 and halfW 5*16+8 = 88. Scrolling starts only once the player passes
		// this line.
		halfW = (short) ((((cols - 1) / 2) * GameConfig.tileWidth) + (GameConfig.tileWidth / 2));
		halfH = (short) ((((rows - 1) / 2) * GameConfig.tileHeight) + (GameConfig.tileHeight / 2));

		// Landscape screens wider than 120 pixels get the large layout, taller ones the grid
		// layout, and narrow ones the small layout.
		if (viewWidth > 120) {
			if (viewWidth > viewHeight) {
				layout = Constants.layoutLarge;
			} else {
				layout = Constants.layoutGrid;
			}
		} else {
			layout = Constants.layoutSmall;

		}

		if (numColors > 2) {
			largeLayout = true;
		} else {
			largeLayout = false;
		}

		grid = new MessageRenderer();
		grid.setOffset((char) viewHeight);

		// The world's player must already exist; the view scrolls by the player's own step, so it
		// keeps pace.
		step = Wonder.world.getPlayer().moveStep;

		labelX = (short) 12;
		barY = (short) (Painter.font.getHeight() + 2);
	}

	public static void nextPhase() {
		phase++;
		if (phase > 2) {
			phase = 0;
		}
	}

	public static void draw() {
		try {
			grid.drawPending();

			// Each text is drawn twice, first black one pixel down and right, then white, to give
			// a shadow.
			if (0 == phase) {
				Painter.setColor((short) 0, (short) 0, (short) 0);
				Painter.drawChars(Wonder.loadingScreen.nameBuffer, (short) 1,
					(short) Wonder.loadingScreen.nameBuffer[0],
					(short) (Wonder.lineHeight + 1), 1);
				Painter.setColor((short) 255, (short) 255, (short) 255);
				Painter.drawChars(Wonder.loadingScreen.nameBuffer, (short) 1,
					(short) Wonder.loadingScreen.nameBuffer[0], Wonder.lineHeight,
					0);
			} else if (1 == phase) {

				clock = Calendar.getInstance();

				// Calendar.MONTH is zero-based, hence +1; fields are not padded, so 9:05 shows as
				// 9:5.
				String date = new StringBuffer().append(String.valueOf(clock.get(Calendar.MONTH)+ 1))
					.	append("-")
					.	append(String.valueOf(clock.get(Calendar.DAY_OF_MONTH)))
					.	append(" ")
					.	append(String.valueOf(clock.get(Calendar.HOUR_OF_DAY)))
					.	append(":")
					.	append(String.valueOf(clock.get(Calendar.MINUTE)))
				.	toString();

				Painter.setColor((short) 0, (short) 0, (short) 0);
				Painter.drawText(date, (short) (Wonder.lineHeight + 1),
					(short) 1);
				Painter.setColor((short) 255, (short) 255, (short) 255);
				Painter.drawText(date, Wonder.lineHeight, (short) 0);

			} else {

				// Counts whole minutes since startGame: 150000 ms elapsed shows 2.
				String str = new StringBuffer().append("已上线：").append(
					(System.currentTimeMillis() - Wonder.startTime) / 60000)
					.append("分钟").toString();

				Painter.setColor((short) 0, (short) 0, (short) 0);
				Painter.drawText(str, (short) (Wonder.lineHeight + 1),
					(short) 1);
				Painter.setColor((short) 255, (short) 255, (short) 255);
				Painter.drawText(str, Wonder.lineHeight, (short) 0);
			}

			Painter.setColor((short) 255, (short) 0, (short) 0);
			Painter.fillArc((short) 1, barY, (short) 10, (short) 10, (short) 120,
				(short) -70);
			Painter.setColor((short) 0, (short) 0, (short) 255);
			Painter
				.fillArc((short) 1, (short) (barY + 5), (short) 10, (short) 10,
					(short) 120, (short) -70);
			Painter.setColor((short) 255, (short) 255, (short) 255);
			Painter.drawRect(labelX, barY, 30, 3);
			Painter.setColor((short) 255, (short) 0, (short) 0);

			// The fill is 30 pixels scaled by the ratio, so stamina 45 of 90 fills 15; a zero
			// maximum skips the fill to avoid dividing by zero.
			if (0 != WorldScreen.staminaMax) {
				Painter.fillRect((short) (labelX + 1), (short) (barY + 1),
					(short) (30 * WorldScreen.stamina / WorldScreen.staminaMax),
					(short) 2);
			}
			Painter.setColor((short) 255, (short) 255, (short) 255);
			Painter.drawRect(labelX, (short) (barY + 5), 30, 3);
			Painter.setColor((short) 0, (short) 0, (short) 255);
			if (0 != WorldScreen.manaMax) {
				Painter.fillRect((short) (labelX + 1), (short) (barY + 6),
					(short) (30 * WorldScreen.mana / WorldScreen.manaMax),
					(short) 2);
			}

		} catch (Exception e) {

		}

	}

	protected static void clampView() {
		// Starts one tile up and left of the player, pins the view to the far map edge if it would
		// run past it, then to 0 if that gives a negative offset.
		offsetX = (short) (Wonder.world.getPlayer().pixelX - GameConfig.tileWidth);
		offsetY = (short) (Wonder.world.getPlayer().pixelY - GameConfig.tileHeight);
		if ((offsetX + viewWidth) >= Wonder.loadingScreen.widthPx) {
			offsetX = (short) (Wonder.loadingScreen.widthPx - (cols * GameConfig.tileWidth));
		}
		if (offsetX < 0) {
			offsetX = 0;
		}
		if ((offsetY + viewHeight) >= Wonder.loadingScreen.heightPx) {
			offsetY = (short) (Wonder.loadingScreen.heightPx - (rows * GameConfig.tileHeight));
		}
		if (offsetY < 0) {
			offsetY = 0;
		}
	}

	protected static void scrollUp() {
		// Scrolls back only while the player is at or above the centre row and the view is still
		// below the map's top offset.
		if (offsetY + halfH >= Wonder.world.getPlayer().pixelY && offsetY > Wonder.loadingScreen.offsetY) {
			offsetY -= step;
		}
	}

	protected static void scrollRight() {
		// Scrolls only after the player crosses the centre column. ceiling is the largest offset
		// that keeps the view inside the map, so a map no wider than the view never scrolls.
		if ((offsetX + halfW) <= Wonder.world.getPlayer().pixelX) {
			short ceiling = (short) ((Wonder.loadingScreen.offsetX +
				Wonder.loadingScreen.widthPx) - viewWidth);
			if (ceiling > 0) {
				if (offsetX < ceiling) {
					offsetX += step;
				}
			}
		}
	}

	protected static void scrollDown() {
		if ((offsetY + halfH) <= Wonder.world.getPlayer().pixelY) {
			short ceiling = (short) ((Wonder.loadingScreen.offsetY +
				Wonder.loadingScreen.heightPx) - viewHeight);
			if (ceiling > 0) {
				if (offsetY < ceiling) {
					offsetY += step;
				}
			}
		}
	}

	protected static void scrollLeft() {
		if (((offsetX + halfW) >= Wonder.world.getPlayer().pixelX) &&
			(offsetX > Wonder.loadingScreen.offsetX)) {
			offsetX -= step;
		}
	}
}
