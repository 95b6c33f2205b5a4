/*
 * Shows server text on a form in one of three modes set by screenType: chat screens parse a sender
 * name, '#'-separated reply options or an "@&@" answer prompt; battle screens keep a short rolling
 * log with fight, escape and item commands; screens built with no type (-1) show plain text with a
 * back command. commandAction routes each command by mode. Choosing a reply option shows its label
 * with a confirm command, and confirming packs a chat packet for NetworkClient, while a typed
 * answer goes out through Wonder.menuCanvas. Battle commands act only while the static
 * battleActive flag is set.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ChatScreen extends Form implements CommandListener {
	
	private Command sendCommand = null;
	private Command confirmCommand = null;
	private Command backCommand = null;
	private Command fightCommand = null;
	private Command itemsCommand = null;
	private Command escapeCommand = null;
	
	private Command addFriendCommand = null; 
	/**
	 * Allocated with ten slots only on chat screens; elsewhere it stays null, which commandAction
	 * checks before clearing the options.
	 */
	private Command[] optionCommands;

	private short screenType;
	private TextField answerField;
	/**
	 * Created only for battle screens; it shows either the skill list or the item list.
	 */
	private SelectionList battleSession = null;
	/**
	 * Number of battle lines currently on the form.
	 */
	private byte lineCount = 0;
	
	/**
	 * Shared by every instance; fight, escape and items do nothing while it is false.
	 */
	protected static boolean battleActive = false;
	
	/**
	 * Sender name from the last chat message, which the add-friend command sends on.
	 */
	private String targetName = null;
	/**
	 * Label of the chosen reply option, kept until confirm packs it.
	 */
	private String pendingText = null;

	protected ChatScreen() {
		super(Constants.gameTitle);
		screenType = -1;
		// Both constructors drop Wonder.panel and request garbage collection before building their
		// commands.
		Wonder.panel = null;
		System.gc();
		backCommand = new Command("返回", Command.BACK, 1);
		addCommand(backCommand);
		setCommandListener(this);
	}

	protected ChatScreen(short screenType) {
		super(Constants.gameTitle);
		this.screenType = screenType;
		Wonder.panel = null;
		System.gc();
		if (screenType == Constants.SCREEN_BATTLE) {
			fightCommand = new Command("战斗", Command.SCREEN, 1);
			addCommand(fightCommand);
			escapeCommand = new Command("逃跑", Command.SCREEN, 2);
			addCommand(escapeCommand);
			itemsCommand = new Command("物品", Command.SCREEN, 3);
			addCommand(itemsCommand);
			battleSession = new SelectionList("");
		} else if (Constants.CHAT == this.screenType) {
			addFriendCommand = new Command("加为好友", Command.SCREEN, 1);
			addCommand(addFriendCommand);
			backCommand = new Command("返回", Command.BACK, 2);
			addCommand(backCommand);
			optionCommands = new Command[10]; 
		} else {
			backCommand = new Command("返回", Command.BACK, 1);
			addCommand(backCommand);
		}
		setCommandListener(this);
	}

	/**
	 * MIDP ignores a command that is not on the screen, null among them; MicroEmulator's
	 * removeCommand throws on null, so null is passed over here.
	 */
	public void removeCommand(Command command) {
		if (null != command) {
			super.removeCommand(command);
		}
	}

	protected void appendMessage(String msg) {
		// Chat and plain screens replace the whole form with each message, since showMessage
		// clears it first.
		if (Constants.CHAT == screenType || -1 == screenType) {
			showMessage("", msg);
			 
			removeCommand(addFriendCommand); 
		} else if (screenType == Constants.SCREEN_BATTLE) {
			append(msg);
			// The fifth line raises the count to 5, which deletes the oldest item at index 0.
			lineCount++;
			// Keep at most four lines of battle text
			if (lineCount >= 5) {
				delete(0);
				lineCount--;
			}
		}
	}

	protected void showMessage(String header, String body) {
		// Add-friend survives only when the body starts with one of the two prefix characters, and
		// the later checks can still remove it.
		if(body.charAt(0) == Constants.TEXT_PREFIX_FIRST || body.charAt(0) == Constants.TEXT_PREFIX_SECOND) {
		} else {
			removeCommand(addFriendCommand);
		}
		clearMessages();
		setTitle(header);

		if (Constants.CHAT == screenType) {
			short optionIndex = 0;
			
			// The sender's name precedes the first ':'
			short pos = (short)body.indexOf((int) ':');
			// A name of 1 to 20 characters qualifies: for "Li:hi" pos is 2 and targetName becomes
			// "Li". A colon at index 0 or past index 20 removes add-friend instead.
			if (pos >= 1 && pos <= 20) { 
				targetName = body.substring(0, pos); 
			} else {
				removeCommand(addFriendCommand);
			}
			
			// Text after each '#' becomes a selectable option
			pos = (short) body.indexOf('#');
			// For "Pick one#North#South" the form shows "Pick one" and gains the commands "North"
			// and "South"; the last segment runs to the end of the body and returns. A body can
			// carry at most ten options, the size of optionCommands.
			if (-1 != pos) {
				removeCommand(addFriendCommand); 
				append(body.substring(0, pos));
				while (true) {
					short nextPos = (short)body.indexOf('#', pos + 1);
					if (-1 == nextPos) {
						optionCommands[optionIndex] = new Command(body.substring(pos + 1), Command.SCREEN, 2);
						addCommand(optionCommands[optionIndex]);
						return;
					} else {
						optionCommands[optionIndex] = new Command(body.substring(pos + 1, nextPos), Command.SCREEN, 2);
						addCommand(optionCommands[optionIndex]);
					}
					optionIndex++;
					pos = nextPos;
				}
			} else if (body.endsWith("@&@")) {
				// A trailing "@&@" asks the player for a typed answer
				append(body.substring(0, body.length() - 3));
				// Created with a maximum of 10 characters, then widened to 50.
				answerField = new TextField("回答：", "", 10, TextField.ANY);
				answerField.setMaxSize(50);
				append(answerField);
				sendCommand = new Command("发送", Command.OK, 1);
				addCommand(sendCommand);
				removeCommand(addFriendCommand); 
			} else {
				append(body);
			}
		} else if (-1 == screenType) {
			// Plain screens append the body without any parsing.
			append(body);
		}
	}

	/**
	 * Takes the battle commands off and adds a fresh back command, which on a battle screen
	 * returns to the menu; NetworkWatchdog calls this after a battle request times out.
	 */
	public void resetCommands() {
		removeCommand(escapeCommand);
		removeCommand(fightCommand);
		removeCommand(itemsCommand);
		backCommand = new Command("返回", Command.BACK, 1);
		addCommand(backCommand);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (Constants.CHAT == screenType || -1 == screenType) {
			if (command == backCommand) {
				Wonder.popScreen();
			} else if (command == confirmCommand) {
				// Only the text before the first ':' of the chosen label is sent. For the label
				// "go:north": pendingText becomes "go", length is 2, the buffer holds 8 chars, and
				// 7 are queued: CMD_CHAT, player key, 1, selected key, 2, 'g', 'o'.
				short pos = (short)pendingText.indexOf((int) ':');
				pendingText = pendingText.substring(0, pos);
				char length = (char) pendingText.length();
				char[] buffer = new char[length + 6];
				for (int i = length - 1; i >= 0; i--) {
					buffer[i + 5] = pendingText.charAt(i);
				}
				buffer[0] = (char) Constants.CMD_CHAT;
				buffer[1] = Wonder.world.getPlayer().key;
				buffer[2] = 1;
				buffer[3] = WorldScreen.selectedKey;
				buffer[4] = length;
				NetworkClient.queueChars(buffer, (short) (5 + length));
				Wonder.startTimer(Wonder.busyDelay);
				Wonder.popScreen();
			} else if (command == sendCommand) {
				// The typed answer goes out with the same "@&@" suffix that marked the prompt.
				Wonder.menuCanvas.sendMessage(answerField.getString() + "@&@", (short) 0);
			} else if(command == addFriendCommand) {
				if(targetName != null) { 
					Wonder.menuCanvas.sendMessage(targetName, Constants.ADD_FRIEND_INPUT);
				}
			} else {
				// Any other command is one of the reply options. Its label replaces the form text
				// and every option command is removed; null slots are passed over by
				// removeCommand.
				clearMessages();
				confirmCommand = new Command("确定", Command.OK, 1);
				addCommand(confirmCommand);
				pendingText = command.getLabel();
				append(pendingText);
				
				if(null != optionCommands) {
					for(short i = 0; i < 10; i++) {
						removeCommand(optionCommands[i]);
					}
				}
			}
		} else if (screenType == Constants.SCREEN_BATTLE) {
			// A battle screen has a back command only after resetCommands has run.
			if (command == backCommand) {
				Wonder.state = Constants.stateGame;
				Wonder.returnToMenu();
				return;
			}
			if (true == battleActive) {
				if (command == escapeCommand) {
					// The escape packet is SCREEN_BATTLE as the command char, the player key, the
					// selected key, then '\t'.
					char[] buffer = new char[4];
					buffer[0] = (char) Constants.SCREEN_BATTLE;
					buffer[1] = Wonder.world.getPlayer().key;
					buffer[2] = WorldScreen.selectedKey;
					buffer[3] = '\t';
					NetworkClient.queueChars(buffer, (short) 4);
					appendMessage("逃窜中...");
					// Arms the 80-second timeout that NetworkWatchdog checks.
					SelectionList.lastRequestMillis = System.currentTimeMillis();
				} else if (command == fightCommand) {
					// Rebuilds list two from the current skills before showing it, while items
					// shows list one as it stands.
					SelectionList.resetListTwo();
					// Pairs both lists by index. skillNames must be at least as long as
					// skillKeys, whose entries must parse as integers.
					for (short i = 0; i < WorldScreen.skillKeys.size(); i++) {
						SelectionList.addListTwoItem((String) WorldScreen.skillNames.elementAt(i), (char) Integer.parseInt((String) WorldScreen.skillKeys.elementAt(i)));
					}
					battleSession.show(this, Constants.REQUEST_LIST_TWO);
					return;
				} else if (command == itemsCommand) {
					battleSession.show(this, Constants.REQUEST_LIST_ONE);
					return;
				}
			}
		}
	}

	public void clearMessages() {
		// Deletes from the last index down so the remaining indices stay valid during removal.
		for (int i = size() - 1; i >= 0; i--) {
			delete(i);
		}
	}
}
