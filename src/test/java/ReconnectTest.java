/*
 * Logs in, stops the server so the next move's post fails, then restarts it. It expects a
 * reconnect request and the player placed again at (5,5). Exiting then sends the status packet and
 * clears the display.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A lost connection, then exit from the game, which queues the player's own packet. */
public class ReconnectTest {
    @Test
    public void failedPostsReconnectThenExitSendsTheOwnPacket() throws Exception {
        GameDriver.start();
        GameDriver.login();
        GameDriver.server.stop();
        // One move is enough to make the client post and find the connection lost.
        GameDriver.arrow(Canvas.UP);
        GameDriver.waitFor("the lost connection", () -> Constants.STATE_CONNECTION_LOST == Wonder.state);
        GameDriver.server.start(GameDriver.server.port());
        GameDriver.received(Constants.REQUEST_RECONNECT, GameDriver.me());
        GameDriver.waitFor("the player placed again", () -> Constants.stateGame == Wonder.state);
        GameDriver.assertAt(5, 5);

        char me = GameDriver.me();
        GameDriver.menu("退出游戏");
        GameDriver.received(Constants.CMD_STATUS, me);
        assertNull(Wonder.display);
    }
}
