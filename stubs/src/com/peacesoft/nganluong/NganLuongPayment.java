/*
 * Stand-in for the NganLuong payment SDK (com.peacesoft.nganluong, not served by any registry),
 * written for the calls in ThanhToanActivity and ThanhToanVNDActivity: the order handed to
 * NganLuong.checkout().
 */
package com.peacesoft.nganluong;

import java.util.ArrayList;

public class NganLuongPayment {

	private String recipient;
	private String methodName;
	private String orderCode;
	private final ArrayList<NganLuongItem> items = new ArrayList<NganLuongItem>();

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void addItem(NganLuongItem item) {
		items.add(item);
	}
}
