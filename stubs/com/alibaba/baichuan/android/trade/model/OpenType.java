// Stand-in for the Taobao trade SDK (not served): how a page is opened.
package com.alibaba.baichuan.android.trade.model;

public enum OpenType {
	H5
}
