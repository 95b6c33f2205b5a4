/*
 * Drives one logged-in session through the game screen's keys. logIn starts the game and logs in
 * once for the whole class. The tests run in name order, a_ to k_, because they share that session
 * and the static peer. Each test opens with GameDriver.home() before it moves the player, presses
 * keys and checks positions, shown views and the commands that GameDriver.received looks for. d_
 * creates the second player that e_ and j_ need, and e_ takes that player off the map again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The keys on the game screen, in one session that walks the village. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /**
     * Null until d_ runs. other(), e_ and j_ read peer.key, so any of them run without d_ first
     * would throw a NullPointerException.
     */
    static GameDriver.Peer peer;

    @BeforeClass
    public static void logIn() throws Exception {
        GameDriver.start();
        GameDriver.login();
    }

    @Test
    public void a_arrowsTurnThenStepAndQueueMoves() throws Exception {
        GameDriver.home();
        GameDriver.assertAt(5, 5);
        // From (5, 5), the first UP press only turns the player, so the move command carries 0 and
        // the position stays. The second press steps to (5, 4) and carries 1, and a poll follows
        // it.
        GameDriver.arrow(Canvas.UP);
        GameDriver.assertAt(5, 5);
        GameDriver.received(Constants.CMD_MOVE, GameDriver.me(), Constants.FACE_UP, 0);
        GameDriver.arrow(Canvas.UP);
        GameDriver.assertAt(5, 4);
        GameDriver.received(Constants.CMD_MOVE, GameDriver.me(), Constants.FACE_UP, 1);
        GameDriver.received(Constants.REQUEST_POLL, GameDriver.me());
    }

    @Test
    public void b_rocksNpcsAndTheMapEdgeBlock() throws Exception {
        GameDriver.home();
        GameDriver.walkTo(5, 2);
        // Trace from (5, 2): UP and, after turning, RIGHT both leave the player at (5, 2). The
        // player then steps left to (4, 2), up to (4, 1) and up to (4, 0). A last UP at row 0
        // stays at (4, 0).
        GameDriver.arrow(Canvas.UP);
        GameDriver.assertAt(5, 2);
        GameDriver.face(Canvas.RIGHT, Constants.FACE_RIGHT);
        GameDriver.arrow(Canvas.RIGHT);
        GameDriver.assertAt(5, 2);
        GameDriver.step(Canvas.LEFT, -1, 0);
        GameDriver.step(Canvas.UP, 0, -1);
        GameDriver.step(Canvas.UP, 0, -1);
        GameDriver.arrow(Canvas.UP);
        GameDriver.assertAt(4, 0);
    }

    @Test
    public void c_theViewFollowsThePlayer() throws Exception {
        GameDriver.home();
        GameDriver.walkTo(5, 5);
        // The offset is read while the player stands at (5, 5), so the wait passes only once the
        // walk to row 13 has scrolled the view further down. The walk back leaves the player at
        // (5, 5) again.
        short top = Hud.offsetY;
        GameDriver.walkTo(5, 13);
        GameDriver.waitFor("the view to scroll", () -> Hud.offsetY > top);
        GameDriver.walkTo(5, 5);
    }

    @Test
    public void d_otherPlayersArePlacedMovedNamedAndRemoved() throws Exception {
        GameDriver.home();
        peer = new GameDriver.Peer();
        // The name check compares the two chars from index 1 of nameBuffer, so the char at index 0
        // is never compared.
        GameDriver.waitFor("the other player", () -> null != other() && 5 == other().gridX
            && "玩家".equals(new String(other().nameBuffer, 1, 2)));
        peer.send(Constants.CMD_MOVE, peer.key, Constants.DIR_DOWN, 1);
        GameDriver.waitFor("the other player to move", () -> 6 == other().gridY);
        GameDriver.key(Canvas.KEY_NUM7);
        assertTrue(Wonder.isBusy());
    }

    private static SpriteActor other() {
        // Starts at index 1, so cell 0 is never returned. It gives the first visible cell holding
        // the peer's key, or null if there is none. The same call serves the wait for the peer to
        // arrive in d_ and the wait for it to leave in e_.
        for (short i = 1; i < Wonder.world.cells.size; i++) {
            SpriteActor a = Wonder.world.cells.getUnit(i);
            if (a.key == peer.key && Constants.ACTOR_VISIBLE == a.actorState) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void e_interactWithAPlayerOffersTheFriendMenuWithPk() throws Exception {
        GameDriver.home();
        GameDriver.walkTo(5, 5);
        GameDriver.face(Canvas.DOWN, Constants.FACE_DOWN);
        GameDriver.key(Canvas.KEY_NUM1);
        GameDriver.shows(Wonder.progressView);
        // The int cast is needed: concatenating a char appends the character itself, not its
        // number. For key 102 the row must read 玩家102.
        assertEquals("玩家" + (int) peer.key + "|", GameDriver.rows(Wonder.progressView));
        GameDriver.press("PK");
        GameDriver.received(Constants.CODE_PK, GameDriver.me(), peer.key);
        GameDriver.waitFor("the PK refusal", () -> GameDriver.current() instanceof ChatScreen);
        GameDriver.home();
        // Once the peer sends its status command, the test waits until no visible cell holds its
        // key.
        peer.send(Constants.CMD_STATUS, peer.key);
        GameDriver.waitFor("the other player to leave", () -> null == other());
    }

    @Test
    public void f_npcIntroShowsWhenFacedAndKeyZeroSwitchesItOff() throws Exception {
        GameDriver.home();
        GameDriver.walkTo(3, 3);
        GameDriver.face(Canvas.UP, Constants.FACE_UP);
        GameDriver.key(Canvas.KEY_NUM3);
        GameDriver.shows(Wonder.progressView);
        // startsWith is used because more rows may follow the intro line.
        assertTrue(GameDriver.rows(Wonder.progressView).startsWith("村长：有问题就来问我|"));
        GameDriver.home();
        GameDriver.key(Canvas.KEY_NUM0);
        GameDriver.face(Canvas.LEFT, Constants.FACE_LEFT);
        GameDriver.face(Canvas.UP, Constants.FACE_UP);
        GameDriver.menu("消息记录(键3)");
        GameDriver.shows(Wonder.progressView);
        assertTrue(GameDriver.rows(Wonder.progressView).startsWith("关闭NPC介绍|"));
        GameDriver.home();
        GameDriver.key(Canvas.KEY_NUM0);
    }

    @Test
    public void g_interactWithNpcsByTheirFlags() throws Exception {
        GameDriver.home();
        GameDriver.key(Canvas.KEY_NUM1);
        GameDriver.received(Constants.CMD_CHAT, GameDriver.me(), 1, 1, 0);
        GameDriver.waitFor("the elder's dialog", () -> GameDriver.current() instanceof ChatScreen);
        GameDriver.home();
        GameDriver.walkTo(6, 3);
        GameDriver.face(Canvas.UP, Constants.FACE_UP);
        GameDriver.key(Canvas.KEY_NUM1);
        GameDriver.waitFor("the shop", () -> GameDriver.rows(Wonder.progressView).startsWith("木剑 50金|"));
        GameDriver.shows(Wonder.progressView);
        GameDriver.home();
        GameDriver.walkTo(8, 6);
        GameDriver.face(Canvas.DOWN, Constants.FACE_DOWN);
        GameDriver.key(Canvas.KEY_NUM1);
        GameDriver.shows(Wonder.menuCanvas);
        assertEquals("同NPC交谈|战斗|", GameDriver.rows(Wonder.menuCanvas));
        GameDriver.home();
    }

    @Test
    public void h_aMapMarkerMovesToTheOtherMapAndBackFromTheCache() throws Exception {
        GameDriver.home();
        GameDriver.walkTo(16, 5);
        GameDriver.key(Canvas.KEY_NUM1);
        assertEquals("去往森林|", GameDriver.rows(Wonder.menuCanvas));
        GameDriver.pick("去往森林");
        GameDriver.received(Constants.CMD_POSITION, GameDriver.me(), 16, 5, 1);
        // After the move, the forest must be map 2 with the player at (2, 5). One step left
        // reaches (1, 5), where key 1 offers the way back. The return must land on map 1 at (15,
        // 5).
        GameDriver.waitFor("the forest", () -> GameDriver.current() == Wonder.gameCanvas && 2 == Constants.mapId);
        GameDriver.assertAt(2, 5);
        GameDriver.step(Canvas.LEFT, -1, 0);
        GameDriver.key(Canvas.KEY_NUM1);
        GameDriver.pick("去往新手村");
        GameDriver.received(Constants.CMD_POSITION, GameDriver.me(), 1, 5, 0);
        GameDriver.waitFor("the village", () -> GameDriver.current() == Wonder.gameCanvas && 1 == Constants.mapId);
        GameDriver.assertAt(15, 5);
        assertEquals(20, Wonder.loadingScreen.cols);
        // only the keys of maps stored match: a map with key 0 is not one of them
        assertFalse(MapStore.findKey((char) 0));
    }

    @Test
    public void i_keyNineCyclesTheHudLine() throws Exception {
        GameDriver.home();
        // phase is a private static field, so it is reached by reflection and read with a null
        // instance. getChar requires the field to be a char. The expected values 1, 2, 0 hold only
        // if phase is 0 when the test begins, and after three presses it is back at that value.
        java.lang.reflect.Field phase = Hud.class.getDeclaredField("phase");
        phase.setAccessible(true);
        for (int expected : new int[] {1, 2, 0}) {
            GameDriver.key(Canvas.KEY_NUM9);
            assertEquals(expected, phase.getChar(null));
        }
    }

    @Test
    public void j_starShowsTheFriendList() throws Exception {
        GameDriver.home();
        GameDriver.key(Canvas.KEY_STAR);
        GameDriver.shows(Wonder.progressView);
        GameDriver.press("添加好友");
        GameDriver.fill("玩家" + (int) peer.key);
        GameDriver.press("确定");
        // The wait for size 1 assumes the friend table was empty before this test. Deleting the
        // friend empties it again.
        GameDriver.waitFor("the new friend", () -> WorldScreen.friendTable.size() == 1);
        GameDriver.key(Canvas.KEY_STAR);
        // The single row must carry the (离线) mark after the added player's name.
        assertEquals("玩家" + (int) peer.key + "(离线)|", GameDriver.rows(Wonder.progressView));
        GameDriver.choose("玩家");
        GameDriver.press("删除好友");
        GameDriver.waitFor("the friend to go", () -> WorldScreen.friendTable.isEmpty());
    }

    @Test
    public void k_fireOpensTheGameMenu() throws Exception {
        GameDriver.home();
        // key() takes a key code, so the FIRE game action is first mapped through
        // Canvas.getKeyCode.
        GameDriver.key(Wonder.gameCanvas.getKeyCode(Canvas.FIRE));
        GameDriver.shows(Wonder.menuCanvas);
        // startsWith is used because the game menu may list more entries after the first four.
        assertTrue(GameDriver.rows(Wonder.menuCanvas).startsWith("玩家状态|地图频道|世界频道|在线人数|"));
    }
}
