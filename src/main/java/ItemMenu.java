/*
 * A selectable list screen whose command set is rebuilt for each menu kind (bag, pet, shop,
 * friend, query, friend list, chat), with a one-char key stored for every row. Callers call
 * showMenu first, which empties rows and commands, then appendItem for each row and optionally
 * addPkCommand. commandAction maps the chosen command and the selected row's key to an
 * ActionSender action code, or opens an InputForm or ChatScreen. Giving an item takes two steps:
 * the give command requests the bag with mode set to CODE_SELECT, so the next bag menu offers a
 * select command whose choice sends CODE_SELECT with the item's key.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ItemMenu extends List implements CommandListener {

	private Command useCommand   = null;
	private Command backCommand   = null;
	private Command unequipCommand   = null;
	private Command equipCommand   = null;
	private Command unequipPetCommand = null;

	private Command buyCommand   = null;
	private Command sellCommand   = null;
	private Command queryCommand   = null;
	private Command extraCommand   = null;
	private Command giveMoneyCommand = null;
	private Command privateChannelCommand = null;

	private Command giveItemCommand   = null;
	private Command deleteFriendCommand = null;
	private Command befriendCommand    = null;
	private Command addFriendCommand   = null;
	private Command refreshFriendStatusCommand   = null;
	private Command pkCommand = null;

	
	/**
	 * Current menu kind, set at the end of showMenu; commandAction uses it to choose the query
	 * action, and CODE_SELECT set by the give command carries over into the next showMenu.
	 */
	private short mode;	
	/**
	 * Row keys in list order: itemKeys[i] belongs to row i, and itemCount is the next free slot,
	 * with room for 50 rows.
	 */
	private char[] itemKeys = null;
	private byte itemCount = 0;

	protected ItemMenu(String paramString, short paramShort) {
		super(paramString, paramShort);

		this.itemKeys = new char[50];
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

	private void reset(){
				
		// Resetting the count keeps new keys aligned with the rows appended after the list is
		// emptied below.
		this.itemCount = 0;
		
		removeCommand(this.useCommand); 
		removeCommand(this.backCommand); 
		removeCommand(this.unequipCommand);
		removeCommand(this.equipCommand);
		removeCommand(this.unequipPetCommand); 

		removeCommand(this.buyCommand); 
		removeCommand(this.sellCommand); 
		removeCommand(this.queryCommand); 
		removeCommand(this.extraCommand); 
		removeCommand(this.giveMoneyCommand); 

		removeCommand(this.privateChannelCommand); 
		removeCommand(this.giveItemCommand);
		removeCommand(this.deleteFriendCommand); 
		removeCommand(this.befriendCommand);
		removeCommand(this.addFriendCommand);
		removeCommand(this.refreshFriendStatusCommand);
		removeCommand(pkCommand);
		
		// Deletes index 0 once per original row, so the list ends empty whatever its size.
		short s = (short)this.size();
		for (short s2 = 0; s2 < s; ++s2){
			this.delete(0);
		}
		System.gc();
		
	}


	protected void showMenu(short paramShort)
	{
		
		this.reset();
		
		Wonder.panel = null;
		System.gc();
		this.backCommand	= new Command("返回", Command.BACK, 1);
		addCommand(this.backCommand);
		
		if(paramShort == Constants.MENU_BAG){
			
			// mode still holds the previous menu kind here; it is CODE_SELECT only after the
			// give-item command.
			if(this.mode==Constants.CODE_SELECT){
				// picking an item to hand over; the menu stays in selection mode
				this.queryCommand = new Command("选择", Command.SCREEN, 2);
				addCommand(this.queryCommand );
				// Recording CODE_SELECT instead of MENU_BAG as the mode makes the select command
				// send CODE_SELECT rather than a query.
				paramShort=Constants.CODE_SELECT;
			}else{
				this.queryCommand = new Command("查询", Command.SCREEN, 2);
				addCommand(this.queryCommand);

				this.equipCommand	= new Command("装备上",	Command.SCREEN, 2);
				addCommand(this.equipCommand);

				this.unequipCommand	= new Command("卸装备",	Command.SCREEN, 2);
				addCommand(this.unequipCommand);

				this.useCommand		= new Command("使用", Command.SCREEN, 2);
				addCommand(this.useCommand);

				this.sellCommand	= new Command("出售", Command.SCREEN, 2);
				addCommand(this.sellCommand);			
			}
		}
		else if(paramShort == Constants.MENU_PET){
			this.queryCommand = new Command("查询", Command.SCREEN, 2);
			addCommand(this.queryCommand);
			this.unequipPetCommand	= new Command("卸装备", Command.SCREEN, 2);
			addCommand(this.unequipPetCommand);
		}else if(paramShort == Constants.MENU_SHOP ){
			this.queryCommand = new Command("查询", Command.SCREEN, 2);
			addCommand(this.queryCommand);
			this.buyCommand = new Command("买进",	Command.SCREEN, 2);
			addCommand(this.buyCommand );
		}else if(paramShort == Constants.MENU_FRIEND ){
			
			this.privateChannelCommand = new Command("私人频道", Command.SCREEN, 2);
			addCommand(this.privateChannelCommand);

			this.giveMoneyCommand	= new Command("传钱", Command.SCREEN, 2);
			addCommand(this.giveMoneyCommand);
			
			this.giveItemCommand	= new Command("传物品", Command.SCREEN, 2);
			addCommand(this.giveItemCommand);
			
			this.befriendCommand	= new Command("加为好友",	Command.SCREEN, 2);
			addCommand(this.befriendCommand);
			
		}else if(paramShort == Constants.MENU_QUERY ){
			this.queryCommand = new Command("查询", Command.SCREEN, 2);
			addCommand(this.queryCommand);
		}else if(paramShort == Constants.CMD_FRIEND_LIST){
			this.privateChannelCommand = new Command("私人频道", Command.SCREEN, 2);
			addCommand(this.privateChannelCommand);

			this.giveMoneyCommand	= new Command("传钱", Command.SCREEN, 2);
			addCommand(this.giveMoneyCommand);
			
			this.giveItemCommand	= new Command("传物品", Command.SCREEN, 2);
			addCommand(this.giveItemCommand);
			
			this.addFriendCommand	= new Command("添加好友",	Command.SCREEN, 2);
			addCommand(this.addFriendCommand);
			
			this.deleteFriendCommand	= new Command("删除好友",	Command.SCREEN, 2);
			addCommand(this.deleteFriendCommand);
			
			this.refreshFriendStatusCommand	= new Command("刷新好友在线状态",	Command.SCREEN, 2);
			addCommand(this.refreshFriendStatusCommand);	
		}
		
		// Chat menus get only a select command; its choice opens a ChatScreen showing the row's
		// text.
		if(paramShort == Constants.MENU_CHAT){
			this.queryCommand = new Command("选择", Command.SCREEN, 2);
			addCommand(this.queryCommand);
		}
		
		setCommandListener(this);

		this.mode = paramShort;
	}


	protected void appendItem(String paramString, char paramKey)
	{
		// The key is stored before the row is appended; past 50 rows the store throws and no row
		// is added, so keys and rows stay aligned.
		this.itemKeys[this.itemCount] = paramKey;
		itemCount++;
		append(paramString, null);
	}

	protected void addPkCommand(short paramType){


		// Only CODE_PK adds the command; any other type leaves the menu unchanged.
		if(paramType==Constants.CODE_PK){
			this.pkCommand = new Command("PK", Command.SCREEN, 2);
			addCommand(this.pkCommand);
		}
	}

	public void commandAction(Command paramCommand, Displayable paramDisplayable)
	{
		ActionSender actionSender = new ActionSender();
		try{
					
			// Back and add-friend are handled first because they need no selected row.
			if (paramCommand == this.backCommand) {
				// Clearing mode cancels a pending give-item selection.
				this.mode=0;
				Wonder.popScreen();
				return;
			}
			if (paramCommand == this.addFriendCommand) {
				Wonder.showScreen(new InputForm(Wonder.menuCanvas, Constants.ADD_FRIEND_INPUT));
				return;
			}
			List localList = (List)paramDisplayable;
			int selectIndex = localList.getSelectedIndex();
			// -1 means no row is selected, as with an empty list, so the screen is closed instead
			// of reading a key.
			if (-1 == selectIndex) {
				Wonder.popScreen();
				return;
			}
			char selectKey = this.itemKeys[selectIndex];
				
			if (paramCommand == unequipCommand) {
				actionSender.sendAction((char)Constants.CODE_UNEQUIP, selectKey);
				return;
			}
			if (paramCommand == equipCommand) {
				actionSender.sendAction((char)Constants.CODE_EQUIP, selectKey);
				return;
			}
			if (paramCommand == useCommand) {
				actionSender.sendAction((char)Constants.CODE_USE, selectKey);
				return;
			}
			if (paramCommand == unequipPetCommand) {
				actionSender.sendAction((char)Constants.CODE_UNEQUIP_PET, selectKey);
				return;
			}
			if (paramCommand == this.buyCommand) {
				actionSender.sendAction((char)Constants.CODE_BUY, selectKey);
				return;
			}
			if (paramCommand == this.sellCommand) {
				actionSender.sendAction((char)Constants.CODE_SELL, selectKey);
				return;
			}
			if (paramCommand == this.privateChannelCommand) {
				// selectedKey names the other player as the target for the InputForm that opens
				// next.
				WorldScreen.selectedKey = selectKey;
				Wonder.showScreen(new InputForm(Wonder.menuCanvas, (short)0));
				return;
			}
			if (paramCommand == this.giveMoneyCommand) {
				WorldScreen.selectedKey = selectKey;
				Wonder.showScreen(new InputForm(Wonder.menuCanvas, Constants.AMOUNT_INPUT));
				return;
			}
			if (paramCommand == this.giveItemCommand) {
				WorldScreen.selectedKey = selectKey;
				// Requests the bag listing; with mode now CODE_SELECT, the following
				// showMenu(MENU_BAG) builds the select command.
				actionSender.sendAction((char)Constants.MENU_BAG, (char)0);
				this.mode = Constants.CODE_SELECT;
				return;
			}
			if (paramCommand == this.deleteFriendCommand) {
				actionSender.sendAction((char)Constants.CMD_FRIEND_REMOVE, selectKey);
				return;
			}
			if (paramCommand == this.befriendCommand) {
				actionSender.sendAction((char)Constants.CMD_FRIEND_ADD, selectKey);
				return;
			}
			if (paramCommand == this.refreshFriendStatusCommand) {
				actionSender.sendAction((char)Constants.CMD_FRIEND_LIST, selectKey);
				return;
			}
			if (paramCommand == this.pkCommand) {
				actionSender.sendAction((char)Constants.CODE_PK, selectKey);
				return;
			}
			// Every command not matched above and other than query or select ends here; that one
			// is resolved by mode below.
			if (this.queryCommand != paramCommand) {
				return;
			}
			if (Constants.MENU_BAG == this.mode) {
				actionSender.sendAction((char)Constants.CODE_QUERY, selectKey);
				return;
			}
			if (Constants.MENU_PET == this.mode) {
				actionSender.sendAction((char)Constants.CODE_QUERY, selectKey);
				return;
			}
			if (Constants.MENU_SHOP == this.mode) {
				actionSender.sendAction((char)Constants.CODE_SHOP_QUERY, selectKey);
				return;
			}
			if (Constants.MENU_QUERY == this.mode) {
				actionSender.sendAction((char)Constants.CODE_QUERY_ONLY, selectKey);
				return;
			}
			if (Constants.CODE_SELECT == this.mode) {
				// mode goes back to 0 before sending, so the next bag menu is a normal one.
				this.mode = 0;
				actionSender.sendAction((char)Constants.CODE_SELECT, selectKey);
				return;
			}
			if (Constants.MENU_CHAT != this.mode) {
				return;
			}
			WorldScreen.selectedKey = selectKey;
			Wonder.dialog = new ChatScreen(Constants.CHAT);
			Wonder.showScreen(Wonder.dialog);
			Wonder.dialog.showMessage("对话", localList.getString(selectIndex));
		}catch(Exception e){
			return;
		}
	}
}
