// Stand-in for the Taobao trade SDK (not served): the user's order list of the given type.
package com.alibaba.baichuan.android.trade.page;

public class AlibcMyOrdersPage extends AlibcPage {
	public AlibcMyOrdersPage(int orderType, boolean allOrders) {
		super(null);
	}
}
