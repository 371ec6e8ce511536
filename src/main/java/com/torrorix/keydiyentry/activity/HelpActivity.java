package com.torrorix.keydiyentry.activity;

import android.os.Bundle;

import com.torrorix.kdentry.R;

/**
 * App help page, opened from the settings menu; back closes it.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
