/* Stands in for the Umeng community SDK (a social feed service and its screens): the note shown over an empty list. */
package com.umeng.comm.ui.imagepicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BaseView extends TextView {
	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showEmptyView() {
		setVisibility(VISIBLE);
	}

	public void hideEmptyView() {
		setVisibility(GONE);
	}
}
