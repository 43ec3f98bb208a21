// Stand-in for the Taobao trade SDK (not served): the user's cart page.
package com.alibaba.baichuan.android.trade.page;

public class AlibcMyCartsPage extends AlibcPage {
	public AlibcMyCartsPage() {
		super(null);
	}
}
