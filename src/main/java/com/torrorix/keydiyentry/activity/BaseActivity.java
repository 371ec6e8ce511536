/*
 * Base activity that checks for Bluetooth LE support, keeps Bluetooth switched on and, once it is
 * on, starts a scan for the device address saved in preferences. A state receiver is registered in
 * onResume and removed in onPause. When the adapter turns on, the receiver reconnects. When it
 * turns off, the receiver launches the system enable request once, guarded by enableRequested
 * until onActivityResult clears it. A declined request finishes the activity and an accepted one
 * reconnects. onStop marks a pending password check when the app has left the foreground, and the
 * next onResume opens the password screen if a password is stored.
 */
package com.torrorix.keydiyentry.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.application.MApplication;
import com.torrorix.keydiyentry.storage.AppPreferences;
import com.torrorix.keydiyentry.util.CommonUtil;
import com.torrorix.keydiyentry.service.KeyDiyEntryService;

public class BaseActivity extends Activity {

	private static final String TAG = "SuperActivity";
	/**
	 * request code for activity for returned result, REQUEST_ENABLE_BT in this
	 * project.
	 */
	public static final int REQUEST_ENABLE_BT = 1;

	public BluetoothAdapter bluetoothAdapter;
	private Intent enableIntent = null;

	public AppPreferences settings = null;

	/**
	 * Keeps a second enable dialog from opening while one is already showing; cleared in
	 * onActivityResult and onDestroy.
	 */
	private boolean enableRequested = false;
	public MApplication app = null;

	/**
	 * Set in onStop when the app goes to the background and consumed once by the next onResume.
	 */
	private boolean pendingPasswordCheck = false;
	public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Reads the adapter's current state rather than the broadcast extra; transitional
				// states such as turning on or off match no case and are ignored.
				int blueTootheState = bluetoothAdapter.getState();
				switch (blueTootheState) {
				case BluetoothAdapter.STATE_ON:
					reconnectSavedDevice();
					break;
				case BluetoothAdapter.STATE_OFF:
					if (!bluetoothAdapter.isEnabled() && !enableRequested) {
						enableRequested = true;
						// enableIntent is built in initBluetooth during onCreate, and the receiver
						// is only registered in onResume, so it is never null here.
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
					}
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initBluetooth();
	}

	// when different activity inherits baseActivity, initBluetooth method will
	// be called automatically.
	private void initBluetooth() {
		settings = new AppPreferences(getApplicationContext(),
				"torrorix_keydiy_saveUser");
		app = (MApplication) getApplication();
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, getResources().getString(R.string.error_bluetooth_not_supported),
					Toast.LENGTH_SHORT).show();
			// finish() does not return, so the adapter lookup below still runs on devices without
			// BLE.
			finish();
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT
				&& resultCode == Activity.RESULT_CANCELED) {
			enableRequested = false;
			finish();
		} else if (requestCode == REQUEST_ENABLE_BT
				&& resultCode == Activity.RESULT_OK) {
			enableRequested = false;
			reconnectSavedDevice();
		}
	}

	private IntentFilter createStateFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	// bluetooth state on already, this method will be executed.
	private void reconnectSavedDevice() {
		// A saved address sets mode 2 and replaces the application's device; with no saved
		// address, a device the application already holds is still scanned for if mode is already
		// 2.
		String want_connect_macAddr = settings.getWantConnectMacAddr();
		if (want_connect_macAddr != null) {
			KeyDiyEntryService.mode = 2;
			if (bluetoothAdapter != null) {
				app.setDevice(bluetoothAdapter
						.getRemoteDevice(want_connect_macAddr));
			}
		}
		if (app.getService() != null && app.getDevice() != null
				&& app.getDevice().getAddress() != null
				&& KeyDiyEntryService.mode == 2) {
			// Posted to the UI thread so the scan starts there whether this runs from the receiver
			// or from onActivityResult.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					app.getService().scanLeDevice(
							true,
							app.getDevice().getAddress());
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
		// onDestroy unregisters again after onPause, so that exception is swallowed.
		try {
			unregisterReceiver(stateReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(stateReceiver, createStateFilter());
		if (pendingPasswordCheck) {
			pendingPasswordCheck = false;
			// An empty stored password means no app lock, so no password screen is shown.
			if (settings != null && !settings.getAppPwd().equals("")) {
				Intent intent = new Intent(this, CheckAppPwdActivity.class);
				startActivity(intent);
			}
		}
	}

	// when the app has left the foreground, ask for the password on return
	@Override
	protected void onStop() {
		super.onStop();
		if (!CommonUtil.isAppInForeground(this)) {
			pendingPasswordCheck = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			enableRequested = false;
			unregisterReceiver(stateReceiver);
		} catch (Exception e) {
		}
	}
}
