/*
 * Holds an event's revenue, currency and data payload. The revenue setters validate first, log any
 * rejection and leave the fields untouched. Bundle data is converted key by key into a JSONObject.
 */
package com.lorredex.push;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class ChabokEvent {

	protected Double revenue;
	protected String currency;
	protected JSONObject data;

	public ChabokEvent(double amount, String currency) {
		this.setRevenue(amount, currency);
	}

	public ChabokEvent(double amount) {
		this.setRevenue(amount);
	}

	public void setRevenue(double amount) {
		if (!checkRevenue(amount))
			return;
		this.revenue = amount;
	}

	/**
	 * Both checks must pass before either field is written, so a bad currency also blocks the
	 * amount; e.g. setRevenue(5.0, "") logs "Currency is empty" and sets neither field.
	 */
	public void setRevenue(double amount, String currency) {
		if (!checkRevenue(amount))
			return;
		if (!checkCurrency(currency))
			return;
		this.revenue = amount;
		this.currency = currency;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public void setData(Bundle data) {
		if (data == null)
			return;

		JSONObject json = new JSONObject();
		// A key whose value fails JSON conversion is skipped after a stack trace, and the
		// remaining keys are still copied.
		for (String key : data.keySet()) {
			try {
				json.put(key, NotificationChannelBuilder.toJsonCompatible(data.get(key)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		this.data = json;

	}

	private boolean checkRevenue(Double amount) {
		if (amount == null) {
			Logger.e(Logger.TAG, "Amount is null");
			return false;
		}

		if (amount < 0.0) {
			Logger.e(Logger.TAG, "Invalid amount " + amount);
			return false;
		}
		return true;
	}

	private boolean checkCurrency(String currency) {
		if (currency == null) {
			Logger.e(Logger.TAG, "Currency must be set with revenue");
			return false;
		}

		if (currency.equals("")) {
			Logger.e(Logger.TAG, "Currency is empty");
			return false;
		}
		return true;
	}

}
