/*
 * MIDlet that owns the game's shared state and screens. The constructor reads the configuration
 * and screen metrics and shows the splash, startGame sets up the HUD and the network watchdog
 * thread, and static helpers switch screens through a back stack. It also keeps two simple timers,
 * one that gates key input and one for a busy period, plus lastActivity, which holds the time a
 * request was sent or -1 when none is pending.
 */
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Wonder extends MIDlet {

	protected static Display display = null;
	protected static GameCanvas gameCanvas = null;
	private static NetworkWatchdog gameThread = null;
	protected static TileMap loadingScreen = null;
	protected static CellManager world = null;
	protected static short state;
	protected static short previousState;
	protected static MainMenu menuCanvas = null;
	protected static ChatScreen dialog = null;
	protected static MenuScreen panel = null;
	protected static ItemMenu progressView = null;
	protected static WaitForm waitForm = null;
	protected static MessageView messageView = null;
	protected static boolean timerActive = false;
	protected static long timerStart;
	protected static long timerDuration;
	protected static boolean busyFlag = false;
	protected static long busyStart;
	protected static long busyDuration;
	protected static String idPrefix;
	protected static long startTime;
	protected static char timerShortDelay = 1000;
	protected static char busyDelay = 3000;
	protected static Stack screenStack = null;
	protected static short tickMillis = 100;
	protected static short lineHeight = 16;
	/**
	 * Holds the time a wait form was shown, or -1; every screen change resets it.
	 */
	protected static long lastActivity = -1;

	public Wonder() {

		/**
		 * 影像階疊
		 */
		screenStack = new Stack();

		GameConfig.init("http", getAppProperty("pt"), getAppProperty("msisdn"), getAppProperty("sp"));
		// A server property in the application descriptor replaces GameConfig.connectUrl after
		// init.
		if (null != getAppProperty("server")) {
			GameConfig.connectUrl = getAppProperty("server");
		}
		idPrefix = new String("STD-");
		state = Constants.stateMenu;
		previousState = state;
		display = Display.getDisplay(this);

		world = new CellManager();
		menuCanvas = new MainMenu(Constants.gameTitle, (short) List.IMPLICIT, this);

		SplashCanvas splash = new SplashCanvas();
		System.gc();
		gameCanvas = new GameCanvas();

		GameConfig.appName = new StringBuffer().append(System.getProperty("microedition.platform")).append("-").append(Constants.versionString).toString();
		GameConfig.configuration = System.getProperty("microedition.configuration");
		GameConfig.profiles = System.getProperty("microedition.profiles");
		// Screen size and colour count are captured here for Hud.configure in startGame.
		GameConfig.screenWidth = (short) gameCanvas.getWidth();
		GameConfig.screenHeight = (short) gameCanvas.getHeight();
		GameConfig.numColors = (short) display.numColors();
		GameConfig.totalMemory = Runtime.getRuntime().totalMemory();

		progressView = new ItemMenu(Constants.gameTitle, (short) List.IMPLICIT);
		display.setCurrent(splash);
		splash.begin();
	}

	protected void showLoading(short entryCount) {
		System.gc();
		messageView = new MessageView(this);
		display.setCurrent(messageView);
	}

	protected void startGame() {

		startTime = System.currentTimeMillis();
		messageView = null;
		dialog = null;
		System.gc();
		// The view starts one tile up and left of the player, so the world's player must already
		// be placed.
		Hud.configure((short) (world.getPlayer().pixelX - GameConfig.tileWidth),
			(short) (world.getPlayer().pixelY - GameConfig.tileHeight), GameConfig.screenWidth,
			GameConfig.screenHeight, GameConfig.numColors);
		gameThread = new NetworkWatchdog();

		state = Constants.stateGame;
		previousState = state;

		display.setCurrent(gameCanvas);

		gameThread.start();
		gameThread.setPriority(Thread.MAX_PRIORITY);
		lastActivity = -1;
		System.gc();
	}

	protected void destroyGame() {
		if (Constants.stateMenu != state) {
			// Outside the menu, the player's status is sent before the references are dropped and
			// the streams closed.
			world.getPlayer().sendStatus();
		}
		display = null;
		gameCanvas = null;
		gameThread = null;
		loadingScreen = null;
		world = null;
		NetworkClient.closeStreams();
		System.gc();
		notifyDestroyed();
	}

	protected static void showScreen(Displayable nextScreen) {
		lastActivity = -1;
		Displayable current = null;

		try {
			if ((null == nextScreen) || (gameCanvas == nextScreen)) {
				display.setCurrent(gameCanvas);
				dialog = null;
				panel = null;

			} else {

				current = display.getCurrent();

				// The wait form is never pushed, so going back skips it and returns to the screen
				// below it.
				if (current != waitForm) {
					screenStack.push(current);
				}

				display.setCurrent(nextScreen);
			}
		} catch (Exception e) {} finally {
			// Runs in finally, so even a failed switch resumes a paused game.
			if (Constants.statePaused == state) {
				state = Constants.stateGame;
			}
		}
	}

	protected static void popScreen() {
		Displayable previous = null;

		try {
			// Popping an empty stack throws and leaves previous null, which falls back to the game
			// canvas.
			previous = (Displayable) screenStack.pop();
		} catch (Exception e) {}

		if (null == previous) {
			display.setCurrent(gameCanvas);
			dialog = null;
		} else {
			display.setCurrent(previous);
			if (previous == gameCanvas) {
				dialog = null;
			}
		}
		lastActivity = -1;
		waitForm = null;
		System.gc();
	}

	protected static void showWaitForm() {

		sendRequest(false);
	}

	protected static void sendRequest(boolean hide) {

		waitForm = new WaitForm();
		waitForm.setBackVisible(hide);
		showScreen(waitForm);
		// Set after showScreen, which would otherwise reset it to -1.
		lastActivity = System.currentTimeMillis();
	}

	protected static void returnToMenu() {

		lastActivity = -1;
		if (Constants.stateMenu == state) {
			progressView = null;
			System.gc();
			display.setCurrent(menuCanvas);
		} else {
			dialog = null;
			panel = null;
			waitForm = null;
			// Leaving the in-game screens empties the back stack, so a later back can't return to
			// them.
			while (!screenStack.empty()) {
				screenStack.pop();
			}
			System.gc();
			display.setCurrent(gameCanvas);
		}
	}

	protected static void startTimer(char duration) {

		timerStart = System.currentTimeMillis();
		timerDuration = duration;
		timerActive = true;
	}

	/**
	 * @return true 表示目前沒有計時或計時已結束
	 */
	protected static boolean isTimerActive() {
		// Returns false only while a started timer is running: after startTimer(1000), it is false
		// at 400 ms and true from 1000 ms, when it also clears the timer.
		long elapsed;

		if (timerActive) {
			elapsed = System.currentTimeMillis() - timerStart;

			if (elapsed < timerDuration) {
				return false;
			} else {

				timerActive = false;
				return true;
			}

		} else {
			return true;
		}
	}

	protected static void startBusy() {

		busyStart = System.currentTimeMillis();
		busyDuration = busyDelay;
		busyFlag = true;
	}

	/**
	 * Works the opposite way to isTimerActive: true within busyDelay (3000 ms) of startBusy, then
	 * false, and the flag is cleared.
	 */
	protected static boolean isBusy() {
		long elapsed;

		if (busyFlag) {
			elapsed = System.currentTimeMillis() - busyStart;

			if (elapsed < busyDuration) {
				return true;
			} else {
				busyFlag = false;
				return false;
			}

		} else
			return false;
	}

	public void startApp() throws MIDletStateChangeException {}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

}
