
/**
 * Background loop: sleeps Wonder.tickMillis ms per pass, times out stalled requests and advances the
 * world animation.
 */
public class NetworkWatchdog extends Thread {

	protected NetworkWatchdog() {}

	public void run() {
		


		// Any exception, including an interrupted sleep, ends the loop and the thread.
		try {
			NetworkClient.keepAlive = false;

			while (true) {
				Thread.sleep(Wonder.tickMillis);
				// Set when either pending-request timer expires; the connection is then closed.
				boolean shouldStop = false;
				// A request pending for more than 80 seconds is treated as a network failure
				if (Wonder.lastActivity > -1) {
					if (System.currentTimeMillis() - Wonder.lastActivity > 80000L) {
						// Setting the timer to -1 disarms it, so each timeout fires once. The
						// battle timer in SelectionList is checked only while this one is
						// disarmed.
						Wonder.lastActivity = -1;
						if (Wonder.waitForm != null) {
							Wonder.waitForm.append("暂时性网络故障,请先返回,2分钟内自动恢复");
							Wonder.waitForm.setBackVisible(false);
						}
						shouldStop = true;
					}
				} else {
					if (SelectionList.lastRequestMillis > -1 && System.currentTimeMillis() - SelectionList.lastRequestMillis > 80000L) {
						SelectionList.lastRequestMillis = -1;
						if (Wonder.dialog != null) {
							Wonder.dialog.appendMessage("暂时性网络故障,请先返回,2分钟内自动恢复");
							Wonder.dialog.resetCommands();
						}
						shouldStop = true;
					}
				}
				if (shouldStop) {
					// Each close has its own try, so a failure on one still lets the others run.
					try {
						NetworkClient.outputStream.close();
					} catch (Exception e) {}
					try {
						NetworkClient.inputStream.close();
					} catch (Exception e) {}
					try {
						NetworkClient.connection.close();
					} catch (Exception e) {}
					NetworkClient.connection = null;
				}

				// Exit is checked after each sleep, so the thread can outlive the exit state by up
				// to one tick.
				if (Constants.STATE_EXIT == Wonder.state)
					break;
				if (Wonder.state == Constants.stateGame || Wonder.state == Constants.STATE_TOWN) {
					// Animation and repaint run only in game or town state, and only while the
					// canvas is showing.
					if (Wonder.gameCanvas.isShown()) { 
						Wonder.world.refreshAll();
						Wonder.gameCanvas.repaint();
					}
				}
			}
		} catch (Exception ex) {
		}
	}
}
