package com.torrorix.keydiyentry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorix.kdentry.R;

/** A spinner and a line of text (layout common_loading_view) shown in place of a list's content. */
public class LoadingView extends LinearLayout {
	private final TextView textView;

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.common_loading_view, this);
		textView = (TextView) findViewById(android.R.id.text1);
	}

	public void setText(int resId) {
		textView.setText(resId);
	}
}
