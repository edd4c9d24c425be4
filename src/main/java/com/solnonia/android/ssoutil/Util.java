/*
 * Reads the query of a callback address into a Bundle of decoded strings.
 */
package com.solnonia.android.ssoutil;

import android.net.Uri;
import android.os.Bundle;

class Util {

	/* 解析 twmconn://...?key=value&... 的參數, 以Bundle回傳 (值已URL解碼) */
	static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		Uri uri = Uri.parse(url);
		// A repeated name gives one entry, holding its first value.
		for (String key : uri.getQueryParameterNames()) {
			values.putString(key, uri.getQueryParameter(key));
		}
		return values;
	}
}
