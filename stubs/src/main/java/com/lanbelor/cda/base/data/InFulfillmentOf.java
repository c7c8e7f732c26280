/* Stand-in for the maker's framework class: the order(s) a document fulfills. */
package com.lanbelor.cda.base.data;

import java.util.ArrayList;

public class InFulfillmentOf {
	private final ArrayList<Identifier> orderIdList;

	public InFulfillmentOf(ArrayList<Identifier> orderIdList) {
		this.orderIdList = orderIdList != null ? orderIdList : new ArrayList<>();
	}

	public ArrayList<Identifier> getOrderIdList() {
		return orderIdList;
	}

	@Override
	public String toString() {
		return "InFulfillmentOf[orderIds=" + orderIdList + "]";
	}
}
