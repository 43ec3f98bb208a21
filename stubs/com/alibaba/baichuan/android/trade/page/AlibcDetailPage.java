// Stand-in for the Taobao trade SDK (not served): an item's detail page.
package com.alibaba.baichuan.android.trade.page;

public class AlibcDetailPage extends AlibcPage {
	public AlibcDetailPage(String itemId) {
		super(null);
	}
}
