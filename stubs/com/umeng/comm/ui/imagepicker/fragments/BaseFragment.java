/* Stands in for the Umeng community SDK (a social feed service and its screens): the base of its plain screens, a title over a list of what the stand-in holds for them. */
package com.umeng.comm.ui.imagepicker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.comm.core.listeners.Listeners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseFragment extends Fragment {
	private Listeners.OnResultListener mResultListener;

	protected abstract String getScreenTitle();

	protected List<?> getItems() {
		return Collections.emptyList();
	}

	/** The back button reports result 0 to this listener. */
	public void setOnResultListener(Listeners.OnResultListener listener) {
		mResultListener = listener;
	}

	/** Without a result listener, back is the activity's back. */
	protected void onBack() {
		if (mResultListener != null) {
			mResultListener.onResult(0);
		} else {
			getActivity().onBackPressed();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return listScreen(getActivity(), getScreenTitle(), getItems(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
	}

	/** A back button and the title over a list of the items' text. */
	public static View listScreen(Context context, String title, List<?> items, View.OnClickListener back) {
		LinearLayout screen = new LinearLayout(context);
		screen.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(context);
		Button backButton = new Button(context);
		backButton.setText("Back");
		backButton.setOnClickListener(back);
		bar.addView(backButton);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(18);
		bar.addView(titleView);
		screen.addView(bar);
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<Object>(context, android.R.layout.simple_list_item_1, new ArrayList<Object>(items)));
		screen.addView(list);
		return screen;
	}
}
