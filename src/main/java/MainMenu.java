/*
 * Shows the game's list menu, whose rows depend on Wonder.state, and turns a chosen row or typed
 * text into a screen change or a char frame queued on NetworkClient. buildMenu fills the list
 * through appendItem, which keeps itemCodes in step with the rows, so a row index also indexes
 * that row's code. commandAction dispatches first on the row's text and only then falls back to
 * the code. sendMessage packs text into a chat, friend or amount frame, clears subScreen and pops
 * the screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener{
	
	private Wonder game;
	
	private InputForm subScreen;		
	
	/**
	 * Holds one code per row, parallel to the list rows. Its 30 slots exceed the longest menu
	 * built here, the 13 rows of stateGame.
	 */
	private char[] itemCodes;
	
	/**
	 * Next free slot in itemCodes, equal to the number of rows appended since the last clearItems.
	 */
	private byte itemCount;
	
	private Command backCommand;

	protected MainMenu(String title, short listType, Wonder game) {
		
		super(title, listType);
		
		System.gc();
		
		this.game = null;
		
		this.game = game;
		
		this.subScreen = null;
		
		this.itemCodes = null;
		
		this.itemCount = 0;
				
		this.backCommand = new Command("返回", Command.BACK, 1);
	
		this.itemCodes = new char[30];
		
		this.buildMenu();

	}
	
	/**
	 * Always starts with clearItems, so calling it again after a state change replaces the rows
	 * instead of adding to them, and itemCount restarts at 0.
	 */
	protected void buildMenu() {
		
		this.clearItems();					
		
		this.setCommandListener(this);
		
		if (Constants.stateMenu == Wonder.state) {
			
			this.appendItem("进入游戏", (char)0);
			
			this.appendItem("游戏帮助", (char)0);
			
			this.appendItem("关于", (char)0);
			
			this.appendItem("退出游戏", (char)0);
			
		}
		
		else if (Constants.stateGame == Wonder.state) {
			
			this.appendItem("玩家状态", (char)0);
			
			this.appendItem("地图频道", (char)0);
			
			this.appendItem("世界频道", (char)0);
								
			this.appendItem("在线人数", (char)0);
			
			this.appendItem("游戏设置", (char)0);
						
			this.appendItem("查收最新私人留言", (char)0);
			
			// A row with a nonzero code can reach sendAction when no text branch in commandAction
			// matches it; the nearby-players and online-manual rows depend on this.
			this.appendItem("好友列表(键*)", (char)Constants.CMD_FRIEND_LIST);
			
			this.appendItem("周围玩家(键7)", (char)Constants.CMD_NEARBY_PLAYERS);
			
			this.appendItem("消息记录(键3)", (char)0);
																		
			this.appendItem("游戏帮助", (char)0);			
			
			this.appendItem("关于", (char)0);
			
			this.appendItem("在线手册", (char)Constants.CMD_ONLINE_MANUAL);
			
			this.appendItem("退出游戏", (char)0);
			
			this.addCommand(this.backCommand);
								
		}
		
		else if (Constants.STATE_LIMITED == Wonder.state) {
			
			this.addCommand(this.backCommand);
			
			this.appendItem("玩家状态", (char)0);
			
			this.appendItem("地图频道", (char)0);
			
			this.appendItem("游戏帮助", (char)0);
			
			this.appendItem("游戏简介", (char)0);
			
		}
		
		else {
			
			this.appendItem("游戏帮助", (char)0);
			
			this.appendItem("关于", (char)0);
			
			this.appendItem("退出游戏", (char)0);
			
			this.addCommand(this.backCommand);
											
		}		
		
	}
	
	protected void clearItems() {
		
		this.itemCount = 0;
				
		// The size is read once because delete(0) shrinks the list; deleting index 0 that many
		// times empties it.
		short count = (short)this.size();
		
		this.removeCommand(this.backCommand);
		
		for (short i = 0; i < count; i ++) {
			
			this.delete(0);
			
		}
				
		// backCommand is detached and attached again, so after clearItems it is present in every
		// state, including stateMenu, where buildMenu never adds it.
		this.addCommand(this.backCommand);
		
		System.gc();
		
	}	
	
	protected void appendItem(String item, char itemCode) {
		
		this.append(item, null);
				
		// The code is written at the index the new row just took, because itemCount equals the row
		// count before the increment.
		this.itemCodes[this.itemCount] = itemCode;				
		
		this.itemCount ++;
			
	}	
	
	public void commandAction(Command cmd, Displayable dp) {
		
		List lst = (List)dp;
		
		// Back is checked before the selection, so it still works on an empty list.
		if (cmd == this.backCommand) {
			
			this.game.returnToMenu();									
			
			return;
			
		}
		
		int sel = lst.getSelectedIndex();
		
		// -1 means no row is selected; the menu is left without any other action.
		if (-1 == sel) {
			
			this.game.returnToMenu();

			return;
			
		}
		
		// Dispatch uses the row's visible text. A text changed in buildMenu must also be changed
		// here, or the row falls through to its itemCodes entry.
		String itemText = lst.getString(sel);		
				
		if (itemText.equals("进入游戏")) {
			
			this.game.showLoading((short)0);
			
			return;
			
		}
		
		else if (itemText.equals("退出游戏")) {
			
			game.destroyGame();
			
			return;
			
		}		
		
		else if (itemText.equals("消息记录(键3)")) {
			
			MessageRenderer.flushAll();		
			
			return;
			
		}				
		
		else if (itemText.equals("地图频道")) {
			
			this.subScreen = new InputForm(this, (short)4);
			
			this.game.showScreen(this.subScreen);
			
			return;
			
		}
		
		else if (itemText.equals("世界频道")) {
			
			this.subScreen = new InputForm(this, (short)8);
			
			this.game.showScreen(this.subScreen);
			
			return;
			
		}
			
		else if (itemText.equals("玩家状态")) {
						
			this.game.panel = new MenuScreen("玩家状态", (short)List.IMPLICIT, (short)0);
						
			this.game.showScreen(this.game.panel);
			
			return;
			
		}
		
		else if (itemText.equals("游戏设置")) {
			
			this.game.panel = new MenuScreen("系统设置", (short)List.IMPLICIT, (short)1);
			
			this.game.showScreen(this.game.panel);
			
			return;
			
		}
		
		else if (itemText.equals("好友列表(键*)")) {
			
			WorldScreen.showFriends();
			
			return;
						
		}
		
		else if (itemText.equals("在线人数")) {
			
			// Two-char frame of command and player key; the menu closes at once, without waiting
			// for a reply.
			char[] data = new char[2];
			
			data[0] = (char)Constants.CMD_ONLINE_COUNT;
			
			data[1] = this.game.world.getPlayer().key;
			
			NetworkClient.queueChars(data, (short)2);
			
			this.game.returnToMenu();
			
			return;
			
		}
		
		else if (itemText.equals("查收最新私人留言")) {
			
			// Unlike the other requests, this one takes world.playerKey instead of
			// getPlayer().key, appends 6, and leaves the menu on screen.
			char[] data = new char[3];
			
			data[0] = (char)Constants.CMD_PRIVATE_MESSAGES;
			
			data[1] = this.game.world.playerKey;
			
			data[2] = (char)6;
			
			NetworkClient.queueChars(data, (short)3);
			
			return;
			
		}
		
		else if (itemText.equals("游戏帮助")) {
			
			this.game.dialog = null;
			
			this.game.dialog = new ChatScreen();
			
			this.game.showScreen(this.game.dialog);
						
			this.game.dialog.showMessage("游戏帮助", Constants.helpText);
			
			return;
						
		}
		
		else if (itemText.equals("关于")) {
			
			this.game.dialog = null;
			
			this.game.dialog = new ChatScreen();
			
			this.game.showScreen(this.game.dialog);
						
			this.game.dialog.showMessage("关于", Constants.testVersion);
			
			return;
						
		}
		
		else if (itemText.equals("同NPC交谈")) {
			
			char[] data = new char[5];
			
			data[0] = (char)Constants.CMD_CHAT;
			
			data[1] = this.game.world.getPlayer().key;
			
			data[2] = (char)1;
			
			data[3] = WorldScreen.selectedKey;
			
			data[4] = (char)0;
			
			NetworkClient.queueChars(data, (short)5);
			
			this.game.returnToMenu();
			
			return;
			
		}
		
		// Fallback for rows that no text matched. Code 0 opens a mode 0 InputForm; any other code
		// goes through ActionSender.sendAction with param 0. For example, the nearby-players row
		// sends CMD_NEARBY_PLAYERS.
		char slot = this.itemCodes[sel];									 
				
		if ((short)slot == 0) {						
			
			this.subScreen = new InputForm(this, (short)0); 
			
			this.game.showScreen(this.subScreen);								
			
			return;
			
		}
		
		new ActionSender().sendAction(slot, (char)0);						
		
		System.gc();
		
		return; 
		
	}		
	
	/**
	 * Sends the typed text, cut to its first 50 chars, as one frame, then pops the screen. Empty
	 * text sends nothing and only pops. The 110-char array covers the largest frame built here: 5
	 * header chars plus 50 text chars.
	 */
	protected void sendMessage(String text, short cmd) {
		
		char[] data 		= new char[110];
		
		char[] buffer 		= text.toCharArray();
		
		this.subScreen 		= null;
		
		short length 	= (short)buffer.length;						
		
		if (length > 0) {
			
			if (length > 50) {
				
				length = (short)50;
				
			}
			
			data[0] = (char)cmd;
			
			if (Constants.AMOUNT_INPUT == cmd) {
				
				// the text is sent as a number
				
				data[1] = this.game.world.getPlayer().key;
				
				data[2] = WorldScreen.selectedKey;
				
				char[] id2 = new char[2];
				
				// Codec.longToChars splits the parsed number into two chars, which follow the
				// player and target keys in a five-char frame.
				Codec.longToChars(Integer.parseInt(text), id2);
				
				data[3] = id2[0];
				
				data[4] = id2[1];
				
				NetworkClient.queueChars(data, (short)5);
				
			}
			
			else if (Constants.ADD_FRIEND_INPUT == cmd) {
											
				// Friend frame: command, player key, text length, then the text. A friend-list
				// refresh and a return to the menu follow, and this branch returns before
				// popScreen.
				data[1] = this.game.world.getPlayer().key;
				
				data[2] = (char)length;
				
				for (short i = 0; i < length; i ++) {
					
					data[i + 3] = buffer[i];
					
				}
				
				NetworkClient.queueChars(data, (short)(3 + length));
				
				data[0] = (char)Constants.CMD_FRIEND_LIST;
				
				data[1] = this.game.world.getPlayer().key;
				
				NetworkClient.queueChars(data, (short)2);
				
				this.game.returnToMenu();
				
				return;
				
			}
			
			else {
				
				// Chat frame: CMD_CHAT, player key, channel cmd, target, length, text. The target
				// is the selected key only for cmd 0 and is 0 for cmd 4 and 8. For example, "hi"
				// with cmd 4 queues 7 chars: 5 header chars plus 2.
				data[0] = (char)Constants.CMD_CHAT;
				
				data[2] = (char)cmd;
				
				if (4 == cmd) {
					
					data[3] = (char)0;
					
				}
				
				else if (0 == cmd) {
					
					data[3] = WorldScreen.selectedKey;
					
				}
				
				else if (8 == cmd) {
					
					data[3] = (char)0;
					
				}
				
				data[1] = this.game.world.getPlayer().key;							
				
				data[4] = (char)length;
				
				for (short i = 0; i < length; i ++) {
					
					data[i + 5] = buffer[i];
					
				}
				
				NetworkClient.queueChars(data, (short)(5 + length));
				
			}
			
		}	
		
		this.game.popScreen();
		
	}

}
