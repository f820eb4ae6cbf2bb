/*
 * Callback whose success and failure handlers both do nothing; the constructor argument is
 * ignored.
 */
package com.lorredex.push;

final class NoOpCallback implements Callback {

	NoOpCallback(PushServiceManager connection) {

	}

	@Override
	public void onSuccess(Object context) {}

	@Override
	public void onFailure(Throwable exception) {}
}
