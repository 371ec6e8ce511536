/* Stands in for the Umeng community SDK (a social feed service and its screens): the presenter a fragment runs. */
package com.umeng.comm.ui.imagepicker.presenter;

public abstract class BaseFragmentPresenter {
	public abstract void loadDataFromServer();

	public void loadDataFromDB() {
	}

	public void loadMoreData() {
	}
}
