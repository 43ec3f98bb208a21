// Stand-in for the Taobao trade SDK (not served): a trade's result (never produced here).
package com.alibaba.baichuan.android.trade.model;

public class TradeResult {
}
