/*
 * Shows the stored paired modules in a ListView and turns taps into calls on a
 * PairedDeviceListener, each with the row's position: the row body asks to connect, icon1 reports
 * an item click and icon2 a delete. setDevices keeps the caller's list itself, not a copy.
 * setSelectedIndex marks which position is drawn highlighted, and both end in
 * notifyDataSetChanged.
 */
package com.torrorix.keydiyentry.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.model.Profile;

import java.util.ArrayList;

/**
 * Paired devices: name and MAC per row, the connected row (selected index) highlighted. Tapping a
 * row asks to connect it, its settings icon reports an item click, its delete icon a delete.
 */
public class PairedDeviceAdapter extends BaseAdapter {
	public interface PairedDeviceListener {
		void onPairedConnectRequested(int position);

		void onPairedItemClick(int position);

		void onPairedItemDelete(int position);
	}

	private final Context context;
	private final PairedDeviceListener listener;
	private ArrayList<Profile> devices = new ArrayList<Profile>();
	/**
	 * -1 means no row is highlighted; an index outside the list highlights nothing either.
	 */
	private int selectedIndex = -1;

	public PairedDeviceAdapter(Context context, PairedDeviceListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void setDevices(ArrayList<Profile> devices, int selectedIndex) {
		// Null becomes an empty list so getCount is 0; otherwise later changes the caller makes to
		// its own list appear at the next notify.
		this.devices = devices == null ? new ArrayList<Profile>() : devices;
		setSelectedIndex(selectedIndex);
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.listitem_device_bond, null);
		}
		Profile device = devices.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
		// The background is set on every bind, because a recycled row would otherwise keep the
		// highlight of the position it showed before.
		convertView.setBackgroundColor(position == selectedIndex ? Color.rgb(200, 230, 255) : Color.TRANSPARENT);
		// Listeners are replaced on each bind, so the final position they capture is the row's
		// current one, not that of the recycled view's earlier use.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPairedConnectRequested(position);
			}
		});
		convertView.findViewById(android.R.id.icon1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPairedItemClick(position);
			}
		});
		convertView.findViewById(android.R.id.icon2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPairedItemDelete(position);
			}
		});
		return convertView;
	}
}
