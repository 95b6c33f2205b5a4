/*
 * The local player's actor: it turns key presses into movement, menu and interaction actions,
 * queues move and status requests with NetworkClient, and scrolls the HUD as it steps. Static
 * fields hold the player's stats, skills, equipment, friends and the key of the last chosen unit,
 * which the menu screens read. A move key turns the actor first; it moves only if it already faces
 * that way and the next tile is inside the map, passable and free of an NPC, and either way a
 * four-char move request is queued. checkInteraction inspects the faced tile to show an NPC's
 * text, start an NPC chat or shop request, report a block, or open a menu for another player.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class WorldScreen extends SpriteActor {
    /**
     * Shared scratch buffer for outgoing requests: char 0 is the command code and the arguments
     * follow; each send passes how many chars to queue.
     */
    private char[] sendBuffer;
    protected static char[] waitingText;
    protected static char[] closeNpcText;
    protected static char[] openNpcText;
    protected static char[] commErrorText;
    /**
     * Key of the unit or row last chosen; set by checkInteraction and menus, and used as the
     * target of messages, money and items.
     */
    protected static char selectedKey;
    /**
     * Third column of the map marker found under the actor by an interact press.
     */
    protected static char pendingTarget;
    /**
     * While false, stepping in front of an NPC no longer shows its text.
     */
    private boolean npcToggle;
    /**
     * Maps Integer unit keys to friend names; showFriends lists its entries.
     */
    protected static Hashtable friendTable;
    protected static char commandKeyI;
    protected static char stamina;
    protected static char agility;
    protected static char mana;
    protected static char manaMax;
    protected static char attack;
    protected static char defence;
    protected static char intellect;
    protected static char charm;
    protected static char staminaMax;
    protected static int experience;
    protected static int experienceMax;
    protected static int money;
    protected static Vector skillKeys;
    protected static Vector skillNames;
    protected static Vector equipmentKeys;
    protected static Vector equipmentNames;

    protected WorldScreen() {
        npcToggle = true;
        skillKeys = new Vector(7);
        skillNames = new Vector(7);
        equipmentKeys = new Vector(9);
        equipmentNames = new Vector(9);
        sendBuffer = new char[50];
        facing = Constants.FACE_DOWN;
        friendTable = new Hashtable(10);
        // Passed to addText together with its array length, so it has no length prefix.
        waitingText = "请等待".toCharArray();
        // the remaining texts carry their length in the first char
        String s = "关闭NPC介绍";
        // Index 0 holds the length and the text starts at 1: "通信异常" gives a five-char array with 4
        // at index 0. addTextAt is called with start 1 and that length.
        closeNpcText = new char[s.length() + 1];
        closeNpcText[0] = (char) s.length();
        System.arraycopy(s.toCharArray(), 0, closeNpcText, 1, s.length());
        String s2 = "打开NPC介绍";
        openNpcText = new char[s2.length() + 1];
        openNpcText[0] = (char) s2.length();
        System.arraycopy(s2.toCharArray(), 0, openNpcText, 1, s2.length());
        String s3 = "通信异常";
        commErrorText = new char[s3.length() + 1];
        commErrorText[0] = (char) s3.length();
        System.arraycopy(s3.toCharArray(), 0, commErrorText, 1, s3.length());
    }

    protected void setState(short newState) {
        super.setState(newState);
    }

    protected void render() {
        // Converts map pixels to screen pixels by subtracting the HUD's scroll offset.
        short sx = (short) (pixelX - Hud.offsetX);
        short sy = (short) (pixelY - Hud.offsetY);
        Painter.drawFrame(spriteSheet, currentFrame, sx, sy);
    }

    protected void stepUp() {
        super.stepUp();
        // The HUD scrolls with the actor only in the game state; steps taken in other states leave
        // the view where it is.
        if (Wonder.state == Constants.stateGame) {
            Hud.scrollUp();
        }
    }

    protected void stepDown() {
        super.stepDown();
        if (Wonder.state == Constants.stateGame) {
            Hud.scrollDown();
        }
    }

    protected void stepLeft() {
        super.stepLeft();
        if (Wonder.state == Constants.stateGame) {
            Hud.scrollLeft();
        }
    }

    protected void stepRight() {
        super.stepRight();
        if (Wonder.state == Constants.stateGame) {
            Hud.scrollRight();
        }
    }

    protected void handleKey(int keyCode) {
        int canMove = 0;
        // Keys are ignored while commandQueue still holds data, so no new action starts on top of
        // pending ones.
        if (commandQueue.hasData()) {
            return;
        }
        if (Constants.KEY_MENU == keyCode) {
            Wonder.menuCanvas.buildMenu();
            Wonder.showScreen(Wonder.menuCanvas);
        } else if (Constants.KEY_INTERACT == keyCode) {
            Wonder.menuCanvas.buildMenu();
            // The menu is cleared before checkInteraction fills it, so it holds only marker or NPC
            // choices.
            Wonder.menuCanvas.clearItems();
            checkInteraction(gridX, gridY, (short) 2);
        } else if (Constants.KEY_FLUSH == keyCode) {
            MessageRenderer.flushAll();
        } else if (Constants.KEY_BUSY == keyCode) {
            Wonder.startBusy();
        } else if (Constants.KEY_NEXT_PHASE == keyCode) {
            Hud.nextPhase();
        } else if (Constants.KEY_TOGGLE_NPC == keyCode) {
            // Each press flips the flag and shows the matching notice.
            if (npcToggle) {
                npcToggle = false;
                Hud.grid.addTextAt(closeNpcText, (short) 1, (short) closeNpcText[0], (char) 0);
            } else {
                npcToggle = true;
                Hud.grid.addTextAt(openNpcText, (short) 1, (short) openNpcText[0], (char) 0);
            }
        } else if (Constants.KEY_FRIENDS == keyCode) {
            showFriends();
        } else if (Constants.KEY_OTHER == keyCode) {
        } else {
            short newFacing;
            if (keyCode == Constants.KEY_UP) {
                sendBuffer[0] = (char) Constants.CMD_MOVE;
                newFacing = Constants.FACE_UP;
                // The NPC test uses the old facing, so it only matters when the new facing equals
                // it, the one case that moves; a different key only turns the actor and sends
                // canMove 0. tiles is indexed [row][column], and values up to MAX_PASSABLE can be
                // walked on.
                if (gridY > 0 && Wonder.loadingScreen.tiles[gridY - 1][gridX] <= Constants.MAX_PASSABLE && !checkInteraction(gridX, gridY, (short) 3)) {
                    if (newFacing == facing) {
                        moveUp(gridX, gridY);
                        canMove = 1;
                    }
                }
            } else if (keyCode == Constants.KEY_RIGHT) {
                sendBuffer[0] = (char) Constants.CMD_MOVE;
                newFacing = Constants.FACE_RIGHT;
                if (gridX < Wonder.loadingScreen.cols - 1 && Wonder.loadingScreen.tiles[gridY][gridX + 1] <= Constants.MAX_PASSABLE
                        && !checkInteraction(gridX, gridY, (short) 3)) {
                    if (newFacing == facing) {
                        moveRight(gridX, gridY);
                        canMove = 1;
                    }
                }
            } else if (keyCode == Constants.KEY_DOWN) {
                sendBuffer[0] = (char) Constants.CMD_MOVE;
                newFacing = Constants.FACE_DOWN;
                if (gridY < Wonder.loadingScreen.rows - 1 && Wonder.loadingScreen.tiles[gridY + 1][gridX] <= Constants.MAX_PASSABLE
                        && !checkInteraction(gridX, gridY, (short) 3)) {
                    if (newFacing == facing) {
                        moveDown(gridX, gridY);
                        canMove = 1;
                    }
                }
            } else if (keyCode == Constants.KEY_LEFT) {
                sendBuffer[0] = (char) Constants.CMD_MOVE;
                newFacing = Constants.FACE_LEFT;
                if (gridX > 0 && Wonder.loadingScreen.tiles[gridY][gridX - 1] <= Constants.MAX_PASSABLE
                        && !checkInteraction(gridX, gridY, (short) 3)) {
                    if (newFacing == facing) {
                        moveLeft(gridX, gridY);
                        canMove = 1;
                    }
                }
            } else {
                // Any other key sends nothing.
                return;
            }
            // Move request layout: CMD_MOVE, the actor's key, the new facing, and 1 if it moved or
            // 0 if it only turned.
            sendBuffer[1] = key;
            sendBuffer[2] = (char) newFacing;
            sendBuffer[3] = (char) canMove;
            setFacing(newFacing);
            // Mode 0 shows the intro of an NPC now in front of the actor.
            checkInteraction(gridX, gridY, (short) 0);
            NetworkClient.queueChars(sendBuffer, (short) 4);
        }
    }

    protected void sendStatus() {
        // Two-char request: CMD_STATUS followed by the actor's key.
        sendBuffer[0] = (char) Constants.CMD_STATUS;
        sendBuffer[1] = key;
        NetworkClient.queueChars(sendBuffer, (short) 2);
    }

    // mode 0: after a move, 2: interact, 3: only test whether the faced tile is blocked
    protected boolean checkInteraction(short x, short y, short mode) {
        SpriteActor unit;
        MessageRenderer grid;
        short unitCount;
        boolean blocked = false;
        int showMenu = 0;
        // Only an interact press looks for a map marker on the actor's own tile, before x and y
        // are shifted to the faced tile.
        if (2 == mode) {
            for (short i = 0; i < MapMarkers.capacity; i++) {
                if (MapMarkers.table[i][0] == x && MapMarkers.table[i][1] == y) {
                    pendingTarget = MapMarkers.table[i][2];
                    Wonder.menuCanvas.buildMenu();
                    Wonder.menuCanvas.clearItems();
                    Wonder.menuCanvas.appendItem(MapMarkers.labels[i], (char) Constants.CMD_POSITION);
                    showMenu = 1;
                    break;
                }
            }
        }
        // From here on, x and y name the tile in front of the actor.
        if (Constants.FACE_UP == facing) {
            y--;
        } else if (Constants.FACE_DOWN == facing) {
            y++;
        } else if (Constants.FACE_LEFT == facing) {
            x--;
        } else if (Constants.FACE_RIGHT == facing) {
            x++;
        }
        unitCount = Wonder.world.cells.size;
        unit = null;
        for (short nameLen = 0; nameLen < unitCount; nameLen++) {
            unit = Wonder.world.cells.getUnit(nameLen);
            // Only units in the NPC actor state are considered; isNpc then separates real NPCs
            // from other players.
            if (null != unit && Constants.ACTOR_TYPE_NPC == unit.actorState && unit.gridX == x && unit.gridY == y) {
                selectedKey = unit.key;
                if (unit.isNpc) {
                    if (0 == mode && npcToggle) {
                        if (null != unit.textBuffer) {
                            grid = Hud.grid;
                            // Text is shown only when no message is pending, and the scan then
                            // stops; otherwise it goes on to the next unit.
                            if (!MessageRenderer.hasPending) {
                                grid = Hud.grid;
                                grid.addTextAt(unit.textBuffer, (short) 1, (short) unit.textBuffer[0], (char) 0);
                                unit.drawPending = true;
                                Wonder.startTimer(Wonder.timerShortDelay);
                                break;
                            }
                        }
                    } else if (2 == mode) {
                        unit.drawPending = true;
                        Wonder.startTimer(Wonder.busyDelay);
                        Hud.grid.addText(waitingText, (short) waitingText.length, (char) 0);
                        // For a value within 16 bits, OR with 65531 gives 65535 exactly when the
                        // bit of value 4 is set, and OR with 65533 below tests the bit of value 2;
                        // when both are set, the value-4 branch wins.
                        if ((unit.npcFlags | 65531) == 65535) {
                            sendBuffer[0] = (char) Constants.CODE_UNEQUIP;
                            sendBuffer[1] = Wonder.world.getPlayer().key;
                            sendBuffer[2] = selectedKey;
                            // Five-char request: CODE_UNEQUIP, the player's key, the NPC's key,
                            // MENU_SHOP and 0.
                            sendBuffer[3] = (char) Constants.MENU_SHOP;
                            sendBuffer[4] = (char) 0;
                            NetworkClient.queueChars(sendBuffer, (short) 5);
                            break;
                        } else if ((unit.npcFlags | 65533) == 65535) {
                            Wonder.menuCanvas.appendItem("同NPC交谈", (char) 1);
                            Wonder.menuCanvas.appendItem("战斗", (char) Constants.SCREEN_BATTLE);
                            showMenu = 1;
                            break;
                        } else {
                            // NPCs with neither bit start a chat: CMD_CHAT, the actor's key, 1,
                            // the NPC's key and 0.
                            sendBuffer[0] = (char) Constants.CMD_CHAT;
                            sendBuffer[1] = key;
                            sendBuffer[2] = (char) 1;
                            sendBuffer[3] = selectedKey;
                            sendBuffer[4] = (char) 0;
                            NetworkClient.queueChars(sendBuffer, (short) 5);
                            break;
                        }
                    } else if (3 == mode) {
                        // Mode 3 only reports the NPC, so handleKey refuses the move.
                        blocked = true;
                    }
                } else if (2 == mode) {
                    // Another player in front: the marker menu is dropped and a friend menu for
                    // that player opens with a PK command. nameBuffer holds its length at index 0
                    // and the name from index 1.
                    showMenu = 0;
                    Wonder.progressView.showMenu(Constants.MENU_FRIEND);
                    Wonder.progressView.appendItem(new String(unit.nameBuffer, 1, unit.nameBuffer[0]), unit.key);
                    Wonder.progressView.addPkCommand(Constants.CODE_PK);
                    Wonder.showScreen(Wonder.progressView);
                }
            }
        }
        if (1 == showMenu) {
            Wonder.showScreen(Wonder.menuCanvas);
        }
        return blocked;
    }

    protected static void showFriends() {
        Wonder.progressView.showMenu(Constants.CMD_FRIEND_LIST);

        try {
            Enumeration keys = friendTable.keys();
            while (keys.hasMoreElements()) {
                // Each Integer key becomes the row's key char and its name the row text; Hashtable
                // enumeration order is unspecified, so rows come in no set order.
                Integer key = (Integer) keys.nextElement();
                String value = (String) friendTable.get(key);
                Wonder.progressView.appendItem(value, (char) key.intValue());
            }
        }
        catch (Exception e) {
        }
        finally {
            // The list is shown even if reading the table throws, with the rows added up to that
            // point.
            Wonder.showScreen(Wonder.progressView);
        }
    }
}
