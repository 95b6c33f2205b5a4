/*
 * Reads one server payload from a stream, finds the data header and applies each record to the
 * game: actor moves, the player's own state, chat and dialog text, stats, and lists handed to
 * other parsers. parse fills the shared values array and then walks it with handleRecord, and both
 * advance the same cursor, so every branch must consume exactly the values its record holds. A
 * registered MessageView listener, if there is one, receives status codes after they have been
 * applied.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ScriptReader {

	protected static short opcode;
	private byte[] buffer = new byte[4108];
	private char[] values = new char[2054];
	private char[] text = new char[512];
	private short checksum;
	private short operand;
	private short cursor;
	/**
	 * Set while a payload is being handled; parse returns at once if it is already set.
	 */
	protected boolean busy = false;
	private short pos;
	private short count;
	private DataInputStream input = null;
	private static MessageView listener = null;
	/**
	 * Set by handleRecord when a record throws, which makes parse stop the remaining records.
	 */
	private boolean failed = false;

	protected ScriptReader() {}

	protected static void setListener(MessageView parent) {
		listener = parent;
	}

	protected static void clearListener(MessageView v) {
		listener = null;
	}

	protected void parse(DataInputStream channel, short payloadLen)
		throws IOException {

		try {
			failed = false;
			if (busy)
				return;
			else {
				input = channel;
				busy = true;
				channel.readFully(buffer, 0, payloadLen);

				pos = 0;
				do {
					// look for the "DATA\r\n" marker
					if (68 == buffer[pos]) {

						if ((65 == buffer[++pos]) && (84 == buffer[++pos])
							&& (65 == buffer[++pos]) && (13 == buffer[++pos])
							&& (10 == buffer[++pos])) {

							// The two bytes after the header are copied over buffer[0] and
							// buffer[1], which were already scanned, and read back as checksum;
							// pos then points at the record data.
							buffer[0] = buffer[++pos];
							buffer[1] = buffer[++pos];
							++pos;

							checksum = Codec.readShort(buffer);
							Codec.bytesToCharsRange(checksum, pos, buffer,
								values);

							// The header gives the record count, request type and player id; the
							// first record starts at cursor 4.
							count = (short) values[0];
							NetworkClient.requestType = values[1];
							NetworkClient.playerId = values[2];
							cursor = 4;
							if (count < 1) {
								busy = false;
								return;
							}

							// parse skips one more value after each record, and a failed record
							// abandons the rest of the payload.
							for (short i = 0; i < count; ++i) {
								handleRecord();
								++cursor;
								if (failed)
									return;
							}

							return;
						}
					}
					pos++;
				} while (pos < payloadLen);

				// Reached only when no header is found; the generic catch swallows this exception,
				// and finally clears busy.
				throw new Exception("bad data");
			}
		} catch (IOException e1) {
			// A lost connection in the menu is reported as no network; during play the exception
			// is passed on to the caller.
			if (Constants.stateMenu == Wonder.state) {
				Wonder.messageView.handleStatus(Constants.STATUS_NO_NETWORK);
			} else {
				throw e1;
			}

		} catch (Exception e2) {} finally {
			busy = false;
		}
	}

	private void handleRecord() {
		try {
			opcode = (short) values[cursor];
			values[cursor] = (char) checksum;
			cursor++;

			if (opcode == Constants.MSG_ACTORS) {
				char id;
				// The actor list holds a count, a flag and one skipped value, then five values per
				// actor: id, state, column, row and operand.
				short count = (short) values[cursor];
				cursor++;
				short mergeFlag = (short) values[cursor];
				cursor++;
				cursor++;
				short stateCode;
				SpriteActor person;
				short cellX;
				short cellY;

				for (short i = 0; i < count; i++) {
					id = values[cursor];
					cursor++;
					stateCode = (short) values[cursor];
					cursor++;
					cellX = (short) values[cursor];
					cursor++;
					cellY = (short) values[cursor];
					cursor++;
					operand = (short) values[cursor];
					cursor++;

					// A place operand for the player's own id first loads the matched map, then
					// moves the player and recentres the view on the game canvas.
					if (operand == Constants.opPlaceCell && Wonder.world.getPlayer().key == id) {
						if (MapStore.keyMatched) {
							MapStore.loadMatched();
						}
						Wonder.world.getPlayer().setGridPos(cellX, cellY);
						Hud.clampView();
						Wonder.showScreen(Wonder.gameCanvas);
					}
					if (Wonder.world.getPlayer().key == id) {

					} else {

						// Other ids are updated only when findActorCell returns an actor; the
						// operand picks a one-step move in a direction, and any other value jumps
						// straight to the cell.
						person = Wonder.world.findActorCell(id);
						if (person != null) {
							person.key = id;
							person.setState(stateCode);
							person.isNpc = false;
							if (person.actorState == Constants.actorAnimating) {
								person.selectFrame();
							}
							person.actorState = Constants.ACTOR_VISIBLE;

							if (operand == Constants.DIR_UP) {
								person.moveUp(cellX, cellY);
							} else if (operand == Constants.DIR_DOWN) {
								person.moveDown(cellX, cellY);
							} else if (operand == Constants.DIR_LEFT) {
								person.moveLeft(cellX, cellY);
							} else if (operand == Constants.DIR_RIGHT) {
								person.moveRight(cellX, cellY);
							} else if (operand == Constants.opPlaceCell) {
								person.setGridPos(cellX, cellY);
								if (Wonder.world.getPlayer().key == id) {
									Hud.clampView();
									Wonder.showScreen(Wonder.gameCanvas);
								}
							} else {
								person.setGridPos(cellX, cellY);
							}

						}
					}
				}
				return;
			} else if (opcode == Constants.STATUS_CONFIG_USER) {
				// cursor is not advanced here; the extra step that parse takes after each record
				// passes over this value.
				Wonder.world.setPlayerKey(values[cursor]);
				if (null != listener) {
					listener.handleStatus(opcode);
				}
				return;
			} else if (opcode == Constants.STATUS_ENTER_GAME) {
				if (null != listener) {
					listener.handleStatus(opcode);
				}
				return;
			} else if (opcode == Constants.STATUS_OK_ALT) {
				// The player record holds the state, then column and row, read in that order by
				// the left-to-right post-increments.
				short stateCode = (short) values[cursor];
				Wonder.world.getPlayer().setState(stateCode);
				cursor++;
				Wonder.world.getPlayer().setGridPos((short) values[cursor++],
					(short) values[cursor++]);
				Wonder.world.getPlayer().selectFrame();
				Wonder.world.getPlayer().actorState = Constants.ACTOR_VISIBLE;
				if (null != listener) {
					listener.handleStatus(opcode);
				}
				return;
			} else if (opcode == Constants.opPlaceActor) {
				Wonder.world.getPlayer().setGridPos((short) values[cursor++],
					(short) values[cursor++]);
				MessageRenderer.title = null;
				Wonder.state = Constants.stateGame; //必要嗎？
				Hud.clampView();
				return;
			} else if (opcode == Constants.opPlaceCell) {
				SpriteActor actor;
				char id = values[cursor];
				short actorState;
				short col;
				short row;

				cursor++;
				actorState = (short) values[cursor];
				cursor++;
				col = (short) values[cursor];
				cursor++;
				row = (short) values[cursor];
				cursor++;

				actor = Wonder.world.findActorCell(id);
				if (actor == null) {
					return;
				}
				actor.key = id;
				actor.setState(actorState);
				actor.actorState = Constants.ACTOR_VISIBLE;
				actor.selectFrame();
				actor.setGridPos(col, row);
				return;
			} else if (opcode == Constants.opRemoveActor) {
				SpriteActor actor;
				char id = values[cursor];
				cursor++;

				if (id == CellManager.playerKey) {
					return;
				}

				actor = Wonder.world.findActorCell(id);
				if (actor == null) {
					return;
				}
				actor.markDone();
				return;
			} else if (opcode == Constants.opChat ||
				opcode == Constants.opMessage ||
				opcode == Constants.opDialog ||
				opcode == Constants.opTextInput ||
				opcode == Constants.opTextMenu ||
				opcode == Constants.opChoice) {

				short highlight = 0;
				char namesByte = 0;
				short len;
				short cut = 0;

				// Chat and message records carry highlight and sender values before the length;
				// the other kinds open a new ChatScreen and clear text first.
				if ((opcode == Constants.opChat) || (opcode == Constants.opMessage)) {
					highlight = (short) values[cursor];
					cursor++;
					namesByte = values[cursor];
					cursor++;
					len = (short) values[cursor];
					cursor++;
				} else {
					Wonder.dialog = new ChatScreen();
					Wonder.showScreen(Wonder.dialog);
					Codec.clearChars(text);
					len = (short) values[cursor];
					cursor++;
					// Longer dialog texts keep MAX_STRING_LENGTH - 1 characters and cut counts the
					// rest, so len plus cut still equals the sent length and the cursor lands on
					// the next record.
					if (len > Constants.MAX_STRING_LENGTH) {
						cut = (short) (len - (Constants.MAX_STRING_LENGTH - 1));
						len = (short) (Constants.MAX_STRING_LENGTH - 1);
					}
				}
				for (short i = 0; i < len; i++) {
					text[i] = values[cursor];
					cursor++;
				}
				// the rest of a cut text is skipped
				cursor += cut;

				if (opcode == Constants.opChat) {
					if ((null != Hud.grid)) {
						// Highlight 0 or 4 just adds the line to the HUD grid. Highlight 1 also
						// opens a chat dialog if the game canvas is showing, stores the sender as
						// the selected key and plays an alert.
						if ((0 == highlight) || (4 == highlight)) {
							Hud.grid.addText(text, len, namesByte);
						} else if (1 == highlight) {
							if (Wonder.gameCanvas.isShown()) {
								Wonder.dialog = new ChatScreen(Constants.CHAT);
								Wonder.showScreen(Wonder.dialog);
								Wonder.dialog.showMessage("对话", new String(text, 0, len));
								WorldScreen.selectedKey = namesByte;
							}

							Hud.grid.addTextFlagged(text, len, namesByte, false);
							Painter.playAlert();
						}
					}
					return;
				} else if (opcode == Constants.opMessage) {
					// Only highlight 3 is shown, as a message in messageView; other message
					// records are consumed and dropped.
					if (3 == highlight) {
						Wonder.state = Constants.opMessage;
						Wonder.messageView.append(new String(text, 0, len));
						if (null != listener) {
							listener.handleStatus(opcode);
						}
					}
					return;
				} else {
					Wonder.dialog.appendMessage(new String(text, 0, len));
				}
				return;
			} else if (opcode == Constants.STATUS_OK) {
				// Map data and the list messages below are parsed elsewhere; each parser returns
				// the cursor position after its record.
				cursor = new MapDataDecoder().decode(opcode, values, cursor, text);
				if (null != listener) {
					listener.handleStatus(opcode);
				}
				System.gc();
				return;
			} else if (opcode == Constants.MSG_FRIENDS ||
				opcode == Constants.MSG_ACTOR_NAME ||
				opcode == Constants.MSG_SHOW_DIALOG ||
				opcode == Constants.MSG_SETTINGS ||
				opcode == Constants.MSG_LIST_ONE ||
				opcode == Constants.MSG_SKILLS ||
				opcode == Constants.MSG_EQUIPMENT ||
				opcode == Constants.MENU_BAG ||
				opcode == Constants.MENU_SHOP ||
				opcode == Constants.MENU_PET ||
				opcode == Constants.MENU_QUERY ||
				opcode == Constants.MENU_CHAT) {
				cursor = new MessageParser().	
					parseMessage(opcode, values, cursor, text);
				return;
			} else if (opcode == Constants.MSG_ATTRIBUTES ||
				opcode == Constants.MSG_BATTLE) {
				cursor = new StatusParser().parseStatus(opcode, values, cursor, text);
				return;
			} else if (opcode == Constants.MSG_PLAYER_STATS) {
				// The stats record holds one skipped value and the command key. Experience, its
				// maximum and money each follow as two 16-bit halves, high first, so 1 then 5
				// gives 65541. Stamina, mana, their maximums and the attributes take one value
				// each.
				cursor++;
				WorldScreen.commandKeyI = values[cursor];
				cursor++;
				WorldScreen.experience = values[cursor] << 16;
				cursor++;
				WorldScreen.experience += values[cursor];
				cursor++;
				WorldScreen.experienceMax = values[cursor] << 16;
				cursor++;
				WorldScreen.experienceMax += values[cursor];
				cursor++;
				WorldScreen.money = values[cursor] << 16;
				cursor++;
				WorldScreen.money += values[cursor];
				cursor++;
				WorldScreen.stamina = values[cursor];
				cursor++;
				WorldScreen.staminaMax = values[cursor];
				cursor++;
				WorldScreen.mana = values[cursor];
				cursor++;
				WorldScreen.manaMax = values[cursor];
				cursor++;
				WorldScreen.attack = values[cursor];
				cursor++;
				WorldScreen.defence = values[cursor];
				cursor++;
				WorldScreen.intellect = values[cursor];
				cursor++;
				WorldScreen.agility = values[cursor];
				cursor++;
				WorldScreen.charm = values[cursor];
				cursor++;
				return;
			} else {
				return;
			}
		} catch (Exception e) {
			// Any error in a record sets failed, so parse stops instead of reading values that no
			// longer line up.
			failed = true;
			return;
		}
	}
}
