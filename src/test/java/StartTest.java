/*
 * Runs the title flow from start to end. GameDriver.start() runs on its own thread while the test
 * waits for the splash canvas, and start must take at least three seconds before the menu shows
 * its four rows. Help and about each open a ChatScreen with their constant text, 返回 goes back, and
 * 退出游戏 must clear Wonder.display.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The title menu: the splash screens, help, about and exit. */
public class StartTest {
    @Test
    public void splashesThenTitleMenuWithHelpAboutAndExit() throws Exception {
        long t0 = System.currentTimeMillis();
        Thread run = new Thread(() -> {
            try {
                GameDriver.start();
            } catch (Exception e) {
                // An exception here ends only this thread, and join still returns, so a failed
                // start shows up in the assertions that follow.
                throw new RuntimeException(e);
            }
        });
        run.start();
        GameDriver.waitFor("the splash", () -> GameDriver.current() instanceof SplashCanvas);
        run.join();
        assertTrue(System.currentTimeMillis() - t0 >= 3000);
        assertEquals("进入游戏|游戏帮助|关于|退出游戏|", GameDriver.rows(Wonder.menuCanvas));

        GameDriver.pick("游戏帮助");
        GameDriver.waitFor("the help", () -> GameDriver.current() instanceof ChatScreen);
        assertEquals(Constants.helpText + "|", GameDriver.text((ChatScreen) GameDriver.current()));
        GameDriver.press("返回");
        GameDriver.shows(Wonder.menuCanvas);
        GameDriver.pick("关于");
        GameDriver.waitFor("the about text", () -> GameDriver.current() instanceof ChatScreen);
        assertEquals(Constants.testVersion + "|", GameDriver.text((ChatScreen) GameDriver.current()));
        GameDriver.press("返回");

        GameDriver.pick("退出游戏");
        GameDriver.waitFor("the MIDlet to end", () -> null == Wonder.display);
    }
}
