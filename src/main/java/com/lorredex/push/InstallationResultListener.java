/*
 * Reports an installation request's result in two ways. It posts a status on the client's event
 * bus, then, if a callback is set, passes it the request's listener on success or the error on
 * failure.
 */
package com.lorredex.push;

final class InstallationResultListener implements com.MRR.NZV.NZV.NZV.HUI {

	private BeforeSendTask request;

	InstallationResultListener(BeforeSendTask request) {
		this.request = request;
	}

	@Override
	public void NZV() {
		request.client.eventBus.post(ChabokCommunicateStatus.InstallationSuccessfullySent);
		if (request.callback != null) {
			request.callback.onSuccess(request.listener);
		}
	}

	@Override
	public void NZV(Throwable error) {
		request.client.eventBus.post(ChabokCommunicateStatus.FailInstallationReq);
		if (request.callback != null) {
			request.callback.onFailure(error);
		}
	}
}
