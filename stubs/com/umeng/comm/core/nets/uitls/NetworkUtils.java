/* Stands in for the Umeng community SDK (a social feed service and its screens): its response check. */
package com.umeng.comm.core.nets.uitls;

import com.umeng.comm.core.nets.responses.FeedsResponse;

public class NetworkUtils {
	/** True when the response reports an error. */
	public static boolean handleResponseAll(FeedsResponse response) {
		return response.errCode != 0;
	}
}
