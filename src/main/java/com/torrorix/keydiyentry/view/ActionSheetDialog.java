package com.torrorix.keydiyentry.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorix.kdentry.R;

/**
 * A sheet of choices at the bottom of the screen (layout view_actionsheet) with a cancel row.
 * Tapping a choice calls its listener with the choice's index and closes the sheet.
 */
public class ActionSheetDialog {
	public enum SheetItemColor {
		Blue("#037BFF");

		private final String color;

		SheetItemColor(String color) {
			this.color = color;
		}
	}

	public interface OnSheetItemClickListener {
		void onSheetItemClick(int which);
	}

	private final Context context;
	private Dialog dialog;
	private TextView titleText;
	private LinearLayout itemsLayout;

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.view_actionsheet);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleText = (TextView) dialog.findViewById(android.R.id.title);
		itemsLayout = (LinearLayout) dialog.findViewById(android.R.id.list);
		dialog.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return this;
	}

	public ActionSheetDialog setTitle(String title) {
		titleText.setText(title);
		titleText.setVisibility(View.VISIBLE);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
		final int which = itemsLayout.getChildCount();
		TextView item = new TextView(context);
		int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
		item.setPadding(pad, pad, pad, pad);
		item.setGravity(Gravity.CENTER);
		item.setTextSize(18);
		item.setText(text);
		item.setTextColor(Color.parseColor(color.color));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSheetItemClick(which);
				dialog.dismiss();
			}
		});
		itemsLayout.addView(item);
		return this;
	}

	public void show() {
		dialog.show();
	}
}
