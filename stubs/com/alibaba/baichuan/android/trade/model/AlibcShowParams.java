// Stand-in for the Taobao trade SDK (not served): display options of AlibcTrade.show.
package com.alibaba.baichuan.android.trade.model;

public class AlibcShowParams {
	public AlibcShowParams(OpenType openType, boolean backToClient) {
	}
}
