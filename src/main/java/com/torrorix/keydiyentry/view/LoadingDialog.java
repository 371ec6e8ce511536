package com.torrorix.keydiyentry.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.torrorix.kdentry.R;

/** A spinner with a message (layout customprogressdialog). */
public class LoadingDialog extends Dialog {

	private LoadingDialog(Context context) {
		super(context);
	}

	public static LoadingDialog createDialog(Context context) {
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.customprogressdialog);
		return dialog;
	}

	public void setMessage(String message) {
		((TextView) findViewById(android.R.id.message)).setText(message);
	}
}
