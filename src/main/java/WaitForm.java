/*
 * Wait screen shown while a request is pending, with a back command that abandons the wait.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class WaitForm extends Form implements CommandListener {

	private Command backCommand = null;

	public WaitForm() {
		super("...");

		append("请求已发送，请等待");
		backCommand = new Command("返回", Command.BACK, 1);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void setBackVisible(boolean visible) {
		// Removing the command first keeps it from being added twice; it is added back only when
		// the argument is false.
		removeCommand(backCommand);
		if (!visible) {
			addCommand(backCommand);
		}
	}

	/**
	 * 進行選擇的工作
	 * 當Object CommandListerner.commandAction(Command c, Displayable d)被呼叫時
	 * 即首先對選擇的對象進行對應工作, 並執行之
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			// Clearing lastActivity marks the request as no longer awaited before the previous
			// screen returns.
			Wonder.lastActivity = -1;
			Wonder.popScreen();
			return;
		}
	}
}
