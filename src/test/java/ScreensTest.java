/*
 * Tests screens that the server opens: NPC dialogs, a shop, pets, private chat, giving items, a
 * battle and the network-failure wait form. One login and one Peer, a second player, are shared
 * across tests a_ to f_, which run in name order. The peer's private message from b is looked up
 * again in c, so the order matters. NPC tests walk next to a tile, face it and press 1 to talk.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens that the server opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    static GameDriver.Peer peer;

    @BeforeClass
    public static void logIn() throws Exception {
        GameDriver.start();
        GameDriver.login();
        peer = new GameDriver.Peer();
    }

    @Test
    public void a_npcDialogOptionsAndAnAnswer() throws Exception {
        // (3,3) is the tile below the village chief, so facing up and pressing 1 talks to him.
        GameDriver.walkTo(3, 3);
        GameDriver.face(Canvas.UP, Constants.FACE_UP);
        GameDriver.key(Canvas.KEY_NUM1);
        MenuTest.dialogSays("村长:勇士，你要做什么？|");
        GameDriver.press("问题:回答问题");
        MenuTest.dialogSays("问题:回答问题|");
        GameDriver.press("确定");
        // The trailing 2 counts the two chars of the chosen option's text.
        GameDriver.received(Constants.CMD_CHAT, GameDriver.me(), 1, 1, 2, '问', '题');
        MenuTest.dialogSays("村长:村子的东边是什么地方？|回答：|");
        GameDriver.fill("森林");
        GameDriver.press("发送");
        MenuTest.dialogSays("村长:答对了！奖励100金钱|");
        GameDriver.home();
        GameDriver.key(Canvas.KEY_NUM1);
        GameDriver.press("任务:领取任务");
        GameDriver.press("确定");
        MenuTest.dialogSays("村长:去森林打败野狼吧|");
        GameDriver.home();
    }

    @Test
    public void b_aPrivateMessageOpensAChatWithAddFriend() throws Exception {
        // The peer sends a private chat addressed to this player's key, which opens a chat screen
        // here.
        peer.send(Constants.CMD_CHAT, peer.key, 0, GameDriver.me(), 2, '你', '好');
        MenuTest.dialogSays(Constants.TEXT_PREFIX_FIRST + "玩家" + (int) peer.key + ":你好|");
        GameDriver.press("加为好友");
        // friendTable is keyed by the peer's key boxed as an Integer.
        GameDriver.waitFor("the new friend", () -> WorldScreen.friendTable.containsKey(new Integer(peer.key)));
        GameDriver.home();
    }

    @Test
    public void c_shopPetQueryAndChatLists() throws Exception {
        GameDriver.walkTo(6, 3);
        GameDriver.face(Canvas.UP, Constants.FACE_UP);
        GameDriver.key(Canvas.KEY_NUM1);
        GameDriver.choose("铁剑");
        GameDriver.press("查询");
        MenuTest.dialogSays("铁剑：价格120，威力12|");
        GameDriver.home();
        GameDriver.key(Canvas.KEY_NUM1);
        GameDriver.choose("铁剑");
        GameDriver.press("买进");
        MenuTest.dialogSays("买进了铁剑|");
        GameDriver.home();

        GameDriver.walkTo(8, 3);
        GameDriver.face(Canvas.UP, Constants.FACE_UP);
        GameDriver.key(Canvas.KEY_NUM1);
        GameDriver.choose("小狗");
        GameDriver.press("卸装备");
        MenuTest.dialogSays("小狗的装备已卸下|");
        GameDriver.home();

        GameDriver.menu("玩家状态");
        GameDriver.pick("未完成的任务");
        GameDriver.choose("打败森林里的野狼");
        GameDriver.press("查询");
        MenuTest.dialogSays("任务：打败森林里的野狼|");
        GameDriver.home();

        GameDriver.menu("查收最新私人留言");
        // The message list row starts with the first prefix, as the private message arrived in b.
        GameDriver.choose(Constants.TEXT_PREFIX_FIRST + "玩家");
        GameDriver.press("选择");
        MenuTest.dialogSays(Constants.TEXT_PREFIX_FIRST + "玩家" + (int) peer.key + ":你好|");
        GameDriver.home();
    }

    @Test
    public void d_giveItemPicksFromTheBag() throws Exception {
        // The star key opens the friends list, where the peer added in b is listed.
        GameDriver.key(Canvas.KEY_STAR);
        GameDriver.choose("玩家");
        GameDriver.press("传物品");
        // Giving an item queries the bag with an extra zero char after the key.
        GameDriver.received(Constants.MENU_BAG, GameDriver.me(), 0);
        GameDriver.choose("药水");
        GameDriver.press("选择");
        MenuTest.dialogSays("把药水给了玩家" + (int) peer.key + "|");
        GameDriver.home();
    }

    @Test
    public void e_battleFightItemsAndEscape() throws Exception {
        GameDriver.walkTo(8, 6);
        GameDriver.face(Canvas.DOWN, Constants.FACE_DOWN);
        GameDriver.key(Canvas.KEY_NUM1);
        GameDriver.pick("战斗");
        GameDriver.received(Constants.SCREEN_BATTLE, GameDriver.me(), 3, 0);
        MenuTest.dialogSays("守卫出现了|请选择行动|你的当前体力：100内力：50|");
        GameDriver.press("物品");
        // The battle's item list is empty at this point.
        GameDriver.waitFor("no item to use", () -> 0 == ((javax.microedition.lcdui.List) GameDriver.current()).size());
        GameDriver.press("返回");
        GameDriver.press("战斗");
        GameDriver.choose("火球术");
        GameDriver.press("确定");
        GameDriver.received(Constants.SCREEN_BATTLE, GameDriver.me(), 3, 1, 2);
        GameDriver.waitFor("the guard's blow", () -> GameDriver.text(Wonder.dialog).contains("守卫攻击你"));
        // a line longer than the limit is cut, and the figures after it are read after its end
        char[] record = new char[145];
        record[1] = 140;
        java.util.Arrays.fill(record, 2, 142, '长');
        record[143] = 77;
        record[144] = 33;
        new StatusParser().parseStatus(Constants.MSG_ATTRIBUTES, record, (short) 0, new char[512]);
        assertTrue(GameDriver.text(Wonder.dialog).endsWith("你的当前体力：77内力：33|"));
        GameDriver.press("逃跑");
        GameDriver.received(Constants.SCREEN_BATTLE, GameDriver.me(), 3, 9);
        GameDriver.waitFor("the end of the battle", () -> GameDriver.text(Wonder.dialog).contains("战斗结束"));
        GameDriver.press("返回");
        GameDriver.shows(Wonder.gameCanvas);
        assertEquals(Constants.stateGame, Wonder.state);
    }

    @Test
    public void f_aRequestWaitsAndEightySecondsShowTheNetworkFailure() throws Exception {
        Wonder.showWaitForm();
        GameDriver.shows(Wonder.waitForm);
        // Moving lastActivity back 80001 ms, just past 80 s, makes the wait form switch to the
        // failure text without a real wait.
        Wonder.lastActivity = System.currentTimeMillis() - 80001;
        GameDriver.waitFor("the failure text", () -> GameDriver.text(Wonder.waitForm).endsWith("暂时性网络故障,请先返回,2分钟内自动恢复|"));
        GameDriver.press("返回");
        GameDriver.shows(Wonder.gameCanvas);
    }
}
