package com.torrorix.keydiyentry.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torrorix.kdentry.R;

/**
 * A message dialog (layout view_alertdialog) with optional title and up to two buttons. Each
 * button calls its listener and then closes the dialog.
 */
public class AlertDialogBuilder {
	private final Context context;
	private Dialog dialog;
	private TextView titleText;
	private TextView messageText;

	public AlertDialogBuilder(Context context) {
		this.context = context;
	}

	public AlertDialogBuilder builder() {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.view_alertdialog);
		titleText = (TextView) dialog.findViewById(android.R.id.title);
		messageText = (TextView) dialog.findViewById(android.R.id.message);
		return this;
	}

	public AlertDialogBuilder setTitle(String title) {
		titleText.setText(title);
		titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		return this;
	}

	public AlertDialogBuilder setMessage(String message) {
		messageText.setText(message);
		return this;
	}

	public AlertDialogBuilder setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		return this;
	}

	public AlertDialogBuilder setPositiveButton(String text, View.OnClickListener listener) {
		return setButton(android.R.id.button1, text, listener);
	}

	public AlertDialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
		return setButton(android.R.id.button2, text, listener);
	}

	private AlertDialogBuilder setButton(int id, String text, final View.OnClickListener listener) {
		Button button = (Button) dialog.findViewById(id);
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		dialog.show();
	}
}
