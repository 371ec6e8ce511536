/*
 * Collects Bluetooth scan results for a ListView. addDevice admits a device only when the caller's
 * unpaired map flags its address with 1 and no row has the same address, and removeDevice drops it
 * again. Addresses are compared case-insensitively, so "aa:bb…" and "AA:BB…" count as one row.
 * addDevice and clear change the list without calling notifyDataSetChanged, so the view shows
 * those changes only after a later notify.
 */
package com.torrorix.keydiyentry.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrorix.kdentry.R;

import java.util.ArrayList;
import java.util.Map;

/** Scan results: one row (name, MAC) per found device that is not paired yet. */
public class DeviceListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	public DeviceListAdapter(Context context) {
		this.context = context;
	}

	/** Lists the device once, and only while its flag in unpaired (address to 1 or 0) is 1. */
	public void addDevice(BluetoothDevice device, Map<String, Integer> unpaired) {
		Integer flag = unpaired.get(device.getAddress());
		// Worked case: with unpaired {A:1, B:0}, A is added once, while B and any address absent
		// from the map are skipped.
		if (flag != null && flag == 1 && indexOf(device) < 0) {
			devices.add(device);
		}
	}

	public void removeDevice(BluetoothDevice device) {
		// A null device does nothing, and the view is notified only when a row was really removed.
		int index = device == null ? -1 : indexOf(device);
		if (index >= 0) {
			devices.remove(index);
			notifyDataSetChanged();
		}
	}

	private int indexOf(BluetoothDevice device) {
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getAddress().equalsIgnoreCase(device.getAddress())) {
				return i;
			}
		}
		return -1;
	}

	public BluetoothDevice getDevice(int position) {
		// Unlike getItem, an out-of-range position returns null instead of throwing.
		return position >= 0 && position < devices.size() ? devices.get(position) : null;
	}

	public void clear() {
		devices.clear();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.listitem_device, null);
		}
		BluetoothDevice device = devices.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
		return convertView;
	}
}
