/*
 * Keeps two static lists of entry texts, each entry with a parallel char code, and shows one of
 * them as an implicit List. On confirm it queues a five-char SCREEN_BATTLE request carrying the
 * chosen code. The lists are filled through the static reset and add methods, so they can be
 * filled before the screen exists. The constructor sets both item vectors to null, so a reset must
 * run after construction and before any add or show. show rebuilds the rows and commands each time
 * it runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
* class <code>SelectionList</code> shows one of two lists of entries and
* sends the chosen entry to the server as a request.
* 
*/
public class SelectionList extends List implements CommandListener {

	private Command backCommand;

	private Command confirmCommand;
	
	/**
	 * Shared by every instance. listOneCodes[i] is the code for the entry at listOneItems index i.
	 */
	private static Vector listOneItems;
	
	private static char[] listOneCodes;
	
	private static Vector listTwoItems;
	
	private static char[] listTwoCodes;
	
	private short listType;
	
	private ChatScreen owner;
	
	/**
	 * Stays -1 until the first confirmed request, then holds the System.currentTimeMillis value of
	 * the latest one.
	 */
	protected static long lastRequestMillis = -1; 

	protected SelectionList(String title) {
		
		// NOTE: type is List.IMPLICIT
		
		super(title, List.IMPLICIT);
		
		this.backCommand = null;
							
		this.confirmCommand = null;
		
		SelectionList.listOneItems = null;
									
		SelectionList.listTwoItems = null;
		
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

	/**
	 * Empties the list if it exists, or else creates it with room for 50 codes. The codes array
	 * survives resets, so old codes beyond the new size are never read.
	 */
	protected static void resetListOne() {
		
		if (null != SelectionList.listOneItems) {
			
			SelectionList.listOneItems.removeAllElements();
						
		}
		
		else {
			
			SelectionList.listOneItems = new Vector(5);						
			
			SelectionList.listOneCodes = new char[50];
			
		}
		
	}
	
	protected static void resetListTwo() {
		
		if (null != SelectionList.listTwoItems) {
			
			SelectionList.listTwoItems.removeAllElements();
						
		}
		
		else {
			
			SelectionList.listTwoItems = new Vector(5);						
			
			// List two keeps up to 20 codes.
			SelectionList.listTwoCodes = new char[20];
			
		}
		
	}
	
	// clear items in the list
	
	protected void clearItems() {
		
		// On the first show both commands are still null, and the removeCommand override passes
		// over them.
		this.removeCommand(this.backCommand);
		
		this.backCommand = null;
		
		this.removeCommand(this.confirmCommand);
		
		this.confirmCommand = null;
				
		int size = this.size();
		
		for (int i = 0; i < size; i ++) {
			
			this.delete(0);
			
		}							
		
	}
	
	protected void show(ChatScreen owner, short type) {
		  
		this.owner = owner;
		
		this.listType = type;
				
		this.clearItems();
		
		if (Constants.REQUEST_LIST_ONE == this.listType) {
			
			short length = (short)SelectionList.listOneItems.size();
			
			for (short i = 0; i < length; i ++) {
				
				this.append((String)SelectionList.listOneItems.elementAt(i), null);
								
			}
			
		}
		
		else if (Constants.REQUEST_LIST_TWO == this.listType) {
			
			short length = (short) SelectionList.listTwoItems.size();
			
			for (short i = 0; i < length; i ++) {
				
				this.append((String)SelectionList.listTwoItems.elementAt(i), null);
								
			}
			
		}

		// New command objects are made on each show because clearItems dropped the old ones;
		// commandAction compares against these exact instances.
		this.backCommand = new Command("返回", Command.BACK, 1);
		this.addCommand(this.backCommand);

		this.confirmCommand = new Command("确定", Command.OK, 2);
		this.addCommand(this.confirmCommand);
		
		this.setCommandListener(this);
		
		Wonder.showScreen(this);
		
	}
	
	protected static void addListOneItem(String item, char npc) {
		
		// The code goes at the index the item is about to take, which keeps codes and items
		// aligned.
		SelectionList.listOneCodes[SelectionList.listOneItems.size()] = npc;
		
		SelectionList.listOneItems.addElement(item);
		
	}
	
	protected static void addListTwoItem(String item, char player) {
		
		SelectionList.listTwoCodes[SelectionList.listTwoItems.size()] = player;
		
		SelectionList.listTwoItems.addElement(item);
		
	}

	public void commandAction(Command command, Displayable screen) {
		
		if (command == this.backCommand) {
			
			Wonder.popScreen();
			
		}
		
		else if (this.confirmCommand == command) {

			int selectedIndex = ((List)screen).getSelectedIndex();  
			
			if (-1 == selectedIndex) {
				
				Wonder.popScreen();
				
				return;
				
			}
									
			char[] data = new char[5];
			
			data[0] = (char)Constants.SCREEN_BATTLE;
			
			data[1] = Wonder.world.getPlayer().key;
			
			data[2] = WorldScreen.selectedKey;
			
			// The fourth char tells which list the code came from: 1 for list two, 3 for list one.
			if (Constants.REQUEST_LIST_TWO == this.listType) {
				
				data[3] = (char)1;
				
				data[4] = listTwoCodes[selectedIndex];
											
			}
			
			else if (Constants.REQUEST_LIST_ONE == this.listType) {
				
				data[3] = (char)3;
				
				data[4] = listOneCodes[selectedIndex];
												
			}
			
			NetworkClient.queueChars(data, (short)5);
			
			// battleActive is cleared and the screen popped before the owner is told that the
			// request went out.
			ChatScreen.battleActive = false;
			
			Wonder.popScreen();
			
			this.owner.appendMessage("请求已发送，请等待服务器处理．．．");
			
			// Written through this, but the field is static, so every instance sees the same time.
			this.lastRequestMillis = System.currentTimeMillis();
			
		}		
		
	}

}
