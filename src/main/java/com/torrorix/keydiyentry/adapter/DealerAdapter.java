/*
 * Feeds a list of dealers to a ListView. setData swaps in a private copy of the given list and
 * notifies, and getView fills each row's three text views from the GeoLocation at that position.
 * Rows are recycled through convertView, so every bind overwrites all three texts.
 */
package com.torrorix.keydiyentry.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.model.GeoLocation;

import java.util.ArrayList;
import java.util.List;

/** Dealers: name, contact and phone, address per row. */
public class DealerAdapter extends BaseAdapter {
	private final Context context;
	private List<GeoLocation> dealers = new ArrayList<GeoLocation>();

	public DealerAdapter(Context context) {
		this.context = context;
	}

	/** Keeps a copy, as the caller refills its list off the UI thread; null empties the list. */
	public void setData(List<GeoLocation> dealers) {
		this.dealers = dealers == null ? new ArrayList<GeoLocation>() : new ArrayList<GeoLocation>(dealers);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dealers.size();
	}

	@Override
	public Object getItem(int position) {
		return dealers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift when setData replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.listitem_dealers, null);
		}
		// String concatenation turns a null contact or phone into the text "null", while a null
		// name or address shows an empty field.
		GeoLocation dealer = dealers.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(dealer.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(dealer.getContact() + "  " + dealer.getPhone());
		((TextView) convertView.findViewById(android.R.id.summary)).setText(dealer.getAddress());
		return convertView;
	}
}
