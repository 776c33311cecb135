/*
 * Stand-in for the NganLuong payment SDK (com.peacesoft.nganluong, not served by any registry),
 * written for the calls in ThanhToanActivity and ThanhToanVNDActivity. It takes no payment:
 * checkout() returns an Intent for NganLuongCheckoutActivity, which at once answers RESULT_OK with
 * an error_code other than "00" and an error_msg, the result the callers handle as "not paid".
 * That activity must be declared in the app's manifest.
 */
package com.peacesoft.nganluong;

import android.content.Context;
import android.content.Intent;

public class NganLuong {

	private static final NganLuong INSTANCE = new NganLuong();

	private NganLuong() {
	}

	public static NganLuong getInstance() {
		return INSTANCE;
	}

	public void initWithAppID(Context context, String appId, String appPassword, int mode) {
	}

	public Intent checkout(Context context, NganLuongPayment payment) {
		Intent intent = new Intent(context, NganLuongCheckoutActivity.class);
		intent.putExtra(NganLuongCheckoutActivity.EXTRA_ORDER_CODE, payment.getOrderCode());
		return intent;
	}
}
