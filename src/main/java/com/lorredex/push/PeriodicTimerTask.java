package com.lorredex.push;

import java.util.TimerTask;

final class PeriodicTimerTask extends TimerTask {

	private InstallReferrerReader task;

	PeriodicTimerTask(InstallReferrerReader task) {
		this.task = task;
	}

	@Override
	public final void run() {
		// Runs on the Timer's thread, not the UI thread, each time it fires.
		task.connect();
	}

}
