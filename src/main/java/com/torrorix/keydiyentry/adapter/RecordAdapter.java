package com.torrorix.keydiyentry.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.torrorix.kdentry.R;

/** Recorded sound names, one per row (layout listitem_records). */
public class RecordAdapter extends ArrayAdapter<String> {

	public RecordAdapter(Context context) {
		super(context, R.layout.listitem_records, android.R.id.text1);
	}
}
