/*
 * Lets a java.util.Timer call connect on an InstallReferrerReader each time the task is scheduled
 * to fire.
 */
package com.lorredex.push;

import java.util.TimerTask;

final class ConnectTimerTask extends TimerTask {

	private InstallReferrerReader reader;

	ConnectTimerTask(InstallReferrerReader reader) {
		this.reader = reader;
	}

	@Override
	public final void run() {
		// Runs on the Timer's thread, not the UI thread, each time it fires.
		reader.connect();
	}

}
