/*
 * Game screen that turns key presses into player actions and redraws every frame. paint clears to
 * black, draws the map, refreshes the actors and overlays the HUD. showNotify and hideNotify
 * switch Wonder.state between game and paused.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

	protected boolean keyHeld = false;
	protected short lastKey;
	/**
	 * Guards paint against re-entry; it is reset on the normal path and in the catch, so one
	 * failed frame doesn't block later ones.
	 */
	private boolean painting = false;

	protected GameCanvas() {
		try {
			lastKey = Constants.noKey;
		} catch (Exception e) {}
	}

	public void paint(Graphics g) {
		try {
			if (!painting) {
				painting = true;
				Painter.setGraphics(g);

				// A held key is applied again on every frame, so the player keeps moving until
				// keyReleased clears the flag.
				if (true == keyHeld) {
					Wonder.world.applyToPlayer(lastKey);
				}
				Painter.setColor((short) 0, (short) 0, (short) 0);
				Painter.fillRect((short) 0, (short) 0, GameConfig.screenWidth, GameConfig.screenHeight);
				Wonder.loadingScreen.drawVisible();
				Wonder.world.refreshCells();
				Hud.draw();

				painting = false;
			}
		} catch (Exception e1) {
			painting = false;
		}
	}

	public void keyReleased(int kc) {
		keyHeld = false;
	}

	public void keyPressed(int kc) {
		short key;

		// Wonder.isTimerActive returns false while a timer runs, so presses are dropped until it
		// runs out.
		if (!Wonder.isTimerActive()) {
			return;
		} else {
			key = (short) getGameAction(kc);
			lastKey = key;
			keyHeld = true;
			if (Constants.actionNone == key) {
				keyHeld = false;
			}
		}

		// Star, pound and some digit keys replace the game action with a command code, but keyHeld
		// keeps the value the game action gave it.
		switch (kc) {
			case Canvas.KEY_STAR:
				key = Constants.KEY_FRIENDS;
				break;
			case Canvas.KEY_POUND:
				key = Constants.KEY_OTHER;
				break;
			case '0':
				key = Constants.KEY_TOGGLE_NPC;
				break;
			case '1':
				key = Constants.KEY_INTERACT;
				break;
			case '3':
				key = Constants.KEY_FLUSH;
				break;
			case '7':
				key = Constants.KEY_BUSY;
				break;
			case '9':
				key = Constants.KEY_NEXT_PHASE;
				break;
		}

		Wonder.world.applyToPlayer(key);
	}

	public void showNotify() {
		if (Constants.STATUS_NO_NETWORK != Wonder.state) {
			Wonder.state = Constants.stateGame;
		}
	}

	public void hideNotify() {
		if (Constants.stateGame == Wonder.state) {
			Wonder.state = Constants.statePaused;
		}
	}
}
