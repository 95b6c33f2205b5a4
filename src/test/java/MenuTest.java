/*
 * Tests the in-game menu after a single login in logIn. The tests run in name order, a_ to f_, and
 * share one session, so each ends with home to leave the game screen for the next. Some also
 * depend on earlier effects, such as the money and stats changed by the bag test.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void logIn() throws Exception {
        GameDriver.start();
        GameDriver.login();
        // Tests read these stats and lists directly, so they must have arrived from the server
        // first.
        GameDriver.waitFor("the stats and lists after login", () -> 100 == WorldScreen.staminaMax
            && 2 == WorldScreen.skillNames.size() && 12 == GameConfig.channelFlags);
    }

    @Test
    public void a_playerStatusShowsTheServersFigures() throws Exception {
        GameDriver.menu("玩家状态");
        GameDriver.pick("人物状态");
        GameDriver.waitFor("the figures", () -> GameDriver.text((ChatScreen) GameDriver.current())
            .equals("体力:100/100 内力:50/50 经验:0/1000 金钱:200 攻击:10 防御:5 敏捷:6 智力:7 魅力:8 |"));
        GameDriver.press("返回");
        GameDriver.pick("技能");
        GameDriver.waitFor("the skills", () -> GameDriver.rows(Wonder.progressView).equals("普通攻击|火球术|"));
        GameDriver.home();
    }

    @Test
    public void b_theBagQueriesEquipsUnequipsUsesAndSells() throws Exception {
        GameDriver.menu("玩家状态");
        GameDriver.pick("物品");
        // Opening the bag sends MENU_BAG with the player key.
        GameDriver.received(Constants.MENU_BAG, GameDriver.me());
        GameDriver.choose("木剑");
        GameDriver.press("查询");
        dialogSays("木剑：威力5，售价25|");
        // bag reopens the bag for every command because each answer dialog replaces it.
        bag("木剑", "装备上", "装备上了木剑|");
        assertEquals("木剑", WorldScreen.equipmentNames.elementAt(0));
        // Equipping the sword adds its power of 5 to the attack of 10 shown before, giving 15.
        GameDriver.waitFor("the stronger attack", () -> 15 == WorldScreen.attack);
        bag("木剑", "卸装备", "卸下了木剑|");
        bag("药水", "使用", "使用了药水，体力100|");
        bag("木剑", "出售", "卖出了木剑|");
        // Selling the sword for 25 on top of the 200 shown earlier gives 225.
        GameDriver.waitFor("the money", () -> 225 == WorldScreen.money);
        GameDriver.home();
    }

    private static void bag(String item, String command, String answer) throws Exception {
        // Starts from the game screen every time, so each command begins from the same menu path.
        GameDriver.home();
        GameDriver.menu("玩家状态");
        GameDriver.pick("物品");
        GameDriver.choose(item);
        GameDriver.press(command);
        dialogSays(answer);
    }

    static void dialogSays(String text) throws Exception {
        GameDriver.waitFor(text, () -> GameDriver.text((ChatScreen) GameDriver.current()).equals(text));
    }

    @Test
    public void c_mapAndWorldChannelsComeBackAsSubtitles() throws Exception {
        GameDriver.home();
        GameDriver.menu("地图频道");
        GameDriver.press("你好！");
        GameDriver.press("确定");
        // The trailing 3 is the character count of the three text chars that follow it.
        GameDriver.received(Constants.CMD_CHAT, GameDriver.me(), 4, 0, 3, '你', '好', '！');
        GameDriver.shows(Wonder.menuCanvas);
        GameDriver.pick("世界频道");
        GameDriver.fill("大家好");
        GameDriver.press("确定");
        // The world channel costs stamina: 100 falls to 90.
        GameDriver.waitFor("the world channel's cost", () -> 90 == WorldScreen.stamina);
        GameDriver.pick("消息记录(键3)");
        GameDriver.shows(Wonder.progressView);
        String log = GameDriver.rows(Wonder.progressView);
        // The newest line comes first in the log, with the player's number after the prefix.
        assertTrue(log, log.startsWith(Constants.TEXT_PREFIX_SECOND + "玩家" + (int) GameDriver.me() + ":大家好|"));
        assertTrue(log, log.contains(":你好！|"));
        GameDriver.home();
        // eight lines of 50 sent at once: one post carries more than 200 chars
        String line = new String(new char[50]).replace('\0', '长');
        GameDriver.onDisplay(() -> {
            for (int i = 0; i < 8; i++) {
                Wonder.menuCanvas.sendMessage(line, (short) 4);
            }
        });
        String prefix = Constants.CMD_CHAT + "," + (int) GameDriver.me() + ",4,0,50,";
        GameDriver.waitFor("eight long lines", () -> 8 == GameDriver.server.received.stream().filter(m -> m.startsWith(prefix)).count());
        // each send showed the game screen again, which MicroEmulator then hides: show it anew
        Wonder.showScreen(Wonder.menuCanvas);
        GameDriver.shows(Wonder.menuCanvas);
        GameDriver.home();
    }

    @Test
    public void d_anEmptyChatTextSendsNothing() throws Exception {
        // The count is taken before the menu opens so only later messages are checked. The 5 s
        // sleep gives any chat send time to reach the server.
        int before = GameDriver.server.received.size();
        GameDriver.menu("地图频道");
        GameDriver.press("确定");
        GameDriver.shows(Wonder.menuCanvas);
        Thread.sleep(5000);
        for (String m : GameDriver.server.received.subList(before, GameDriver.server.received.size())) {
            assertFalse(m, m.startsWith(Constants.CMD_CHAT + ","));
        }
        GameDriver.home();
    }

    @Test
    public void e_requestsWhoseAnswersAreShown() throws Exception {
        GameDriver.menu("在线人数");
        dialogSays("当前在线人数：1|");
        GameDriver.home();
        GameDriver.menu("查收最新私人留言");
        GameDriver.received(Constants.CMD_PRIVATE_MESSAGES, GameDriver.me(), 6);
        dialogSays("没有新的私人留言|");
        GameDriver.home();
        GameDriver.menu("周围玩家(键7)");
        dialogSays("周围玩家：|");
        GameDriver.home();
        GameDriver.menu("在线手册");
        dialogSays("在线手册：方向键走动，1键交谈，*键好友列表|");
        GameDriver.home();
        GameDriver.menu("游戏帮助");
        dialogSays(Constants.helpText + "|");
        GameDriver.press("返回");
        GameDriver.pick("关于");
        dialogSays(Constants.testVersion + "|");
        GameDriver.home();
    }

    @Test
    public void f_settingsAreSavedOrSentToTheServer() throws Exception {
        settings("关闭声效");
        assertFalse(GameConfig.effectsEnabled);
        GameConfig.effectsEnabled = true;
        // Building a MessageView runs loadSettings, which reads back the flag saved by the menu.
        // The game argument is only stored by the constructor, so null is enough.
        new MessageView(null);
        assertFalse("the next agreement form reads it back", GameConfig.effectsEnabled);
        settings("不接收世界频道");
        GameDriver.received(Constants.REQUEST_SETTING, GameDriver.me(), 1, 2, 4);
        settings("接受PK");
        GameDriver.received(Constants.REQUEST_SETTING, GameDriver.me(), 1, 1, 1);
        settings("设置字幕滚动速度");
        // Empty input leaves scrollStep at 15. Setting 30, resetting the field to 15 and reloading
        // must bring back the stored 30.
        GameDriver.fill("");
        GameDriver.press("确定");
        assertEquals(15, GameConfig.scrollStep);
        GameDriver.fill("30");
        GameDriver.press("确定");
        assertEquals(30, GameConfig.scrollStep);
        GameConfig.scrollStep = 15;
        new MessageView(null);
        assertEquals(30, GameConfig.scrollStep);
        GameDriver.home();
    }

    private static void settings(String item) throws Exception {
        GameDriver.home();
        GameDriver.menu("游戏设置");
        GameDriver.pick(item);
        // Waits until the settings panel has gone and the next screen is actually shown.
        GameDriver.waitFor("the menu again", () -> GameDriver.current() != Wonder.panel && GameDriver.current().isShown());
    }
}
