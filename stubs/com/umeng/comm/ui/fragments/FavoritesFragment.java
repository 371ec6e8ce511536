/* Stands in for the Umeng community SDK (a social feed service and its screens): favorite feeds; the stand-in holds no favorites. */
package com.umeng.comm.ui.fragments;

import com.umeng.comm.ui.imagepicker.fragments.BaseFragment;

public class FavoritesFragment extends BaseFragment {
	public static FavoritesFragment newFavoritesFragment() {
		return new FavoritesFragment();
	}

	@Override
	protected String getScreenTitle() {
		return "Favorites";
	}
}
