/*
 * Stand-in for the NganLuong payment SDK (com.peacesoft.nganluong, not served by any registry),
 * written for the calls in ThanhToanActivity and ThanhToanVNDActivity: one line of an order.
 */
package com.peacesoft.nganluong;

public class NganLuongItem {

	private String name;
	private int quantity;
	private int amount;

	public void setName(String name) {
		this.name = name;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
