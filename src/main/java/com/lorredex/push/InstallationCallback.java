/*
 * Forwards the request's outcome to the fallback manager as a status: InstallationSuccessfullySent
 * on success, FailEventFallbackReq on failure; the result and exception are dropped.
 */
package com.lorredex.push;

final class InstallationCallback implements Callback {

	private PublishFallbackManager fallback;

	InstallationCallback(PublishFallbackManager fallback) {
		this.fallback = fallback;
	}

	@Override
	public void onSuccess(Object context) {
		fallback.onEvent(ChabokCommunicateStatus.InstallationSuccessfullySent);
	}

	@Override
	public void onFailure(Throwable exception) {
		fallback.onEvent(ChabokCommunicateStatus.FailEventFallbackReq);
	}
}
