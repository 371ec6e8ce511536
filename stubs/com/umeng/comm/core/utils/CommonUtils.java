/* Stands in for the Umeng community SDK (a social feed service and its screens): its helpers. */
package com.umeng.comm.core.utils;

import android.content.Context;

public class CommonUtils {
	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
