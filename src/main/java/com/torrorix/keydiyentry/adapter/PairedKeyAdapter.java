/*
 * Lists the stored keys for a ListView, showing each Packet's label, and forwards a tap on a row's
 * delete icon (icon2) to the DeleteListener with the row's position. setData keeps the given list
 * itself and notifies, so that position indexes the same list the caller holds.
 */
package com.torrorix.keydiyentry.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.model.Packet;

import java.util.ArrayList;

/** The phone keys paired in the module: the key's name per row and a delete icon. */
public class PairedKeyAdapter extends BaseAdapter {
	public interface DeleteListener {
		void onDeleteClick(int position);
	}

	private final Context context;
	private final DeleteListener listener;
	private ArrayList<Packet> keys = new ArrayList<Packet>();

	public PairedKeyAdapter(Context context, DeleteListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void setData(ArrayList<Packet> keys) {
		this.keys = keys;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return keys.size();
	}

	@Override
	public Object getItem(int position) {
		return keys.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they shift after a delete.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.listitem_device_bond_inserver, null);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(keys.get(position).getLabel());
		// Set again on every bind, so a recycled row reports the position it now shows.
		convertView.findViewById(android.R.id.icon2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDeleteClick(position);
			}
		});
		return convertView;
	}
}
