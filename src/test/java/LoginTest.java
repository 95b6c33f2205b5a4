/*
 * Walks through the user agreement in one session: going back, a login the server refuses, a
 * network failure while the server is stopped, and finally a successful login. The test ends by
 * painting the map and checking its name and one blocked tile.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The user agreement, the login exchange and what a failed login shows. */
public class LoginTest {
    @Test
    public void agreementBackErrorsAndLogin() throws Exception {
        GameDriver.start();
        GameDriver.pick("进入游戏");
        GameDriver.waitFor("the agreement", () -> GameDriver.current() instanceof MessageView);
        // The agreement form holds only the agreement text.
        assertEquals(Constants.userAgreement + "|", GameDriver.text((MessageView) GameDriver.current()));
        GameDriver.press("返回");
        GameDriver.shows(Wonder.menuCanvas);

        // With loginRefusal set, the server's refusal text ends up as the last line on the form.
        GameDriver.server.loginRefusal = "服务器维护中";
        GameDriver.pick("进入游戏");
        GameDriver.press("同意");
        GameDriver.waitFor("the server's message", () -> GameDriver.text((MessageView) GameDriver.current()).endsWith("服务器维护中|"));
        againAfterBack();

        GameDriver.server.loginRefusal = null;
        GameDriver.server.stop();
        GameDriver.press("同意");
        // With the server stopped, three connection attempts are shown before the failure text.
        GameDriver.waitFor("the network failure", () -> GameDriver.text((MessageView) GameDriver.current())
            .equals("连接中,请等待...\n\r|连接尝试中...|连接尝试中...|连接尝试中...|无法连接网络!请检查你的网络设置，参考游戏帮助。|"));
        againAfterBack();

        // The server restarts on the same port because the MIDlet's address was fixed in the JAD.
        GameDriver.server.start(GameDriver.server.port());
        // login skips the menu pick here because the agreement is already showing.
        GameDriver.login();
        assertNotNull(Hud.grid);
        GameDriver.assertAt(5, 5);
        // a paint before the map has come fails; the next one draws the map's tiles
        TileMap map = Wonder.loadingScreen;
        Image screen = Image.createImage(Wonder.gameCanvas.getWidth(), Wonder.gameCanvas.getHeight());
        GameDriver.onDisplay(() -> {
            Wonder.loadingScreen = null;
            Wonder.gameCanvas.paint(screen.getGraphics());
            Wonder.loadingScreen = map;
            Wonder.gameCanvas.paint(screen.getGraphics());
        });
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 2, screen.getHeight() / 2, 1, 1);
        // The pixel at x = 2, halfway down, must be grey 0x808080 once the map has been drawn.
        assertEquals(0x808080, pixel[0] & 0xffffff);
        assertEquals("新手村", new String(Wonder.loadingScreen.nameBuffer, 1, Wonder.loadingScreen.nameBuffer[0]));
        // Tile [7][2] must be above MAX_PASSABLE, which means it cannot be walked on.
        assertEquals(1, Wonder.loadingScreen.tiles[7][2] > Constants.MAX_PASSABLE ? 1 : 0);
    }

    /** 返回 on a failed login brings the agreement back, ready for 同意 again. */
    private static void againAfterBack() throws Exception {
        GameDriver.press("返回");
        GameDriver.waitFor("the agreement again", () -> GameDriver.text((MessageView) GameDriver.current())
            .equals(Constants.userAgreement + "|") && null != GameDriver.command(GameDriver.current(), "同意"));
    }
}
