/* Stands in for the Umeng community SDK (a social feed service and its screens): the base of its plain screens, a title over a list of what the stand-in holds for them; back ends the screen. */
package com.umeng.comm.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.umeng.comm.ui.imagepicker.fragments.BaseFragment;

import java.util.Collections;
import java.util.List;

public abstract class SimpleListActivity extends Activity {
	protected abstract String getScreenTitle();

	protected List<?> getItems() {
		return Collections.emptyList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(BaseFragment.listScreen(this, getScreenTitle(), getItems(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}));
	}
}
