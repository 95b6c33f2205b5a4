/*
 * Holds process-wide static settings: screen and tile metrics, network endpoint parts, chat
 * greetings and user options. init must run before serverUrl or greetings are read. It replaces
 * the port, the secret characters and the default level only when their arguments are non-null,
 * then builds serverUrl from the protocol and the resulting port. saveSettings stores the effects
 * flag and the scroll step through Codec as the record "srv".
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class GameConfig {
    protected static String appName;
    protected static String configuration;
    protected static String profiles;
    protected static short screenWidth;
    protected static short screenHeight;
    protected static short numColors;
    protected static long totalMemory;
    protected static String serverUrl;
    protected static String protocol;
    /**
     * This default stays in effect when init gets a null port2.
     */
    protected static String port = "80";
    private static short initState = 0;
    protected static short tileWidth = 16;
    protected static short tileHeight = 16;
    protected static short FRAME_WIDTH = 16;
    protected static short FRAME_HEIGHT = 20;
    protected static short labelOffset = -8;
    protected static short mapOriginY = 8;
    /**
     * Frames across one row of roles.png, which TileCoord.locate counts in.
     */
    protected static short cellsPerRow = 8;
    protected static short clientType = 1;
    protected static short colorDepth = 16;
    protected static short deviceType = 0;
    protected static boolean effectsEnabled = true;
    protected static boolean pkAccepted = false;
    /**
     * Bits 8 and 4 are tested and toggled by MenuScreen's settings list and are sent to the server
     * from there.
     */
    protected static short channelFlags = 0;
    protected static String[] greetings;
    /**
     * The scrolling subtitle moves left by this many pixels on each draw; saveSettings also
     * persists it.
     */
    protected static short scrollStep = 15;
    protected static char[] secretChars = {'0'};
    protected static short defaultLevel = 0;
    protected static String connectUrl = "http://10.0.0.172:80";

    protected GameConfig() {
    }

    protected static void init(String proto, String port2, String secret, String level) {
        protocol = proto;
        if (null != port2) {
            port = port2;
        }
        if (null != secret) {
            secretChars = secret.toCharArray();
        }
        if (null != level) {
            // A non-numeric level throws NumberFormatException, which is not caught here, so init
            // stops before serverUrl and greetings are set.
            defaultLevel = Short.parseShort(level);
        }
        initState = 0;
        // The host part is fixed and only the protocol and port vary, so a null port2 gives a URL
        // ending in port 80.
        serverUrl = new String(new StringBuffer().append(proto).append("://203.0.113.10:").append(port).toString());
        // Sixteen fixed entries fill indices 0 to 15.
        greetings = new String[16];
        greetings[0] = new String("\u5927\u5bb6\u597d\uff01");
        greetings[1] = new String("\u4f60\u597d\uff01");
        greetings[2] = new String("\u8c22\u8c22\uff01");
        greetings[3] = new String("\u8bf7\u5e2e\u5e2e\u6211\uff01");
        greetings[4] = new String("\u6211\u8981\u4e0b\u7ebf\u4e86\uff0c886");
        greetings[5] = new String("^_^");
        greetings[6] = new String("0_0!!");
        greetings[7] = new String("T_T");
        greetings[8] = new String("@_@");
        greetings[9] = new String("M-_-M");
        greetings[10] = new String("= ='''");
        greetings[11] = new String(":-D");
        greetings[12] = new String(":-P");
        greetings[13] = new String(";-)");
        greetings[14] = new String("B-)");
        greetings[15] = new String(":-O");
    }

    protected static void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The record is three bytes, one boolean byte followed by a two-byte short, and any
            // reader must decode them in this order.
            dos.writeBoolean(effectsEnabled);
            dos.writeShort(scrollStep);
            // Closing flushes the DataOutputStream before the bytes are taken from the buffer.
            dos.close();
            // Any failure is dropped, and the in-memory values stay as they are.
            Codec.saveRecord("srv", baos.toByteArray());
        } catch (Exception e) {
        }
    }
}
