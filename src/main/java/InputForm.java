/*
 * Builds a one-field input form whose layout depends on the type passed in, and sends the typed
 * text with that type to the MainMenu callback's sendMessage on OK, or empty text on back. Chat
 * types 0, 4 and 8 also get one command per preset phrase in GameConfig.greetings; choosing one
 * copies it into the field and moves it to the front of that array. The subtitle-speed type writes
 * GameConfig.scrollStep and saves settings instead of calling the callback.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class InputForm extends Form implements CommandListener {
    private TextField input;
    private Command okCommand;
    private Command backCommand;
    private Command[] optionCommands;
    private MainMenu callback;
    /**
     * The type given to the constructor; commandAction branches on it and passes it on to
     * sendMessage unchanged.
     */
    private short mode;

    protected InputForm(MainMenu callback, short type) {
        super(Constants.gameTitle);
        mode = type;
        this.callback = callback;
        okCommand = new Command("确定", Command.OK, 2);
        addCommand(okCommand);
        backCommand = new Command("返回", Command.BACK, 1);
        addCommand(backCommand);
        input = null;
        if (type == Constants.AMOUNT_INPUT) {
            input = new TextField("给对方多少钱（每次最多1千万）:", "0", 10, TextField.NUMERIC);
            append(input);
        } else if (type == 4 || type == 0 || type == 8) {
            input = new TextField("发送信息:", null, 10, TextField.ANY);
            // The constructor capped the field at 10 characters; this raises the cap to 50 for
            // chat text.
            input.setMaxSize(50);
            append(input);
            switch (type) {
                case 4:
                    // map-wide message notice
                    append("(此消息将被当前地图上的所有玩家看见)");
                    break;
                case 0:
                    // private message notice
                    append("(此消息将只能被对方看见,对方若不在线会存为留言)");
                    break;
                case 8:
                    // global chat notice
                    append("(此消息将被所有在线玩家看见,但要消耗10点体力)");
                    break;
            }
            optionCommands = new Command[GameConfig.greetings.length];
            for (short i = 0; i < GameConfig.greetings.length; i++) {
                // Priorities start at 3, after back (1) and OK (2), so the phrases sort below them
                // in the command menu.
                optionCommands[i] = new Command(GameConfig.greetings[i], Command.SCREEN, (i + 3));
                addCommand(optionCommands[i]);
            }
        } else if (type == Constants.ADD_FRIEND_INPUT) {
            input = new TextField("好友呢称（注意大小写）:", null, 10, TextField.ANY);
            input.setMaxSize(12);
            append(input);
        } else if (type == Constants.SUBTITLE_SPEED_INPUT) {
            input = new TextField("字幕速度（1到100）:", null, 10, TextField.NUMERIC);
            input.setString(String.valueOf(GameConfig.scrollStep));
            append(input);
        }
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        try {
            if (command == okCommand) {
                if (mode == Constants.SUBTITLE_SPEED_INPUT) {
                    // Clamps the typed number to 1..100: "250" becomes 100 and "0" becomes 1. An
                    // empty or non-numeric field makes parseInt throw, and the catch below ends
                    // the call with nothing saved.
                    GameConfig.scrollStep = (short) Math.max(1, Math.min(100, Integer.parseInt(input.getString())));
                    Wonder.returnToMenu();
                    GameConfig.saveSettings();
                    return;
                } else if (mode == 0) {
                    // Only private messages (type 0) get the "@&@" suffix; every other type sends
                    // the text as typed.
                    callback.sendMessage(input.getString() + "@&@", mode);
                    return;
                } else {
                    callback.sendMessage(input.getString(), mode);
                    return;
                }
            }
            if (command == backCommand) {
                callback.sendMessage("", mode);
                return;
            }
            // a preset phrase was chosen: put it into the field and move it to the front of the list
            String label = command.getLabel();
            input.setString(label);
            // Starting at 1 leaves the first phrase where it is. For a match at index 3, entries
            // 2, 1 and 0 move to 3, 2 and 1 and the label goes to 0. The commands on this form are
            // not rebuilt, so the new order shows only on the next chat form.
            for (short i = 1; i < GameConfig.greetings.length; i++) {
                if (GameConfig.greetings[i].equals(label)) {
                    for (short shiftAmount = i; shiftAmount > 0; shiftAmount--) {
                        GameConfig.greetings[shiftAmount] = GameConfig.greetings[shiftAmount - 1];
                    }
                    GameConfig.greetings[0] = label;
                    return;
                }
            }
        } catch (Exception e) {
        }
    }
}
