/*
 * Drives the MIDlet the way a player would, from test code. start runs the local GameServer on a
 * free port and writes a JAD pointing at it, then boots MicroEmulator headless and waits for the
 * title menu. The helpers then act on screens: press and pick fire commands by calling
 * Displayable's internals through reflection, and key posts key events on the display thread. Each
 * action is followed by waitFor, which polls a condition every 50 ms for up to 20 s, because
 * screens change asynchronously. Peer speaks the wire protocol over HTTP as a second client. All
 * state is static and shared through Wonder's fields and server.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet as a player does: MicroEmulator's Headless host in this JVM (one MIDlet per
 * JVM, so every test class gets its own fork), against the game-server stand-in on loopback.
 */
public class GameDriver {
    static GameServer server;

    static void start() throws Exception {
        server = new GameServer();
        // Port 0 lets the server pick a free port; port() is read back afterwards for the JAD and
        // for Peer.
        server.start(0);
        File jad = File.createTempFile("wonder", ".jad");
        FileWriter w = new FileWriter(jad);
        // The server property in the JAD gives the MIDlet this server's loopback address and port.
        w.write("MIDlet-1: Wonder,,Wonder\nMIDlet-Name: Wonder\nMIDlet-Vendor: Wonder\nMIDlet-Version: 4.5.0\n"
            + "server: http://127.0.0.1:" + server.port() + "/\n");
        w.close();
        System.setProperty("java.awt.headless", "true");
        // a phone answers these; the system class loader runs the MIDlet without MicroEmulator's own
        System.setProperty("microedition.platform", "MicroEmulator");
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.profiles", "MIDP-2.0");
        // The memory RMS option keeps record stores within this run, and the system class loader
        // makes the MIDlet's static fields the ones the tests read.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Wonder",
            "--propertiesjad", jad.getAbsolutePath()});
        waitFor("the title menu", () -> current() == Wonder.menuCanvas);
    }

    /** 进入游戏, then 同意 on the user agreement, until the game screen shows the map. */
    static void login() throws Exception {
        // The menu pick is skipped when the agreement is already showing, as it is after a failed
        // login's 返回.
        if (current() == Wonder.menuCanvas) {
            pick("进入游戏");
        }
        press("同意");
        waitFor("the game screen", () -> current() == Wonder.gameCanvas && null != Wonder.loadingScreen
            && Constants.stateGame == Wonder.state && Constants.ACTOR_VISIBLE == Wonder.world.getPlayer().actorState);
    }

    /** Presses and releases a key on the game screen once the last interaction's timer is over. */
    static void key(int keyCode) throws Exception {
        // The description string is built once, when waitFor is called, so a timeout message shows
        // the values from before the wait. The condition holds only once the previous move's timer
        // is done and the player has no queued commands.
        waitFor("the key timer " + Wonder.timerActive + " " + Wonder.world.getPlayer().commandQueue.count + " " + Wonder.state,
            () -> current() == Wonder.gameCanvas && Constants.statePaused != Wonder.state
                && Wonder.isTimerActive() && !Wonder.world.getPlayer().commandQueue.hasData());
        // Both events run on the display thread, so they are serialised with the paints.
        onDisplay(() -> {
            Wonder.gameCanvas.keyPressed(keyCode);
            Wonder.gameCanvas.keyReleased(keyCode);
        });
    }

    /** Runs on the display's event thread, like the keypad's own events and the paints. */
    static void onDisplay(Runnable run) throws Exception {
        // The latch blocks the caller until the runnable has run on the event thread.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Wonder.display.callSerially(() -> {
            run.run();
            done.countDown();
        });
        done.await();
    }

    static void arrow(int gameAction) throws Exception {
        key(Wonder.gameCanvas.getKeyCode(gameAction));
    }

    /** One step in a direction: a turn first when the player faces elsewhere. */
    static void step(int gameAction, int dx, int dy) throws Exception {
        WorldScreen player = Wonder.world.getPlayer();
        int x = player.gridX + dx, y = player.gridY + dy;
        // At most two presses: the first may only turn the player, and the loop stops once the
        // target is reached. For example, facing left at (5,5), step(RIGHT, 1, 0) turns on the
        // first press and moves to (6,5) on the second.
        for (int i = 0; i < 2 && (player.gridX != x || player.gridY != y); i++) {
            arrow(gameAction);
        }
        assertAt(x, y);
    }

    static void assertAt(int x, int y) {
        WorldScreen player = Wonder.world.getPlayer();
        org.junit.Assert.assertEquals("x", x, player.gridX);
        org.junit.Assert.assertEquals("y", y, player.gridY);
    }

    /** Walks to (x, y): down or up to row 5, along it, then down or up; the row is free of obstacles. */
    static void walkTo(int x, int y) throws Exception {
        // Reaching row 5 first means the horizontal leg always runs along that row.
        WorldScreen p = Wonder.world.getPlayer();
        while (p.gridY != 5) step(p.gridY < 5 ? Canvas.DOWN : Canvas.UP, 0, p.gridY < 5 ? 1 : -1);
        while (p.gridX != x) step(p.gridX < x ? Canvas.RIGHT : Canvas.LEFT, p.gridX < x ? 1 : -1, 0);
        while (p.gridY != y) step(p.gridY < y ? Canvas.DOWN : Canvas.UP, 0, p.gridY < y ? 1 : -1);
    }

    /** Turns to face a direction without stepping (the faced tile must be blocked or the turn new). */
    static void face(int gameAction, int facing) throws Exception {
        // The key is pressed only when the facing differs; an already matching facing costs no
        // press.
        if (Wonder.world.getPlayer().facing != facing) {
            arrow(gameAction);
        }
        org.junit.Assert.assertEquals(facing, Wonder.world.getPlayer().facing);
    }

    /** Waits until the server has received a message starting with these chars, and returns it. */
    static String received(int... chars) throws Exception {
        // The prefix becomes the decimal codes, each followed by a comma, and each message gets a
        // trailing comma too. So a prefix of 3,7 becomes "3,7," and matches "3,7,1" and "3,7", but
        // not "3,70".
        StringBuilder prefix = new StringBuilder();
        for (int c : chars) {
            prefix.append(c).append(',');
        }
        // The one-slot array lets the lambda hand back the message it matched.
        String[] found = new String[1];
        waitFor("the server to receive " + prefix, () -> {
            // The server's monitor is held while received is iterated.
            synchronized (server) {
                for (String m : server.received) {
                    if ((m + ",").startsWith(prefix.toString())) {
                        found[0] = m;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** The centre key's game menu, then one of its items. */
    static void menu(String item) throws Exception {
        key(Wonder.gameCanvas.getKeyCode(Canvas.FIRE));
        pick(item);
    }

    /** Types into the text field of the form now shown. */
    static void fill(String text) throws Exception {
        // Only the first TextField on the form is filled; a form without one fails the test.
        waitFor("a form", () -> current() instanceof javax.microedition.lcdui.Form);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.TextField) {
                ((javax.microedition.lcdui.TextField) form.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no text field on " + form);
    }

    static char me() {
        return Wonder.world.getPlayer().key;
    }

    /** Back on the game screen, as the menus' 返回 do. */
    static void home() throws Exception {
        // Waits until the last screen is actually shown before deciding, because getCurrent
        // changes before the screen appears.
        waitFor("the last screen to show", () -> current().isShown());
        if (current() != Wonder.gameCanvas) {
            Wonder.returnToMenu();
        }
        shows(Wonder.gameCanvas);
    }

    /** Another player, who speaks the protocol straight to the server as a second phone would. */
    static class Peer {
        char key;

        Peer() throws Exception {
            // Logs in as a second client. Its key is read from char 5 of the answer, then it sends
            // user info and enter-game with only that key.
            char[] answer = post((char) Constants.MSG_LOGIN, (char) 7, (char) 1, (char) 0, (char) 0, (char) 0);
            key = answer[5];
            post((char) Constants.MSG_USER_INFO, key);
            post((char) Constants.MSG_ENTER_GAME, key);
        }

        char[] send(int... message) throws Exception {
            char[] chars = new char[message.length];
            for (int i = 0; i < message.length; i++) {
                chars[i] = (char) message[i];
            }
            return post(chars);
        }

        /**
         * The byte count (n + 4) * 2 covers the short 1, two zero chars, the count char and the n
         * message chars. A 2-char message gives 12: 2 + 4 + 2 + 4. The reply skips 6 bytes, then
         * reads a byte count and takes half of it as chars.
         */
        static char[] post(char... message) throws Exception {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeBytes("DATA\r\n");
            out.writeShort((message.length + 4) * 2);
            out.writeShort(1);
            out.writeChar(0);
            out.writeChar(0);
            out.writeChar(message.length);
            for (char c : message) {
                out.writeChar(c);
            }
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:" + server.port() + "/").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(bytes.toByteArray());
            java.io.DataInputStream in = new java.io.DataInputStream(c.getInputStream());
            in.skipBytes(6);
            char[] answer = new char[in.readShort() / 2];
            for (int i = 0; i < answer.length; i++) {
                answer[i] = in.readChar();
            }
            return answer;
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // A RuntimeException from the check counts as not yet true, for example a cast failing
        // while another screen is current. On timeout the error lists the current screen, a form's
        // text and every message the server got.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; on screen: " + current()
                    + " " + (current() instanceof javax.microedition.lcdui.Form ? text((javax.microedition.lcdui.Form) current()) : "")
                    + " server got " + server.received);
            }
            Thread.sleep(50);
        }
    }

    /** Waits for the screen that the last action shows: lcdui changes screens a moment later. */
    static void shows(Displayable screen) throws Exception {
        // isShown is required as well, since lcdui reports the new current screen before it is
        // shown.
        waitFor("screen " + screen, () -> current() == screen && screen.isShown());
    }

    static Displayable current() {
        // Returns null once the display is gone, which happens after the game exits.
        return null == Wonder.display ? null : Wonder.display.getCurrent();
    }

    /** Presses the command labelled so on the screen shown, as the soft keys do. */
    static void press(String label) throws Exception {
        Command[] found = new Command[1];
        // The assignment inside the condition keeps the command that was found for fire.
        waitFor("a screen with " + label, () -> null != (found[0] = command(current(), label)));
        fire(current(), found[0]);
    }

    static Command command(Displayable d, String label) throws Exception {
        // setAccessible lets the test reach Displayable's command vector and listener whatever
        // their access.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        return null;
    }

    static void fire(Displayable d, Command c) throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(d)).commandAction(c, d);
    }

    /** Chooses the row that starts with text on the list shown. */
    static void choose(String text) throws Exception {
        // The condition matches the text at the start of the first row or just after a '|'
        // separator. The loop then selects the first row that starts with the text.
        waitFor("a list with " + text + " in " + (current() instanceof List ? rows((List) current()) : ""), () -> rows((List) current()).startsWith(text) || rows((List) current()).contains("|" + text));
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(text)) {
                list.setSelectedIndex(i, true);
                return;
            }
        }
    }

    /** Chooses a row of an implicit list, which selects it at once. */
    static void pick(String text) throws Exception {
        choose(text);
        // Firing SELECT_COMMAND on an implicit list runs its listener as if the row were chosen.
        fire(current(), List.SELECT_COMMAND);
    }

    static String text(javax.microedition.lcdui.Form form) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            javax.microedition.lcdui.Item item = form.get(i);
            // A StringItem gives its text and any other item its label, each followed by '|'. So a
            // form holding one string reads "text|", which is why the tests compare against
            // strings that end in '|'.
            sb.append(item instanceof javax.microedition.lcdui.StringItem
                ? ((javax.microedition.lcdui.StringItem) item).getText() : item.getLabel()).append('|');
        }
        return sb.toString();
    }

    static String rows(List list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.getString(i)).append('|');
        }
        return sb.toString();
    }
}
