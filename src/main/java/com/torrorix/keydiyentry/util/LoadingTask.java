/*
 * Base for background loads tied to a LoadingView. onPreExecute shows the view on the UI thread,
 * doInBackground calls the subclass's computeResult off it, and onPostExecute passes the result to
 * updateView back on the UI thread.
 */
package com.torrorix.keydiyentry.util;

import android.os.AsyncTask;
import android.view.View;

import com.torrorix.keydiyentry.view.LoadingView;

/** Runs computeResult off the UI thread while the LoadingView shows; result 1 (data loaded) hides it. */
@SuppressWarnings("deprecation")
public abstract class LoadingTask extends AsyncTask<Integer, Void, Integer> {
	private final LoadingView loading;

	public LoadingTask(LoadingView loading) {
		this.loading = loading;
	}

	protected abstract Integer computeResult(Integer... params);

	protected void updateView(Integer res) {
		if (loading != null) {
			// Any result other than 1, including null, leaves the view showing.
			loading.setVisibility(res != null && res == 1 ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void onPreExecute() {
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		return computeResult(params);
	}

	@Override
	protected void onPostExecute(Integer res) {
		updateView(res);
	}
}
