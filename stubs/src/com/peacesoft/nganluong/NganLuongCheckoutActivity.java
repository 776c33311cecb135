/*
 * Stand-in for the checkout screen of the NganLuong payment SDK (com.peacesoft.nganluong, not
 * served by any registry), written for this project: payment is not available here, so it
 * finishes at once with RESULT_OK, "error_code" "99" (anything but "00" means not paid), an
 * "error_msg" saying so and an empty "token".
 */
package com.peacesoft.nganluong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NganLuongCheckoutActivity extends Activity {

	static final String EXTRA_ORDER_CODE = "order_code";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("token", "");
		data.putExtra("error_code", "99");
		data.putExtra("error_msg", "Thanh toán không thành công: Ngân Lượng không có ở bản này (đơn hàng "
				+ getIntent().getStringExtra(EXTRA_ORDER_CODE) + ").");
		setResult(RESULT_OK, data);
		finish();
	}
}
