/*
 * Shows the user agreement and drives the login handshake from it. Pressing 同意 queues a short
 * login packet and starts the network sender. handleStatus then answers each status code in turn:
 * it sends user info, then the enter-game request, then six data requests before it starts the
 * game. On failure it shows an error with a retry command. The canConnect flag blocks a second
 * login while one is pending, and loadSettings restores stored preferences whenever the form is
 * built.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

/**
 * Login form: displays user agreement and handles connection
 */
public class MessageView extends Form implements CommandListener
{    
    private final Wonder game;
    private Command backCommand;
    private Command agreeCommand;
    private Command retryCommand;
    private volatile boolean canConnect = true;
    private volatile boolean connecting = false;
    private char[] sendBuffer;
    
    protected MessageView(Wonder game)
    {
        // The title is Wonder.idPrefix followed by the version string.
        super(Wonder.idPrefix + Constants.versionString);
        
        this.game = game;
        this.initCommands();
        this.loadSettings();
    }
    
    /**
     * Appends the agreement text and both commands and sets the listener. The retry path calls it
     * again, so clearForm must run first or the text and commands would be added twice.
     */
    private void initCommands()
    {
        this.backCommand = new Command("返回", Command.EXIT, 1);
        this.addCommand(backCommand);
        this.append(Constants.userAgreement);
        this.agreeCommand = new Command("同意", Command.SCREEN, 2);
        this.addCommand(agreeCommand);
        this.setCommandListener(this);
    }
    
    private void clearForm()
    {
        // The count is read once because each delete(0) shrinks the form; deleting index 0 that
        // many times empties it.
        short itemCount = (short) size();
        
        for (short i = 0; i < itemCount; i++)
        { this.delete(0); }
        
        // Each command is checked for null because retryCommand stays null until a failure has
        // been handled.
        if (null != agreeCommand)
        { removeCommand(agreeCommand); }
        if (null != backCommand)
        { removeCommand(backCommand); }
        if (null != retryCommand)
        { removeCommand(retryCommand); }
    }
    
    public void commandAction(Command cmd, Displayable d)
    {
        try
        {
            if (cmd == backCommand)
            {
                // Going back to the menu leaves canConnect as it is.
                Wonder.display.setCurrent(game.menuCanvas);
            }
            else if (cmd == retryCommand)
            {
                // A retry rebuilds the agreement form. canConnect was already set true by the
                // failure branch that added this command, so 同意 works again.
                Wonder.state = Constants.STATE_CONNECTING;
                this.clearForm();
                this.initCommands();
            }
            else if (canConnect && cmd == agreeCommand)
            {
                this.sendBuffer = new char[88];
                this.canConnect = false;
                // offset ends at 6, the count handed to queueConnectChars; the rest of the 88-char
                // buffer is not sent.
                short offset = 0;

                // Layout: message type, separator char, client type, then three zero chars.
                this.sendBuffer[offset++] = (char) Constants.MSG_LOGIN;
                this.sendBuffer[offset++] = Constants.separatorChar;
                this.sendBuffer[offset++] = (char) GameConfig.clientType;
                this.sendBuffer[offset++] = 0;
                this.sendBuffer[offset++] = 0;
                this.sendBuffer[offset++] = 0;
                
                try
                {
                    this.clearForm();
                    this.append("连接中,请等待...\n\r");
                    Wonder.state = Constants.STATE_CONNECTING;
                    // The listener is registered before the sender starts, so status codes from
                    // the first reply reach this form.
                    ScriptReader.setListener(this);
                    NetworkClient.queueConnectChars(this.sendBuffer, offset);
                    NetworkClient.startSender();
                }
                catch (Exception e)
                {
                    // A failure while queuing or starting takes the same path as a reported
                    // connect failure, and the exception text is added under it.
                    this.handleStatus(Constants.STATUS_CONNECT_FAILED);
                    this.append(e.getMessage());
                }
            }
        }
        catch (Exception e)
        {
            // Any other exception only shows its message on the form.
            this.append(e.getMessage());
        }
    }
    
    public void handleStatus(int statusCode)
    {
        if (statusCode == Constants.STATUS_CONFIG_USER)
        {
            this.append("配置用户信息...\n\r");
            // Layout: type, player key, then three strings, each written as a length char followed
            // by one char per character; after them come width, height, colour count, two chars
            // for totalMemory, colour depth and device type. For strings of 5, 8 and 8 chars, i
            // ends at 2 + 6 + 9 + 9 + 7 = 33. The three strings together must fit in the 200
            // chars.
            char[] packet = new char[200];
            short i = 0;

            packet[i++] = (char) Constants.MSG_USER_INFO;
            packet[i++] = Wonder.world.playerKey;
            short len = (short) GameConfig.appName.length();
            packet[i++] = (char) len;
            
            char num;
            char[] strChars = GameConfig.appName.toCharArray();
            for (num = 0; num < len; num++, i++)
            { packet[i] = strChars[num]; }
            
            len = (short) GameConfig.configuration.length();
            packet[i++] = (char) len;
            strChars = GameConfig.configuration.toCharArray();
            for (num = 0; num < len; num++, i++)
            { packet[i] = strChars[num]; }
            
            len = (short) GameConfig.profiles.length();
            packet[i++] = (char) len;
            strChars = GameConfig.profiles.toCharArray();
            for (num = 0; num < len; num++, i++)
            { packet[i] = strChars[num]; }

            packet[i++] = (char) GameConfig.screenWidth;
            packet[i++] = (char) GameConfig.screenHeight;
            packet[i++] = (char) GameConfig.numColors;
            char[] timeBuf = new char[2];
            // Codec.longToChars fills both chars of timeBuf from totalMemory, and both are copied
            // in that order.
            Codec.longToChars(GameConfig.totalMemory, timeBuf);
            packet[i++] = timeBuf[0];
            packet[i++] = timeBuf[1];
            packet[i++] = (char) GameConfig.colorDepth;
            packet[i++] = (char) GameConfig.deviceType;
            NetworkClient.queueChars(packet, i);
            this.append("游戏初始化中...\n\r");
            // Returning here leaves the next stage to the next status code.
            return;
        }

        if (statusCode == Constants.STATUS_ENTER_GAME)
        {
            char[] data = new char[3];
            data[0] = (char) Constants.MSG_ENTER_GAME;
            data[1] = Wonder.world.playerKey;
            // Only the type and the player key are sent.
            NetworkClient.queueChars(data, (short) 2);
            this.append("进入游戏中...\n\r");
            return;
        }
        else if (statusCode == Constants.STATUS_OK || statusCode == Constants.STATUS_OK_ALT)
        {
            // One buffer is reused for all six requests, and each queueChars call is given its own
            // length. Player stats carries an extra zero char, so it sends 3. The first two
            // requests take world.playerKey and the rest take getPlayer().key.
            char[] buffer = new char[30];
            buffer[0] = (char) Constants.MSG_SETTINGS;
            buffer[1] = Wonder.world.playerKey;
            NetworkClient.queueChars(buffer, (short) 2);
            buffer[0] = (char) Constants.MSG_PLAYER_STATS;
            buffer[1] = Wonder.world.playerKey;
            buffer[2] = 0;
            NetworkClient.queueChars(buffer, (short) 3);
            buffer[0] = (char) Constants.MSG_ACTORS;
            buffer[1] = Wonder.world.getPlayer().key;
            NetworkClient.queueChars(buffer, (short) 2);
            buffer[0] = (char) Constants.MSG_FRIENDS;
            buffer[1] = Wonder.world.getPlayer().key;
            NetworkClient.queueChars(buffer, (short) 2);
            buffer[0] = (char) Constants.MSG_SKILLS;
            buffer[1] = Wonder.world.getPlayer().key;
            NetworkClient.queueChars(buffer, (short) 2);
            buffer[0] = (char) Constants.MSG_EQUIPMENT;
            buffer[1] = Wonder.world.getPlayer().key;
            NetworkClient.queueChars(buffer, (short) 2);
            buffer = null;
            // The listener is cleared before startGame so later status codes no longer reach this
            // form.
            ScriptReader.clearListener(this);
            game.startGame();
            return;
        }
        else if (statusCode == Constants.STATUS_CONNECT_FAILED)
        {
            this.canConnect = true;
            // This command is labelled 返回 like backCommand, but commandAction tells them apart by
            // identity, so pressing it retries rather than returning to the menu.
            this.retryCommand = new Command("返回", Command.BACK, 1);
            this.addCommand(retryCommand);
            return;
        }
        else if (statusCode == Constants.STATUS_NO_NETWORK)
        {
            Wonder.state = Constants.STATE_NETWORK_ERROR;

            try
            {
                // A 500 ms pause comes before the form is re-enabled. An interruption ends the
                // pause early and is ignored.
                Thread.sleep(500);
            }
            catch (Exception e)
            {
            }

            this.canConnect = true;
            this.append("无法连接网络!请检查你的网络设置，参考游戏帮助。");
            this.retryCommand = new Command("返回", Command.BACK, 1);
            this.addCommand(retryCommand);
            return;
        }
        else
        {
            // Any code not handled above shows a generic error and re-enables login the same way.
            this.canConnect = true;
            this.append("未知错误！");
            this.retryCommand = new Command("返回", Command.BACK, 1);
            this.addCommand(retryCommand);
        }
    }
    
    /**
     * Load settings from RMS 'srv' storage.
     * Parses user agreement status and timeout configuration.
     */
    protected void loadSettings()
    {
        // Record 1 holds a boolean effectsEnabled followed by a short for scrollStep. A stored
        // value that is zero or negative gives 15, so 0 becomes 15 and 30 stays 30. When the store
        // is new or the record is missing, the exception is swallowed and the current values stay.
        RecordStore rs = null;
        byte[] data = null;

        try
        {
            rs = RecordStore.openRecordStore("srv", true);
            data = null;
            data = rs.getRecord(1);
            DataInputStream dis;
            short timeout;

            if (null != data)
            {
                dis = new DataInputStream(new ByteArrayInputStream(data));
                GameConfig.effectsEnabled = dis.readBoolean();
                timeout = dis.readShort();
                GameConfig.scrollStep = (timeout > 0) ? timeout : (short) 15;
            }

            rs.closeRecordStore();
            System.gc();
        }
        catch (Exception e)
        {
        }
        finally
        {
            // The finally block closes the store again for the case where an exception skipped the
            // close in the try block; errors from that close are ignored.
            try
            {
                if (null != rs)
                { rs.closeRecordStore(); }
            }
            catch (Exception e)
            {
            }
        }
    }
}
