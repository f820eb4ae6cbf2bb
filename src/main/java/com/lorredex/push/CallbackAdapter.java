/*
 * Adapts the NZV.HUI result interface to a Callback: the no-argument NZV reports success with the
 * stored NZV_2 result, the Throwable overload reports failure, and a null callback makes both do
 * nothing.
 */
package com.lorredex.push;

import com.MRR.NZV.NZV.NZV_2;

final class CallbackAdapter implements com.MRR.NZV.NZV.NZV.HUI {

	private Callback callback;
	private NZV_2 result;

	CallbackAdapter(AdpPushClient client, Callback callback, NZV_2 result) {
		this.callback = callback;
		this.result = result;
	}

	@Override
	public void NZV() {
		if (callback != null) {
			callback.onSuccess(result);
		}
	}

	@Override
	public void NZV(Throwable error) {
		if (callback != null) {
			callback.onFailure(error);
		}
	}

}
