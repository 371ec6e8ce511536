/* Stands in for the Umeng community SDK (a social feed service and its screens): its callbacks. */
package com.umeng.comm.core.listeners;

import android.view.View;

import com.umeng.comm.core.beans.CommConfig;

public final class Listeners {
	public interface OnResultListener {
		void onResult(int status);
	}

	public interface FetchListener<T> {
		void onStart();

		void onComplete(T response);
	}

	public abstract static class SimpleFetchListener<T> implements FetchListener<T> {
		@Override
		public void onStart() {
		}
	}

	/** Runs doAfterLogin for a signed-in user, otherwise the login action the app registered in CommConfig. */
	public abstract static class LoginOnViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			CommConfig config = CommConfig.getConfig();
			if (config.loginedUser != null) {
				doAfterLogin(v);
			} else {
				config.loginAction.onClick(v);
			}
		}

		protected abstract void doAfterLogin(View v);
	}
}
