/*
 * Stand-in for the game's server, which is not rebuilt here: a small HTTP server on loopback that
 * answers the client's own binary protocol (NetworkClient writes it, ScriptReader reads it) so that
 * the client's jobs can run. It holds a small world (two maps with their NPCs, items and skills) and
 * what each player told it, and computes every answer from those.
 *
 * Run: java -cp target/classes:target/test-classes GameServer [port]
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {

    /** An NPC: id, sprite row, cell, flags (4 shop, 2 talk or battle menu), name, intro. */
    static class Npc {
        final char id;
        final int sprite, x, y, flags, hp, attack;
        final String name, intro;

        Npc(int id, int sprite, int x, int y, int flags, String name, String intro, int hp, int attack) {
            this.id = (char) id;
            this.sprite = sprite;
            this.x = x;
            this.y = y;
            this.flags = flags;
            this.name = name;
            this.intro = intro;
            this.hp = hp;
            this.attack = attack;
        }
    }

    /** A map marker: standing on (x, y) and choosing it moves the player to (toX, toY) of map 'to'. */
    static class Portal {
        final int x, y, to, toX, toY;

        Portal(int x, int y, int to, int toX, int toY) {
            this.x = x;
            this.y = y;
            this.to = to;
            this.toX = toX;
            this.toY = toY;
        }
    }

    static class GameMap {
        final char key;
        final String name, description;
        final byte[][] tiles;
        final List<Portal> portals = new ArrayList<Portal>();
        final List<Npc> npcs = new ArrayList<Npc>();

        GameMap(int key, String name, String description, String... rows) {
            this.key = (char) key;
            this.name = name;
            this.description = description;
            tiles = new byte[rows.length][];
            // '.' is grass (tile 0), '#' a rock that nothing walks onto (tile 30)
            for (int r = 0; r < rows.length; r++) {
                tiles[r] = new byte[rows[r].length()];
                for (int c = 0; c < rows[r].length(); c++) {
                    tiles[r][c] = (byte) (rows[r].charAt(c) == '#' ? 30 : 0);
                }
            }
        }

        Npc npc(char id) {
            for (Npc n : npcs) {
                if (n.id == id) {
                    return n;
                }
            }
            return null;
        }
    }

    /** name, price, kind (0 weapon, 1 armour, 2 potion), attack or defence or healing, text */
    static final String[] ITEM_NAMES = {"", "木剑", "皮甲", "药水", "铁剑"};
    static final int[] ITEM_PRICES = {0, 50, 40, 10, 120};
    static final int[] ITEM_KINDS = {0, 0, 1, 2, 0};
    static final int[] ITEM_POWER = {0, 5, 4, 30, 12};
    static final String[] SKILL_NAMES = {"", "普通攻击", "火球术"};
    static final String[] TASKS = {"", "打败森林里的野狼"};
    static final char PET_KEY_BASE = 200;

    static class Battle {
        char enemyKey;
        String enemyName;
        int enemyHp, enemyAttack;
    }

    static class Player {
        final char key;
        final String name;
        boolean online = true;
        int map = 1, x = 5, y = 5, facing = Constants.DIR_DOWN, sprite = 1;
        int hp = 100, hpMax = 100, mp = 50, mpMax = 50, exp = 0, expMax = 1000, money = 200;
        int attack = 10, defence = 5, agility = 6, intellect = 7, charm = 8;
        boolean pk = false;
        int channelFlags = 12;
        /** bag entry key to item id; entry keys are unique within the bag */
        final Map<Character, Integer> bag = new LinkedHashMap<Character, Integer>();
        final List<Character> equipped = new ArrayList<Character>();
        final Map<Character, String> pets = new LinkedHashMap<Character, String>();
        final List<Character> friends = new ArrayList<Character>();
        final List<Integer> tasks = new ArrayList<Integer>();
        final List<String> mail = new ArrayList<String>();
        final List<Character> mailFrom = new ArrayList<Character>();
        final List<char[]> pending = new ArrayList<char[]>();
        char nextEntry = 1;
        Battle battle;

        Player(char key) {
            this.key = key;
            this.name = "玩家" + (int) key;
            addItem(1);
            addItem(3);
            pets.put((char) (PET_KEY_BASE + 1), "小狗");
        }

        void addItem(int item) {
            bag.put(nextEntry++, item);
        }
    }

    private final Map<Integer, GameMap> maps = new LinkedHashMap<Integer, GameMap>();
    private final Map<Character, Player> players = new LinkedHashMap<Character, Player>();
    private char nextKey = 101;
    private HttpServer http;
    private int port;
    /** Every command received, in order, as "command,key,args..." for anyone watching the server. */
    public final List<String> received = new ArrayList<String>();
    /** While set, a login is refused with this message (the server is closed to new players). */
    public volatile String loginRefusal;

    public GameServer() {
        GameMap village = new GameMap(1, "新手村", "村子的东边是森林",
            "....................", ".....#..............", "....................", "....................",
            "....................", "....................", "....................", "..#.................",
            "....................", "....................", "....................", "....................",
            "....................", "....................", "....................", "....................");
        village.portals.add(new Portal(16, 5, 2, 2, 5));
        village.npcs.add(new Npc(1, 3, 3, 2, 0, "村长", "村长：有问题就来问我", 200, 5));
        village.npcs.add(new Npc(2, 4, 6, 2, 4, "商人", "商人：买点东西吧", 200, 5));
        village.npcs.add(new Npc(3, 5, 8, 7, 2, "守卫", "守卫：小心森林里的野狼", 30, 6));
        village.npcs.add(new Npc(4, 6, 8, 2, 0, "宠物店主", "宠物店主：照看你的宠物", 200, 5));
        maps.put(1, village);
        GameMap forest = new GameMap(2, "森林", "野狼出没的森林",
            "############", "#..........#", "#..........#", "#..........#", "#..........#",
            "#..........#", "#..........#", "#..........#", "#..........#", "############");
        forest.portals.add(new Portal(1, 5, 1, 15, 5));
        forest.npcs.add(new Npc(5, 7, 6, 5, 2, "野狼", "野狼：嗷呜", 30, 8));
        // a pack in the top rows: more NPCs than the client has actor cells for
        for (int i = 0; i < 30; i++) {
            forest.npcs.add(new Npc(10 + i, 7, 1 + i % 10, 1 + i / 10, 2, "野狼", "野狼：嗷呜", 30, 8));
        }
        maps.put(2, forest);
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
    }

    public int port() {
        return port;
    }

    /** Stops listening; the world and the players stay, so start(port()) brings it back. */
    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("game server on 127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        byte[] answer;
        synchronized (this) {
            answer = answer(body);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // the client asks for it: no connection is kept for the next post
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0; ) {
            bytes.write(chunk, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * The post is "DATA\r\n", its byte length, the message count, requestType, playerId, then the
     * messages, each its length and its chars: as many as the count says.
     */
    private byte[] answer(byte[] body) {
        List<char[]> out = new ArrayList<char[]>();
        Player from = null;
        if (body.length >= 14 && new String(body, 0, 6).equals("DATA\r\n")) {
            int end = Math.min(body.length, 8 + (((body[6] & 0xff) << 8) | (body[7] & 0xff)));
            for (int pos = 14, count = charAt(body, 8); count > 0 && pos + 2 <= end; count--) {
                int length = charAt(body, pos);
                pos += 2;
                char[] message = new char[length];
                for (int i = 0; i < length && pos + 2 <= end; i++, pos += 2) {
                    message[i] = charAt(body, pos);
                }
                Player p = serve(message, out);
                if (null != p) {
                    from = p;
                }
            }
        }
        if (null != from) {
            out.addAll(from.pending);
            from.pending.clear();
        }
        return encode(out, null == from ? 0 : from.key);
    }

    private static char charAt(byte[] b, int pos) {
        return (char) (((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff));
    }

    /** "DATA\r\n", the byte length, then count, the two header chars, one more char, the records. */
    private static byte[] encode(List<char[]> records, char playerKey) {
        List<Character> chars = new ArrayList<Character>();
        chars.add((char) records.size());
        chars.add((char) 1);
        chars.add(playerKey);
        chars.add((char) 0);
        for (char[] record : records) {
            for (char c : record) {
                chars.add(c);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("DATA\r\n".getBytes(), 0, 6);
        int length = chars.size() * 2;
        bytes.write(length >> 8);
        bytes.write(length);
        for (char c : chars) {
            bytes.write(c >> 8);
            bytes.write(c);
        }
        return bytes.toByteArray();
    }

    // ---- records, each its opcode, its fields and one closing char ----

    private static char[] record(int opcode, Object... fields) {
        StringBuilder sb = new StringBuilder();
        sb.append((char) opcode);
        for (Object f : fields) {
            if (f instanceof String) {
                sb.append((char) ((String) f).length()).append((String) f);
            } else if (f instanceof Character) {
                sb.append(((Character) f).charValue());
            } else {
                sb.append((char) ((Number) f).intValue());
            }
        }
        return sb.append('\0').toString().toCharArray();
    }

    private static char[] dialog(String text) {
        return record(Constants.opDialog, text);
    }

    /** highlight 0 or 4: a subtitle; 1: a private-chat screen. */
    private static char[] chat(int highlight, int from, String text) {
        return record(Constants.opChat, highlight, from, text);
    }

    /** A list for MessageParser: msgId, then (code, text) rows. */
    private static char[] list(int msgId, List<Object> rows) {
        Object[] fields = new Object[rows.size() + 1];
        fields[0] = rows.size() / 2;
        for (int i = 0; i < rows.size(); i++) {
            fields[i + 1] = rows.get(i);
        }
        return record(msgId, fields);
    }

    private char[] stats(Player p) {
        return record(Constants.MSG_PLAYER_STATS, 0, 0, p.exp >> 16, p.exp, p.expMax >> 16, p.expMax,
            p.money >> 16, p.money, p.hp, p.hpMax, p.mp, p.mpMax, attackOf(p), defenceOf(p),
            p.intellect, p.agility, p.charm);
    }

    /** A batch of actor records: (id, sprite, x, y, operand) each. */
    private static char[] batch(int[]... actors) {
        Object[] fields = new Object[3 + actors.length * 5];
        fields[0] = actors.length;
        fields[1] = 0;
        fields[2] = 0;
        for (int i = 0; i < actors.length; i++) {
            for (int j = 0; j < 5; j++) {
                fields[3 + i * 5 + j] = actors[i][j];
            }
        }
        return record(Constants.MSG_ACTORS, fields);
    }

    private static int[] placed(Player p) {
        return new int[] {p.key, p.sprite, p.x, p.y, Constants.opPlaceCell};
    }

    private char[] mapRecord(GameMap m) {
        StringBuilder sb = new StringBuilder();
        sb.append((char) Constants.STATUS_OK).append(m.key).append(m.key);
        int rows = m.tiles.length, cols = m.tiles[0].length;
        sb.append((char) cols).append((char) rows);
        for (byte[] row : m.tiles) {
            for (int c = 0; c < cols; c += 2) {
                sb.append((char) (((row[c] & 0xff) << 8) | (row[c + 1] & 0xff)));
            }
        }
        sb.append((char) m.name.length()).append(m.name);
        sb.append((char) m.description.length()).append(m.description);
        sb.append((char) m.portals.size());
        for (Portal portal : m.portals) {
            String to = maps.get(portal.to).name;
            sb.append((char) portal.x).append((char) portal.y).append((char) portal.to);
            sb.append((char) to.length()).append(to);
        }
        sb.append((char) m.npcs.size());
        for (Npc n : m.npcs) {
            sb.append(n.id).append((char) n.sprite).append((char) n.x).append((char) n.y).append((char) n.flags);
            sb.append((char) n.name.length()).append(n.name).append((char) n.intro.length()).append(n.intro);
        }
        return sb.append('\0').toString().toCharArray();
    }

    // ---- the world as seen by others ----

    private List<Player> onMap(int map, Player except) {
        List<Player> list = new ArrayList<Player>();
        for (Player p : players.values()) {
            if (p.online && p.map == map && p != except) {
                list.add(p);
            }
        }
        return list;
    }

    private void tellMap(Player about, char[]... records) {
        for (Player p : onMap(about.map, about)) {
            for (char[] r : records) {
                p.pending.add(r);
            }
        }
    }

    private void showOthers(Player p, List<char[]> out) {
        for (Player other : onMap(p.map, p)) {
            out.add(batch(placed(other)));
            out.add(list(Constants.MSG_ACTOR_NAME, rows(other.key, other.name)));
        }
    }

    private static List<Object> rows(Object... pairs) {
        List<Object> list = new ArrayList<Object>();
        for (Object o : pairs) {
            list.add(o);
        }
        return list;
    }

    private Player byName(String name) {
        for (Player p : players.values()) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }

    private static int attackOf(Player p) {
        int attack = p.attack;
        for (char entry : p.equipped) {
            int item = p.bag.get(entry);
            attack += ITEM_KINDS[item] == 0 ? ITEM_POWER[item] : 0;
        }
        return attack;
    }

    private static int defenceOf(Player p) {
        int defence = p.defence;
        for (char entry : p.equipped) {
            int item = p.bag.get(entry);
            defence += ITEM_KINDS[item] == 1 ? ITEM_POWER[item] : 0;
        }
        return defence;
    }

    private char[] bagList(Player p) {
        List<Object> rows = new ArrayList<Object>();
        for (Map.Entry<Character, Integer> e : p.bag.entrySet()) {
            rows.add(e.getKey());
            rows.add(ITEM_NAMES[e.getValue()] + (p.equipped.contains(e.getKey()) ? "(已装备)" : ""));
        }
        return list(Constants.MENU_BAG, rows);
    }

    private char[] equipmentList(Player p) {
        List<Object> rows = new ArrayList<Object>();
        for (char entry : p.equipped) {
            rows.add(entry);
            rows.add(ITEM_NAMES[p.bag.get(entry)]);
        }
        return list(Constants.MSG_EQUIPMENT, rows);
    }

    private char[] friendList(Player p) {
        List<Object> rows = new ArrayList<Object>();
        for (char f : p.friends) {
            Player friend = players.get(f);
            rows.add(f);
            rows.add(friend.name + (friend.online ? "(在线)" : "(离线)"));
        }
        return list(Constants.MSG_FRIENDS, rows);
    }

    private static String text(char[] m, int from, int length) {
        return new String(m, from, Math.max(0, Math.min(length, m.length - from)));
    }

    /** Names arrive with the chat's leading mark char; those are not part of a name. */
    private static String trimMarks(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) < ' ') {
            i++;
        }
        return s.substring(i);
    }

    // ---- requests ----

    private Player serve(char[] m, List<char[]> out) {
        if (m.length < 1) {
            return null;
        }
        int cmd = m[0];
        StringBuilder log = new StringBuilder().append(cmd);
        for (int i = 1; i < m.length; i++) {
            log.append(',').append((int) m[i]);
        }
        received.add(log.toString());
        if (cmd == Constants.MSG_LOGIN) {
            if (null != loginRefusal) {
                out.add(record(Constants.opMessage, 3, 0, loginRefusal));
                return null;
            }
            Player p = new Player(nextKey++);
            players.put(p.key, p);
            // the first key has no closing char of its own: the key is read in its place
            out.add(new char[] {(char) Constants.STATUS_CONFIG_USER, p.key});
            return p;
        }
        Player p = m.length > 1 ? players.get(m[1]) : null;
        if (null == p) {
            return null;
        }
        p.online = true;
        GameMap map = maps.get(p.map);
        if (cmd == Constants.MSG_USER_INFO) {
            out.add(record(Constants.STATUS_ENTER_GAME));
        } else if (cmd == Constants.MSG_ENTER_GAME) {
            out.add(record(Constants.STATUS_OK_ALT, p.sprite, p.x, p.y));
            out.add(mapRecord(map));
            out.add(record(Constants.opPlaceActor, p.x, p.y));
            tellMap(p, batch(placed(p)), list(Constants.MSG_ACTOR_NAME, rows(p.key, p.name)));
        } else if (cmd == Constants.MSG_SETTINGS || cmd == Constants.REQUEST_SETTING) {
            if (cmd == Constants.REQUEST_SETTING && m.length >= 5) {
                if (m[3] == 1) {
                    p.pk = m[4] != 0;
                } else if (m[3] == 2) {
                    p.channelFlags = m[4];
                }
            }
            out.add(record(Constants.MSG_SETTINGS, 2, 1, p.pk ? 1 : 0, 2, p.channelFlags));
        } else if (cmd == Constants.MSG_PLAYER_STATS) {
            out.add(stats(p));
        } else if (cmd == Constants.MSG_ACTORS) {
            showOthers(p, out);
        } else if (cmd == Constants.MSG_FRIENDS || cmd == Constants.CMD_FRIEND_LIST) {
            out.add(friendList(p));
        } else if (cmd == Constants.MSG_SKILLS) {
            out.add(list(Constants.MSG_SKILLS, rows(1, SKILL_NAMES[1], 2, SKILL_NAMES[2])));
        } else if (cmd == Constants.MSG_EQUIPMENT) {
            out.add(equipmentList(p));
        } else if (cmd == Constants.REQUEST_POLL) {
            // pending records go out below
        } else if (cmd == Constants.REQUEST_RECONNECT) {
            out.add(record(Constants.opPlaceActor, p.x, p.y));
            showOthers(p, out);
        } else if (cmd == Constants.CMD_MOVE && m.length >= 4) {
            move(p, map, m[2], m[3] != 0);
        } else if (cmd == Constants.CMD_STATUS) {
            p.online = false;
            tellMap(p, record(Constants.opRemoveActor, p.key));
        } else if (cmd == Constants.CMD_POSITION && m.length >= 5) {
            travel(p, map, m[2], m[3], m[4] != 0, out);
        } else if (cmd == Constants.CMD_CHAT && m.length >= 5) {
            chatCommand(p, map, m[2], m[3], text(m, 5, m[4]), out);
        } else if (cmd == Constants.CMD_ONLINE_COUNT) {
            int count = 0;
            for (Player each : players.values()) {
                count += each.online ? 1 : 0;
            }
            out.add(dialog("当前在线人数：" + count));
        } else if (cmd == Constants.CMD_NEARBY_PLAYERS) {
            StringBuilder names = new StringBuilder("周围玩家：");
            for (Player other : onMap(p.map, p)) {
                names.append(other.name).append(' ');
            }
            out.add(dialog(names.toString()));
        } else if (cmd == Constants.CMD_ONLINE_MANUAL) {
            out.add(dialog("在线手册：方向键走动，1键交谈，*键好友列表"));
        } else if (cmd == Constants.CMD_PRIVATE_MESSAGES) {
            if (p.mail.isEmpty()) {
                out.add(dialog("没有新的私人留言"));
            } else {
                List<Object> rows = new ArrayList<Object>();
                for (int i = 0; i < p.mail.size(); i++) {
                    rows.add(p.mailFrom.get(i));
                    rows.add(p.mail.get(i));
                }
                p.mail.clear();
                p.mailFrom.clear();
                out.add(list(Constants.MENU_CHAT, rows));
            }
        } else if (cmd == Constants.REQUEST_OPEN_TASKS) {
            List<Object> rows = new ArrayList<Object>();
            for (int task : p.tasks) {
                rows.add(task);
                rows.add(TASKS[task]);
            }
            out.add(list(Constants.MENU_QUERY, rows));
        } else if (cmd == Constants.CODE_QUERY_ONLY && m.length >= 3 && m[2] < TASKS.length) {
            out.add(dialog("任务：" + TASKS[m[2]]));
        } else if (cmd == Constants.MENU_BAG) {
            out.add(bagList(p));
        } else {
            itemCommand(p, map, cmd, m, out);
        }
        return p;
    }

    private void move(Player p, GameMap map, int facing, boolean step) {
        int x0 = p.x, y0 = p.y;
        p.facing = facing;
        if (step) {
            int x = p.x + (facing == Constants.DIR_RIGHT ? 1 : facing == Constants.DIR_LEFT ? -1 : 0);
            int y = p.y + (facing == Constants.DIR_DOWN ? 1 : facing == Constants.DIR_UP ? -1 : 0);
            if (y >= 0 && y < map.tiles.length && x >= 0 && x < map.tiles[0].length
                && map.tiles[y][x] <= Constants.MAX_PASSABLE && null == npcAt(map, x, y)) {
                p.x = x;
                p.y = y;
                tellMap(p, batch(new int[] {p.key, p.sprite, x0, y0, facing}));
                return;
            }
        }
        // a turn: the others see the player stand on its cell
        tellMap(p, batch(new int[] {p.key, p.sprite, p.x, p.y, 0}));
    }

    private static Npc npcAt(GameMap map, int x, int y) {
        for (Npc n : map.npcs) {
            if (n.x == x && n.y == y) {
                return n;
            }
        }
        return null;
    }

    private void travel(Player p, GameMap map, int x, int y, boolean sendMap, List<char[]> out) {
        for (Portal portal : map.portals) {
            if (portal.x == x && portal.y == y) {
                tellMap(p, record(Constants.opRemoveActor, p.key));
                p.map = portal.to;
                p.x = portal.toX;
                p.y = portal.toY;
                if (sendMap) {
                    out.add(mapRecord(maps.get(p.map)));
                }
                out.add(batch(placed(p)));
                showOthers(p, out);
                tellMap(p, batch(placed(p)), list(Constants.MSG_ACTOR_NAME, rows(p.key, p.name)));
                return;
            }
        }
        out.add(dialog("这里没有路"));
    }

    private void chatCommand(Player p, GameMap map, int channel, char target, String said, List<char[]> out) {
        Npc npc = map.npc(target);
        if ((1 == channel || 0 == channel) && null != npc) {
            talk(p, npc, said, out);
        } else if (0 == channel) {
            Player to = players.get(target);
            if (null == to) {
                out.add(dialog("没有这个玩家"));
                return;
            }
            String line = Constants.TEXT_PREFIX_FIRST + p.name + ":" + said;
            if (to.online) {
                to.pending.add(chat(1, p.key, line));
            }
            to.mail.add(line);
            to.mailFrom.add(p.key);
            out.add(chat(0, 0, "你对" + to.name + "说:" + said));
        } else if (4 == channel || 8 == channel) {
            String line = Constants.TEXT_PREFIX_SECOND + p.name + ":" + said;
            for (Player each : players.values()) {
                if (each.online && (each.channelFlags & channel) == channel && (8 == channel || each.map == p.map)) {
                    char[] r = chat(4 == channel ? 0 : 4, p.key, line);
                    if (each == p) {
                        out.add(r);
                    } else {
                        each.pending.add(r);
                    }
                }
            }
            if (8 == channel) {
                p.hp = Math.max(0, p.hp - 10);
                out.add(stats(p));
            }
        }
    }

    /** NPC talk: an empty text opens it, an option's text or an answer ending in "@&@" goes on. */
    private void talk(Player p, Npc npc, String said, List<char[]> out) {
        if (npc.id == 4) {
            List<Object> rows = new ArrayList<Object>();
            for (Map.Entry<Character, String> pet : p.pets.entrySet()) {
                rows.add(pet.getKey());
                rows.add(pet.getValue());
            }
            out.add(list(Constants.MENU_PET, rows));
        } else if (npc.id != 1) {
            out.add(chat(1, npc.id, npc.name + ":" + npc.intro));
        } else if (said.length() == 0) {
            out.add(chat(1, npc.id, "村长:勇士，你要做什么？#任务:领取任务#问题:回答问题"));
        } else if (said.equals("任务")) {
            if (!p.tasks.contains(1)) {
                p.tasks.add(1);
            }
            out.add(dialog("村长:去森林打败野狼吧"));
        } else if (said.equals("问题")) {
            out.add(chat(1, npc.id, "村长:村子的东边是什么地方？@&@"));
        } else if (said.endsWith("@&@")) {
            if (said.equals("森林@&@")) {
                p.money += 100;
                out.add(dialog("村长:答对了！奖励100金钱"));
                out.add(stats(p));
            } else {
                out.add(dialog("村长:答错了"));
            }
        }
    }

    private void itemCommand(Player p, GameMap map, int cmd, char[] m, List<char[]> out) {
        char key = m.length > 2 ? m[2] : 0;
        Integer item = p.bag.get(key);
        if (cmd == Constants.CODE_UNEQUIP && m.length >= 5 && m[3] == Constants.MENU_SHOP) {
            List<Object> rows = new ArrayList<Object>();
            for (int i = 1; i < ITEM_NAMES.length; i++) {
                rows.add(i);
                rows.add(ITEM_NAMES[i] + " " + ITEM_PRICES[i] + "金");
            }
            out.add(list(Constants.MENU_SHOP, rows));
        } else if (cmd == Constants.CODE_SHOP_QUERY && key > 0 && key < ITEM_NAMES.length) {
            out.add(dialog(ITEM_NAMES[key] + "：价格" + ITEM_PRICES[key] + "，威力" + ITEM_POWER[key]));
        } else if (cmd == Constants.CODE_BUY && key > 0 && key < ITEM_NAMES.length) {
            if (p.money < ITEM_PRICES[key]) {
                out.add(dialog("金钱不够"));
            } else {
                p.money -= ITEM_PRICES[key];
                p.addItem(key);
                out.add(dialog("买进了" + ITEM_NAMES[key]));
                out.add(stats(p));
            }
        } else if (cmd == Constants.CODE_QUERY && key >= PET_KEY_BASE && p.pets.containsKey(key)) {
            out.add(dialog("宠物：" + p.pets.get(key)));
        } else if (cmd == Constants.CODE_UNEQUIP_PET && p.pets.containsKey(key)) {
            out.add(dialog(p.pets.get(key) + "的装备已卸下"));
        } else if (cmd == Constants.AMOUNT_INPUT && m.length >= 5) {
            Player to = players.get(key);
            int amount = (m[3] << 16) | m[4];
            if (null == to || amount > p.money) {
                out.add(dialog("传钱失败"));
            } else {
                p.money -= amount;
                to.money += amount;
                out.add(dialog("给了" + to.name + amount + "金"));
                out.add(stats(p));
                to.pending.add(stats(to));
            }
        } else if (cmd == Constants.CODE_SELECT && m.length >= 4) {
            Player to = players.get(key);
            Integer given = p.bag.get(m[3]);
            if (null == to || null == given || p.equipped.contains(m[3])) {
                out.add(dialog("传物品失败"));
            } else {
                p.bag.remove(m[3]);
                to.addItem(given);
                out.add(dialog("把" + ITEM_NAMES[given] + "给了" + to.name));
            }
        } else if (cmd == Constants.ADD_FRIEND_INPUT && m.length >= 3) {
            Player friend = byName(trimMarks(text(m, 3, m[2])));
            if (null != friend && friend != p && !p.friends.contains(friend.key)) {
                p.friends.add(friend.key);
            }
        } else if (cmd == Constants.CMD_FRIEND_ADD && players.containsKey(key) && !p.friends.contains(key)) {
            p.friends.add(key);
        } else if (cmd == Constants.CMD_FRIEND_REMOVE) {
            p.friends.remove((Character) key);
        } else if (cmd == Constants.SCREEN_BATTLE || cmd == Constants.CODE_PK) {
            battle(p, map, cmd, m, out);
        } else if (null != item) {
            bagCommand(p, cmd, key, item, out);
        }
    }

    private void bagCommand(Player p, int cmd, char key, int item, List<char[]> out) {
        if (cmd == Constants.CODE_QUERY) {
            out.add(dialog(ITEM_NAMES[item] + "：威力" + ITEM_POWER[item] + "，售价" + ITEM_PRICES[item] / 2));
        } else if (cmd == Constants.CODE_EQUIP && ITEM_KINDS[item] < 2 && !p.equipped.contains(key)) {
            p.equipped.add(key);
            out.add(dialog("装备上了" + ITEM_NAMES[item]));
            out.add(equipmentList(p));
            out.add(stats(p));
        } else if (cmd == Constants.CODE_UNEQUIP && p.equipped.remove((Character) key)) {
            out.add(dialog("卸下了" + ITEM_NAMES[item]));
            out.add(equipmentList(p));
            out.add(stats(p));
        } else if (cmd == Constants.CODE_USE && ITEM_KINDS[item] == 2) {
            p.bag.remove(key);
            p.hp = Math.min(p.hpMax, p.hp + ITEM_POWER[item]);
            out.add(dialog("使用了" + ITEM_NAMES[item] + "，体力" + p.hp));
            out.add(stats(p));
        } else if (cmd == Constants.CODE_SELL && !p.equipped.contains(key)) {
            p.bag.remove(key);
            p.money += ITEM_PRICES[item] / 2;
            out.add(dialog("卖出了" + ITEM_NAMES[item]));
            out.add(stats(p));
        } else {
            out.add(dialog("不能这样用" + ITEM_NAMES[item]));
        }
    }

    /**
     * SCREEN_BATTLE is the battle command: (target, 0) starts one with an NPC, (target, 1, skill)
     * and (target, 3, bag key) are turns and (target, '\t') escapes. CODE_PK starts one with a player.
     */
    private void battle(Player p, GameMap map, int cmd, char[] m, List<char[]> out) {
        char target = m[2];
        int action = m.length > 3 ? m[3] : 0;
        if (cmd == Constants.CODE_PK || 0 == action) {
            Battle b = new Battle();
            b.enemyKey = target;
            Npc npc = map.npc(target);
            Player enemy = players.get(target);
            if (null != npc) {
                b.enemyName = npc.name;
                b.enemyHp = npc.hp;
                b.enemyAttack = npc.attack;
            } else if (null != enemy && enemy.pk && p.pk) {
                b.enemyName = enemy.name;
                b.enemyHp = enemy.hp;
                b.enemyAttack = attackOf(enemy);
            } else {
                out.add(dialog("对方不接受PK"));
                return;
            }
            p.battle = b;
            List<Object> rows = new ArrayList<Object>();
            for (Map.Entry<Character, Integer> e : p.bag.entrySet()) {
                if (ITEM_KINDS[e.getValue()] == 2) {
                    rows.add(e.getKey());
                    rows.add(ITEM_NAMES[e.getValue()]);
                }
            }
            out.add(record(Constants.MSG_BATTLE, 0, 1, 1, 0, 0));
            out.add(list(Constants.MSG_LIST_ONE, rows));
            out.add(attributes(p, b.enemyName + "出现了", "请选择行动"));
            out.add(record(Constants.MSG_SHOW_DIALOG, 0));
            return;
        }
        Battle b = p.battle;
        if (null == b) {
            return;
        }
        String mine;
        if ('\t' == action) {
            p.battle = null;
            out.add(attributes(p, "你逃跑了", "战斗结束"));
            out.add(record(Constants.MSG_BATTLE, 2, 1, 1, 0, 0));
            return;
        } else if (1 == action) {
            int damage = Math.max(1, attackOf(p) - 2) * (m[4] == 2 && p.mp >= 10 ? 2 : 1);
            p.mp -= m[4] == 2 && p.mp >= 10 ? 10 : 0;
            b.enemyHp -= damage;
            mine = "你使用" + SKILL_NAMES[m[4] == 2 ? 2 : 1] + "，造成" + damage + "点伤害";
        } else {
            Integer item = p.bag.get(m[4]);
            if (null == item || ITEM_KINDS[item] != 2) {
                mine = "没有这个物品";
            } else {
                p.bag.remove(m[4]);
                p.hp = Math.min(p.hpMax, p.hp + ITEM_POWER[item]);
                mine = "你使用了" + ITEM_NAMES[item];
            }
        }
        if (b.enemyHp <= 0) {
            p.battle = null;
            p.exp += 50;
            p.money += 20;
            out.add(attributes(p, mine, b.enemyName + "被打败了，得到50经验20金钱"));
            out.add(record(Constants.MSG_BATTLE, 2, 1, 0, 0, 0));
            out.add(stats(p));
            return;
        }
        int hurt = Math.max(1, b.enemyAttack - defenceOf(p) / 2);
        p.hp = Math.max(0, p.hp - hurt);
        out.add(attributes(p, mine, b.enemyName + "攻击你，造成" + hurt + "点伤害"));
        out.add(record(Constants.MSG_BATTLE, 1, 1, 1, 0, 0));
    }

    private static char[] attributes(Player p, String first, String second) {
        return record(Constants.MSG_ATTRIBUTES, 2, first, second, p.hp, p.mp);
    }
}
