/*
 * Logs the outcome of a delete. Success casts the result to NZV_2 and logs it at verbose level,
 * and failure logs the error.
 */
package com.lorredex.push;

import com.MRR.NZV.NZV.NZV_2;

final class DeleteCallback implements Callback {

	DeleteCallback(AdpPushClient client) {
		
	}

	@Override
	public void onSuccess(Object deleted) {
		NZV_2 result = (NZV_2) deleted;
		Logger.v(AdpPushClient.TAG, "Deleted " + result.NZV() + ": " + result);
	}

	@Override
	public void onFailure(Throwable e) {
		Logger.e(AdpPushClient.TAG, "Delete Error " + e);
	}

}
