import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MenuScreen extends List implements CommandListener {
    private Command backCommand;
    private short menuType;

    protected MenuScreen(String title, short listType, short menuType) {
        super(title, listType);
        backCommand = null;
        this.menuType = menuType;
        if (0 == this.menuType) {
            super.append("\u4eba\u7269\u72b6\u6001", null);
            super.append("\u88c5\u5907", null);
            super.append("\u7269\u54c1", null);
            super.append("\u6280\u80fd", null);
            super.append("\u672a\u5b8c\u6210\u7684\u4efb\u52a1", null);
        } else if (1 == this.menuType) {
            if (GameConfig.effectsEnabled) {
                super.append("\u5173\u95ed\u58f0\u6548", null);
            } else {
                super.append("\u6253\u5f00\u58f0\u6548", null);
            }
            if ((GameConfig.channelFlags & 8) == 8) {
                super.append("\u4e0d\u63a5\u6536\u4e16\u754c\u9891\u9053", null);
            } else {
                super.append("\u63a5\u6536\u4e16\u754c\u9891\u9053", null);
            }
            if ((GameConfig.channelFlags & 4) == 4) {
                super.append("\u4e0d\u63a5\u6536\u5730\u56fe\u9891\u9053", null);
            } else {
                super.append("\u63a5\u6536\u5730\u56fe\u9891\u9053", null);
            }
            if (true == GameConfig.pkAccepted) {
                super.append("\u62d2\u7eddPK", null);
            } else {
                super.append("\u63a5\u53d7PK", null);
            }
            super.append("\u8bbe\u7f6e\u5b57\u5e55\u6eda\u52a8\u901f\u5ea6", null);
        }
        backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable screen) {
        try {
            if (cmd == backCommand) {
                Wonder.popScreen();
                return;
            }
            List menuList = (List) screen;
            int selectedIndex = menuList.getSelectedIndex();
            if (-1 == selectedIndex) {
                Wonder.popScreen();
                return;
            }
            String selected = menuList.getString(selectedIndex);
            char[] buf = new char[5];
            if (0 == menuType) {
                if (selected.equals("\u4eba\u7269\u72b6\u6001")) {
                    Wonder.dialog = new ChatScreen();
                    Wonder.showScreen(Wonder.dialog);
                    StringBuffer sb = new StringBuffer("\u4f53\u529b:");
                    sb.append((int) WorldScreen.stamina);
                    sb.append("/");
                    sb.append((int) WorldScreen.staminaMax);
                    sb.append(" ");
                    sb.append("\u5185\u529b:");
                    sb.append((int) WorldScreen.mana);
                    sb.append("/");
                    sb.append((int) WorldScreen.manaMax);
                    sb.append(" ");
                    sb.append("\u7ecf\u9a8c:");
                    sb.append(WorldScreen.experience);
                    sb.append("/");
                    sb.append(WorldScreen.experienceMax);
                    sb.append(" ");
                    sb.append("\u91d1\u94b1:");
                    sb.append(WorldScreen.money);
                    sb.append(" ");
                    sb.append("\u653b\u51fb:");
                    sb.append((int) WorldScreen.attack);
                    sb.append(" ");
                    sb.append("\u9632\u5fa1:");
                    sb.append((int) WorldScreen.defence);
                    sb.append(" ");
                    sb.append("\u654f\u6377:");
                    sb.append((int) WorldScreen.agility);
                    sb.append(" ");
                    sb.append("\u667a\u529b:");
                    sb.append((int) WorldScreen.intellect);
                    sb.append(" ");
                    sb.append("\u9b45\u529b:");
                    sb.append((int) WorldScreen.charm);
                    sb.append(" ");
                    Wonder.dialog.appendMessage(sb.toString());
                    return;
                } else if (selected.equals("\u88c5\u5907")) {
                    Wonder.progressView.showMenu(Constants.MENU_EQUIPMENT);
                    for (short i = 0; i < WorldScreen.equipmentKeys.size(); i++) {
                            Wonder.progressView.appendItem((String) WorldScreen.equipmentNames.elementAt(i), (char) Integer.parseInt((String) WorldScreen.equipmentKeys.elementAt(i)));
                    }
                    Wonder.showScreen(Wonder.progressView);
                    return;
                } else if (selected.equals("\u7269\u54c1")) {
                    buf[0] = (char) Constants.MENU_BAG;
                } else if (selected.equals("\u6280\u80fd")) {
                    Wonder.progressView.showMenu(Constants.MENU_SKILLS);
                    for (short i = 0; i < WorldScreen.skillKeys.size(); i++) {
                            Wonder.progressView.appendItem((String) WorldScreen.skillNames.elementAt(i), (char) Integer.parseInt((String) WorldScreen.skillKeys.elementAt(i)));
                    }
                    Wonder.showScreen(Wonder.progressView);
                    return;
                } else if (selected.equals("\u672a\u5b8c\u6210\u7684\u4efb\u52a1")) {
                    buf[0] = (char) Constants.REQUEST_OPEN_TASKS;
                }
                buf[1] = Wonder.world.getPlayer().key;
                NetworkClient.queueChars(buf, (short) 2);
                Wonder.showWaitForm();
                return;
            } else if (1 == menuType) {
                if (selected.equals("\u5173\u95ed\u58f0\u6548")) {
                    GameConfig.effectsEnabled = false;
                    GameConfig.saveSettings();
                } else if (selected.equals("\u6253\u5f00\u58f0\u6548")) {
                    GameConfig.effectsEnabled = true;
                    GameConfig.saveSettings();
                } else if (selected.equals("\u4e0d\u63a5\u6536\u4e16\u754c\u9891\u9053")) {
                    GameConfig.channelFlags &= -9;
                    sendSetting((short) 2, (short) GameConfig.channelFlags);
                } else if (selected.equals("\u63a5\u6536\u4e16\u754c\u9891\u9053")) {
                    GameConfig.channelFlags |= 8;
                    sendSetting((short) 2, (short) GameConfig.channelFlags);
                } else if (selected.equals("\u4e0d\u63a5\u6536\u5730\u56fe\u9891\u9053")) {
                    GameConfig.channelFlags &= -5;
                    sendSetting((short) 2, (short) GameConfig.channelFlags);
                } else if (selected.equals("\u63a5\u6536\u5730\u56fe\u9891\u9053")) {
                    GameConfig.channelFlags |= 4;
                    sendSetting((short) 2, (short) GameConfig.channelFlags);
                } else if (selected.equals("\u62d2\u7eddPK")) {
                    GameConfig.pkAccepted = false;
                    sendSetting((short) 1, (short) 0);
                } else if (selected.equals("\u63a5\u53d7PK")) {
                    GameConfig.pkAccepted = true;
                    sendSetting((short) 1, (short) 1);
                } else if (selected.equals("\u8bbe\u7f6e\u5b57\u5e55\u6eda\u52a8\u901f\u5ea6")) {
                    Wonder.showScreen(new InputForm(Wonder.menuCanvas, Constants.SUBTITLE_SPEED_INPUT));
                    return;
                }
                Wonder.popScreen();
            } else {
                return;
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private void sendSetting(short category, short value) {
        char[] buf = new char[5];
        buf[0] = (char) Constants.REQUEST_SETTING;
        buf[1] = Wonder.world.getPlayer().key;
        buf[2] = '\u0001';
        buf[3] = (char) category;
        buf[4] = (char) value;
        NetworkClient.queueChars(buf, (short) 5);
    }
}
