package com.torrorix.keydiyentry.activity;

import android.os.Bundle;
import android.view.View;

import com.torrorix.kdentry.R;

/**
 * App help page, opened from the settings menu; back or its back icon closes it.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		findViewById(R.id.backid).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
