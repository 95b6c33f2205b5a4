/**
 * Builds a char frame for a game action, queues it on NetworkClient, and then decides how the
 * screen moves on. Every frame starts with a command char and the player's key. The action,
 * select, position and battle types each have their own layout, and any other type becomes a
 * three-char frame. After queueing, types left at sendMode 1 go through Wonder.sendRequest with
 * hasTag. The rest return to the menu, stay on the current screen or pop it.
 */
public class ActionSender {

	protected ActionSender() {
		
	}
	
	protected void sendAction(char type, char param) {
		
		int sendMode	= 1;		
		
		boolean hasTag  = false; 
		
		// The busy timer starts for every type, before any frame is queued.
		Wonder.startTimer(Wonder.busyDelay);
		
		char[] data  = new char[6];
		
		data[0] = type;
		
		data[1] = Wonder.world.getPlayer().key;
		
		data[2] = param;
		
		// These types never reach Wonder.sendRequest; the screen change at the end of the method
		// handles them instead.
		if (type == Constants.CMD_CANCEL || 
			type == Constants.ACTION_KEEP_SCREEN			||
			type == Constants.ACTION_UNTARGETED ||
			type == Constants.CMD_CONFIRM 		||
			type == Constants.CMD_DECLINE           	||
			type == Constants.CMD_FRIEND_ADD     		||
			type == Constants.CODE_SELECT		||
			type == Constants.CMD_FRIEND_REMOVE   	||
			type == Constants.CMD_FRIEND_LIST   				||
			type == Constants.CMD_QUICK_REQUEST) {
			
			sendMode = 0;
			
		}
		
		// Action types travel as a five-char CMD_ACTION frame: command, player key, target key,
		// the original type, then param. ACTION_KEEP_SCREEN and ACTION_UNTARGETED are in both
		// lists, so they are framed this way and then skip sendRequest.
		if (type == Constants.ACTION_ON_TARGET ||
			type == Constants.ACTION_AT_TARGET 			||
			type == Constants.ACTION_KEEP_SCREEN 			||
			type == Constants.ACTION_UNTARGETED) {
			
			data[0] = (char)Constants.CMD_ACTION;
			
			data[1] = Wonder.world.getPlayer().key;
			
			if (type == Constants.ACTION_UNTARGETED) {
				
				// this action carries no target key
				
				data[2] = (char)0;
				
			}
			
			else {
				
				data[2] = WorldScreen.selectedKey;
				
			}
			
			data[3] = type;
			
			data[4] = param;
			
			NetworkClient.queueChars(data, (short)5);
			
		}
		
		else if (type == Constants.CODE_SELECT) {			
			
			data[0] = (char)Constants.CODE_SELECT;
			
			data[1] = Wonder.world.getPlayer().key;
															
			data[2] = WorldScreen.selectedKey;
						
			data[3] = param;
						
			NetworkClient.queueChars(data, (short)4);
			
		}
		
		else if (type == Constants.CMD_POSITION) {
			
			// The position frame holds type, player key, gridX, gridY and a flag, with each
			// coordinate cast to one char. The flag is 0 when MapStore already finds pendingTarget
			// and 1 when it does not.
			data[2] =(char)Wonder.world.getPlayer().gridX;
			
			data[3] =(char)Wonder.world.getPlayer().gridY;
				
			if(MapStore.findKey(WorldScreen.pendingTarget))
				data[4] = (char)0;
			else
				data[4] = (char)1;
			
			NetworkClient.queueChars(data, (short)5);
			
			// Only the position and battle frames pass true to sendRequest.
			hasTag = true;						
			
		}
		
		else if (type == Constants.SCREEN_BATTLE) {
			
			data[2] = WorldScreen.selectedKey;
			
			data[3] = (char)0;
			
			NetworkClient.queueChars(data, (short)4);
			
			Wonder.dialog = new ChatScreen(Constants.SCREEN_BATTLE);
			
			hasTag = true;				
			
		}
		
		else if (type == Constants.CMD_QUICK_REQUEST) {
			
			// A quick request goes out as a SCREEN_BATTLE frame with 0 in the fourth char. Unlike
			// SCREEN_BATTLE, it opens no ChatScreen and does not call sendRequest.
			data[0] = (char)Constants.SCREEN_BATTLE;
									
			data[2] = WorldScreen.selectedKey;
						
			data[3] = (char)0;
						
			NetworkClient.queueChars(data, (short)4);
			
		}		
		
		else {
			
			// Fallback frame: type, player key, param.
			NetworkClient.queueChars(data, (short)3);															
			
		}
						
		if (type == Constants.CMD_FRIEND_ADD || 
			type == Constants.CMD_FRIEND_REMOVE) {
			
			// After a friend is added or removed, the same array is reused for a two-char
			// friend-list request, queued right behind the change.
			data[0] = (char)Constants.CMD_FRIEND_LIST;
			
			data[1] = Wonder.world.getPlayer().key;
			
			NetworkClient.queueChars(data, (short)2);
			
		}
		
		if (0 != sendMode) {
			
			Wonder.sendRequest(hasTag);						
			
			return;
			
		}
		
		else if (type == Constants.CODE_SELECT || 
				 type == Constants.CMD_MENU 		||
				 type == Constants.CMD_FRIEND_LIST 			||
				 type == Constants.CMD_QUICK_REQUEST) {
			
			Wonder.returnToMenu();
			
			return;
			
		}
		
		else if (type == Constants.ACTION_KEEP_SCREEN) {
			
			// stays on the current screen
			
		}
		
		else 
			
			Wonder.popScreen();					
		
	}
	
}
