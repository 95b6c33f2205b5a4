import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

	protected boolean keyHeld = false;
	protected short lastKey;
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

				if (true == keyHeld) {
					Wonder.world.applyToPlayer(lastKey);
				}
				Painter.setColor((short) 0, (short) 0, (short) 0);
				Painter.fillRect((short) 0, (short) 0, GameConfig.fontHeight, GameConfig.lineSpacing);
				Wonder.loadingScreen.drawVisible();
				Wonder.world.refreshCells();
				Hud.draw();

				painting = false;
			}
		} catch (Exception e1) {}
	}

	public void keyReleased(int kc) {
		keyHeld = false;
	}

	public void keyPressed(int kc) {
		short key;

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

		switch (kc) {
			case Canvas.KEY_STAR:
				key = Constants.keyStar;
				break;
			case Canvas.KEY_POUND:
				key = Constants.keyHash;
				break;
			case '0':
				key = Constants.key0;
				break;
			case '1':
				key = Constants.key1;
				break;
			case '3':
				key = Constants.key3;
				break;
			case '7':
				key = Constants.key7;
				break;
			case '9':
				key = Constants.key9;
				break;
		}

		Wonder.world.applyToPlayer(key);
	}

	public void showNotify() {
		if (Constants.stateLoading != Wonder.state) {
			Wonder.state = Constants.stateGame;
		}
	}

	public void hideNotify() {
		if (Constants.stateGame == Wonder.state) {
			Wonder.state = Constants.statePaused;
		}
	}
}
