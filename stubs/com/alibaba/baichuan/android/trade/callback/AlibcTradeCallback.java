// Stand-in for the Taobao trade SDK (not served): the result callback of AlibcTrade.show.
package com.alibaba.baichuan.android.trade.callback;

import com.alibaba.baichuan.android.trade.model.TradeResult;

public interface AlibcTradeCallback {
	void onTradeSuccess(TradeResult tradeResult);

	void onFailure(int code, String msg);
}
