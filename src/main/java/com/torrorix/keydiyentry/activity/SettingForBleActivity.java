/*
 * Runs the screen that finds Keydiy Entry key devices over Bluetooth LE, pairs a new one with a
 * 6-digit password, and connects to, opens or deletes devices kept in the paired store. Scan
 * results and service broadcasts are handed to a Handler, whose message codes 0 to 8 drive
 * dialogs, toasts and list updates on the main thread. Before each connect or disconnect, the
 * static KeyDiyEntryService.mode is set, and handleBleData later reads it to decide what a 0x5a
 * reply means. connectTimeoutTask sends whatever connectStep holds when it fires. The receiver is
 * registered in onResume and removed in onPause, so replies are handled only while the screen is
 * in front.
 */
package com.torrorix.keydiyentry.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.adapter.DeviceListAdapter;
import com.torrorix.keydiyentry.adapter.PairedDeviceAdapter;
import com.torrorix.keydiyentry.storage.AppPreferences;
import com.torrorix.keydiyentry.storage.CarPreferences;
import com.torrorix.keydiyentry.storage.DeviceDatabase;
import com.torrorix.keydiyentry.model.Profile;
import com.torrorix.keydiyentry.util.CommonUtil;
import com.torrorix.keydiyentry.util.ToastUtils;
import com.torrorix.keydiyentry.service.KeyDiyEntryService;
import com.torrorix.keydiyentry.view.AlertDialogBuilder;
import com.torrorix.keydiyentry.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingForBleActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PairedDeviceAdapter.PairedDeviceListener {
	private final static String TAG = "SettingForBle";
	/**
	 * 20 s. It is how long a scan lasts before stopScanTask ends it, and also the initialization
	 * timeout armed when ACTION_GATT_CONNECTED arrives.
	 */
	private final static long CONNECT_TIMEOUT_MS = 20000L;
	// Message what that connectTimeoutTask sends when it fires
	private static int connectStep = 0;
	/**
	 * Handler code for the "connecting" dialog. Its value 3 has to match case 3 in
	 * WeakActivityHandler.
	 */
	private static int pairingMessage = 3;
	/**
	 * Password of the device being paired or connected. It is copied to app each time it changes,
	 * and case 4 stores it with a newly paired device.
	 */
	private static String pairingPassword = null;
	private ImageView backView = null;
	private ImageView searchView = null;
	private ImageView warningView = null;
	private ProgressBar progressBar;
	private DeviceListAdapter deviceAdapter = null;
	/**
	 * True while an LE scan is running. setScanning and the scan tasks call stopLeScan only when
	 * it is set.
	 */
	private boolean scanning = false;
	/**
	 * Created during field initialisation, which runs on the main thread, so it is bound to the
	 * main looper and its posts run there.
	 */
	private Handler handler = new WeakActivityHandler(this);
	private EditText passwordInput = null;
	private ListView pairedListView = null;
	private ListView scanListView = null;
	private TextView promptText = null;
	private LoadingDialog loadingDialog = null;
	private byte[] lastData = null;
	/**
	 * Trimmed text from the password dialog. Case 4 saves it as the password of a newly paired or
	 * updated device.
	 */
	private String inputPassword = null;
	private DeviceDatabase pairedStore = null;
	private PairedDeviceAdapter pairedAdapter = null;
	/**
	 * Filled from pairedStore in onResume, or replaced by an empty list if the store returns null,
	 * because the scan callback calls size() on it.
	 */
	private ArrayList<Profile> pairedDevices = null;
	/**
	 * Position of the connected device in pairedDevices, or -1 when nothing is connected. The
	 * adapter uses it to highlight a row.
	 */
	private int pairedIndex = 0;
	private TextView helpText = null;
	/**
	 * Maps each scanned address to 1 when it is not in the paired list and 0 when it is. The whole
	 * map is passed to the scan list adapter.
	 */
	private Map<String, Integer> scanResults;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, otherwise Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingforblueth);
		initView();
		app.addActivity(this);
	}

	private void initView() {
		// settings is the inherited preferences field. It holds the wanted-connection address and
		// the last open-door state used further down.
		settings = new AppPreferences(getApplicationContext(), "torrorix_keydiy_saveUser");
		pairedStore = new DeviceDatabase(this);
		scanResults = new HashMap<String, Integer>();
		loadingDialog = LoadingDialog.createDialog(this);
		backView = (ImageView) findViewById(R.id.backid);
		searchView = (ImageView) findViewById(R.id.search);
		warningView = (ImageView) findViewById(R.id.warnning_iv);
		promptText = (TextView) findViewById(R.id.prompt_state);
		progressBar = (ProgressBar) findViewById(R.id.scanstate_progressbar);
		pairedListView = (ListView) findViewById(R.id.listView_paired);
		scanListView = (ListView) findViewById(R.id.listView);
		helpText = (TextView) findViewById(R.id.paired_help);
		backView.setOnClickListener(this);
		searchView.setOnClickListener(this);
		warningView.setOnClickListener(this);

		deviceAdapter = new DeviceListAdapter(getApplicationContext());
		pairedAdapter = new PairedDeviceAdapter(getApplicationContext(), this);

		// Only the scan list gets its adapter here. The paired list is attached in onResume, once
		// its data has been loaded.
		scanListView.setAdapter(deviceAdapter);
		scanListView.setOnItemClickListener(this);
		helpText.setText(Html.fromHtml(getResources().getString(R.string.start_help)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backid:
				if (handler != null) {
					// Pending scan timers are removed before the scan stops, so a posted
					// toggleScanTask cannot start scanning again after finish.
					handler.removeCallbacks(stopScanTask);
					handler.removeCallbacks(toggleScanTask);
				}
				setScanning(false);
				finish();
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
				break;
			case R.id.search:
				// Starting a scan first cancels any timers still pending. setScanning(true) then
				// posts a new 20 s stop and a single 5 s restart, and two runs never overlap.
				if (!scanning) {
					promptText.setText(getString(R.string.stop_discover));
					if (handler != null) {
						handler.removeCallbacks(stopScanTask);
						handler.removeCallbacks(toggleScanTask);
					}
					setScanning(false);
					progressBar.setVisibility(View.VISIBLE);
					deviceAdapter.clear();
					deviceAdapter.notifyDataSetChanged();
					CommonUtil.fitListViewHeight(scanListView);
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.searching);
					LinearInterpolator lin = new LinearInterpolator();
					animation.setInterpolator(lin);
					searchView.setImageResource(R.drawable.discoverying);
					searchView.startAnimation(animation);
					setScanning(true);
				} else {
					if (handler != null) {
						handler.removeCallbacks(stopScanTask);
						handler.removeCallbacks(toggleScanTask);
					}
					promptText.setText(getString(R.string.start_discover));
					searchView.clearAnimation();
					searchView.setImageResource(R.drawable.searchkey_selector);
					progressBar.setVisibility(View.INVISIBLE);
					setScanning(false);
				}
				break;
			case R.id.warnning_iv:
				Intent intent = new Intent();
				intent.setClass(this, HelpCannotConnectActivity.class);
				// Request code 2. If the help screen returns result 2, onActivityResult toggles
				// scanning the same way the search button does.
				startActivityForResult(intent, 2);
				overridePendingTransition(R.anim.activity_2_enter_in, R.anim.activity_2_enter_out);
				break;
			default:
				break;
		}
	}

	/**
	 * Ends the scan when CONNECT_TIMEOUT_MS has passed and puts the search button back in its idle
	 * state. If the user already stopped the scan, it does nothing.
	 */
	private Runnable stopScanTask = new Runnable() {
		@Override
		public void run() {
			if (scanning) {
				progressBar.setVisibility(View.INVISIBLE);
				searchView.clearAnimation();
				searchView.setImageResource(R.drawable.searchkey_selector);
				promptText.setText(getString(R.string.start_discover));
				scanning = false;
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
		}
	};
	// Restarts the LE scan after 5 seconds
	private Runnable toggleScanTask = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "5s后");
			// Because scanning is always false once the first block has run, the second block
			// always restarts the scan. The task is posted once per setScanning(true), so a 20 s
			// run is restarted once, at 5 s.
			if (scanning) {
				scanning = false;
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
			if (!scanning) {
				scanning = true;
				bluetoothAdapter.startLeScan(leScanCallback);
			}
		}
	};
	/**
	 * Turns message codes into UI steps: 0 initialization timeout, 1 connect timeout, 2 key may be
	 * deleted, 3 connecting dialog, 4 pairing succeeded, 5 factory-reset prompt, 6 reset done, 7
	 * wrong password, 8 reset not supported.
	 */
	private static class WeakActivityHandler extends Handler {
		SettingForBleActivity activity = null;
		WeakReference<SettingForBleActivity> activityRef;

		 /**
		  * The activity is read from the reference once, here, and every case then uses that
		  * field.
		  */
		 public WeakActivityHandler(SettingForBleActivity activity) {
			 activityRef = new WeakReference<SettingForBleActivity>(activity);
			 this.activity = activityRef.get();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					// initialization timed out after the GATT connection came up
					if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
						activity.loadingDialog.dismiss();
					}
					// The link is dropped only if the app has not marked it connected. mode
					// 0 is set first to mark the disconnect as deliberate.
					if (!activity.app.isConnected() && activity.app.getService() != null) {
						KeyDiyEntryService.mode = 0;
						activity.app.getService().disconnect();
					}
					Log.i(TAG, "app主动断开");
					break;
				case 1:
					// connection attempt timed out
					if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
						activity.loadingDialog.dismiss();
					}
					// If the app already counts as connected when the timer fires, the dialog is
					// closed without a failure toast.
					if (!activity.app.isConnected()) {
						ToastUtils.show(activity.getApplicationContext(), activity.getResources().getString(R.string.connect_failure));
					}
					break;
				// Raised from handleBleData when a 0x5a reply in mode 2 with second byte 0, or any
				// 0x5a reply in mode 3, arrives. The OK listener is empty.
				case 2:
					new AlertDialogBuilder(activity).builder().setCancelable(false).setMessage(activity.getResources().getString(R.string.key_maybe_deleted)).setPositiveButton(activity.getResources().getString(R.string.ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
					break;
				// connectStep becomes 1, so if ACTION_GATT_CONNECTED does not arrive within 15 s,
				// connectTimeoutTask sends code 1 (connect failed). If it does arrive, the
				// receiver replaces this timer with a step-0 timer.
				case 3:
					if (activity.loadingDialog != null) {
						activity.loadingDialog.setMessage(activity.getResources().getString(R.string.isConnecting));
						activity.loadingDialog.setCancelable(true);
						if (activity.loadingDialog.isShowing() == false) {
							activity.loadingDialog.show();
						}
						connectStep = 1;
						activity.handler.postDelayed(activity.connectTimeoutTask, 15000);
					}
					break;
				case 4:
					// pairing succeeded: store or update the device
					int newDevice = 1;
					for (int i = 0; i < activity.pairedDevices.size(); i++) {
						if (activity.pairedDevices.get(i).getAddress().equalsIgnoreCase(activity.app.getDevice().getAddress())) {
							newDevice = 0;
						}
					}
					// The password typed in the dialog becomes the stored password, replacing any
					// older one for the same address.
					pairingPassword = activity.inputPassword;
					activity.app.setPassword(pairingPassword);
					Profile device = new Profile();
					if (activity.app.getDevice() != null) {
						device.setName(activity.app.getDevice().getName());
						device.setAddress(activity.app.getDevice().getAddress());
						device.setPassword(pairingPassword);
						device.setType("none");
						device.setVersion(null);
						device.setRemark(null);
						device.setExtra(null);
					}
					// A new device is inserted and appended to the list in memory. A known device
					// is updated, and the list is then reloaded from the store. In both cases the
					// device leaves the scan list.
					if (newDevice == 1) {
						activity.pairedStore.insertDevice(device);
						activity.deviceAdapter.removeDevice(activity.app.getDevice());
						CommonUtil.fitListViewHeight(activity.scanListView);
						if (activity.pairedDevices != null) {
							activity.pairedDevices.add(device);
							if (activity.app.isConnected() &&activity.app.getDevice()!=null) {
								// The highlight goes to the connected device's row, or to no row
								// (-1) when the app is not marked connected.
								activity.pairedIndex = CommonUtil.indexOfDevice(activity.pairedDevices, activity.app.getDevice().getAddress());
							} else {
								activity.pairedIndex = -1;
							}
							activity.pairedAdapter.setDevices(activity.pairedDevices, activity.pairedIndex);
							CommonUtil.fitListViewHeight(activity.pairedListView);
							// Tells the app that the paired list changed.
							activity.app.setPairedListChanged(true);
						}
					} else {
						activity.pairedStore.updateDevice(device, activity.app.getDevice().getAddress());
						activity.deviceAdapter.removeDevice(activity.app.getDevice());
						CommonUtil.fitListViewHeight(activity.scanListView);
						activity.pairedDevices = activity.pairedStore.getAllDevices();
						if (activity.app.isConnected() &&activity.app.getDevice()!=null) {
							activity.pairedIndex = CommonUtil.indexOfDevice(activity.pairedDevices, activity.app.getDevice().getAddress());
						} else {
							activity.pairedIndex = -1;
						}
						activity.pairedAdapter.setDevices(activity.pairedDevices, activity.pairedIndex);
						CommonUtil.fitListViewHeight(activity.pairedListView);
						activity.app.setPairedListChanged(true);
					}
					break;
				// Confirmation for a factory reset, raised by a 0x5a reply in mode 1 whose second
				// byte is 2. The command is sent only if the app counts as connected when OK is
				// pressed.
				case 5:
					new AlertDialogBuilder(activity).builder().setCancelable(false).setMessage(activity.getResources().getString(R.string.back_to_factory_settings)).setPositiveButton(activity.getResources().getString(R.string.ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (activity.app.isConnected()) {
								// Factory reset request. Its reply starts with 0x66 and is handled
								// in handleBleData.
								byte[] resetCommand = {0x66, (byte) 0xec};
								activity.app.getService().sendData(resetCommand);
							} else {
								ToastUtils.show(activity, activity.getResources().getString(R.string.not_connected));
							}
						}
					}).setNegativeButton(activity.getResources().getString(R.string.cancel), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					}).show();
					break;
				case 6:
					new AlertDialogBuilder(activity).builder().setCancelable(false).setMessage(activity.getResources().getString(R.string.back_to_factory_settings_success)).setPositiveButton(activity.getResources().getString(R.string.ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
					break;
				// Code 7 comes from a 0x66 reply with second byte 0xa2, and code 8 from 0xee.
				case 7:
					ToastUtils.show(activity.getApplicationContext(), activity.getResources().getString(R.string.pwd_error));
					break;
				case 8:
					ToastUtils.show(activity.getApplicationContext(), activity.getResources().getString(R.string.the_fir_dont_support_back_factory_set));
					break;
			}
		}
	}

	/**
	 * Starting does not remove earlier posts, so callers remove stopScanTask and toggleScanTask
	 * first. Stopping does not remove them either, and it calls stopLeScan only while scanning is
	 * true.
	 */
	public void setScanning(boolean start) {
		if (start) {
			handler.postDelayed(stopScanTask, CONNECT_TIMEOUT_MS);
			handler.postDelayed(toggleScanTask, 5000);
			scanning = true;
			bluetoothAdapter.startLeScan(leScanCallback);
		} else {
			if (scanning == true) {
				scanning = false;
				if (bluetoothAdapter != null && leScanCallback != null) {
					bluetoothAdapter.stopLeScan(leScanCallback);
				}
			}
		}
	}

	/**
	 * Each result is posted to the main-thread handler, so the lists and views are only touched on
	 * the main thread.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					boolean showDevice = true;
					// Example: a device whose address matches a paired entry, ignoring case, gets
					// flag 0. An address not in the list gets 1.
					int devicesLen = pairedDevices.size();
					for (int i = 0; i < devicesLen; i++) {
						if (pairedDevices.get(i).getAddress().equalsIgnoreCase(device.getAddress())) {
							showDevice = false;
						}
					}
					if (showDevice) {
						scanResults.put(device.getAddress(), 1);
					} else {
						scanResults.put(device.getAddress(), 0);
					}
					// Only device whose name contains "Keydiy Entry" and whose scan record has
					// 0x00 at index 11 are listed. The length check keeps records of 11 bytes or
					// fewer from indexing past the end. The scanResults flag is recorded for every
					// device, listed or not.
					if (device.getName() != null) {
						if (device.getName().indexOf("Keydiy Entry") >= 0) {
							if (scanRecord.length > 11) {
								if (scanRecord[11] == 0x00) {
									deviceAdapter.addDevice(device, scanResults);
									deviceAdapter.notifyDataSetChanged();
									CommonUtil.fitListViewHeight(scanListView);
								}
							}
						}
					}

				}
			});
		}
	};
	/**
	 * Sends connectStep as it is when the task runs. Code 3 sets step 1 with a 15 s delay, and
	 * ACTION_GATT_CONNECTED sets step 0 with a 20 s delay.
	 */
	private Runnable connectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (handler != null) {
				handler.sendEmptyMessage(connectStep);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
		if (app.isConnected()) {
			KeyDiyEntryService.mode = 0;
			app.getService().disconnect();
			pairedAdapter.setSelectedIndex(-1);
		}
		BluetoothDevice selected = deviceAdapter.getDevice(which);
		if (selected != null) {
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			searchView.clearAnimation();
			searchView.setImageResource(R.drawable.searchkey_selector);
			promptText.setText(getString(R.string.start_discover));
			if (handler != null) {
				handler.removeCallbacks(stopScanTask);
				handler.removeCallbacks(toggleScanTask);
			}
			setScanning(false);
			if (selected != null && selected.getAddress() != null) {
				app.setDevice(selected);
				showPasswordDialog(selected.getAddress());
			}
		}
	}

	/**
	 * Dispatches on the first byte of a device reply. Null or empty payloads are ignored, and each
	 * branch needs at least 2 bytes.
	 */
	private void handleBleData(byte[] data) {
		if (data != null && data.length > 0) {
			switch (data[0]) {
				// 0x52 is the reply about pairing. A second byte of 0 only cancels the pending
				// timeout. A second byte of 1 cancels it and sends code 4, so {0x52, 0x01} saves
				// the device as paired. Any other second byte is ignored.
				case 0x52:
					if (data.length >= 2) {
						switch (data[1]) {
							case 0:
								if (handler != null) {
									handler.removeCallbacks(connectTimeoutTask);
								}
								break;
							case 1:
								if (handler != null) {
									handler.removeCallbacks(connectTimeoutTask);
								}
								handler.sendEmptyMessage(4);
								break;
						}
					}
					break;
				// Meaning depends on mode. In mode 1, 2 offers a factory reset. In mode 2,
				// 0 clears the wanted address and reports a possibly deleted key, and 1 highlights
				// the row. In mode 3, any second byte resets the mode and reports a possibly
				// deleted key.
				case 0x5a:
					if (data.length >= 2) {
						switch (KeyDiyEntryService.mode) {
							case 1:
								switch (data[1]) {
									case 2:
										handler.sendEmptyMessage(5);
										break;
								}
								break;
							case 2:
								switch (data[1]) {
									case 0x00:
										KeyDiyEntryService.mode = 0;
										settings.setWantConnectMacAddr(null);
										handler.sendEmptyMessage(2);
										break;
									case 1:
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Highlights the paired row whose address matches
												// the current device. With no match the index comes
												// from CommonUtil.indexOfDevice.
												pairedAdapter.setSelectedIndex(CommonUtil.indexOfDevice(pairedDevices, app.getDevice().getAddress()));
											}
										});
										break;
								}
								break;
							case 3:
								KeyDiyEntryService.mode = 0;
								handler.sendEmptyMessage(2);
								break;
						}
					}
					break;
				// 0x66 replies answer the factory-reset command sent from case 5: 0xa2 gives code
				// 7, 0xee gives code 8 and 1 gives code 6. Other second bytes are ignored.
				case 0x66:
					if (data.length >= 2) {
						switch (data[1]) {
							case (byte) 0xa2:
								handler.sendEmptyMessage(7);
								break;
							case (byte) 0xee:
								handler.sendEmptyMessage(8);
								break;
							case 1:
								handler.sendEmptyMessage(6);
						}
					}
					break;
			}
		}
	}

	/**
	 * The password is accepted only if it is exactly 6 characters after trimming. " 123456 "
	 * passes, while "12345" shows an error toast and does not connect. app.setInputPassword is
	 * called before the check, so it also receives rejected text.
	 */
	private void showPasswordDialog(final String address) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		View view = View.inflate(this, R.layout.pairpwd_input, null);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setTitle(getResources().getString(R.string.pairpwd_input));
		passwordInput = (EditText) view.findViewById(R.id.data_input);
		passwordInput.setFocusable(true);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				inputPassword = passwordInput.getText().toString().trim();
				app.setInputPassword(inputPassword);
				if (inputPassword == null || "".equals(inputPassword) || inputPassword.length() != 6) {
					ToastUtils.show(SettingForBleActivity.this, getResources().getString(R.string.input_error));
				} else {
					if (address != null) {
						// mode 1 marks this link as a new pairing for the reply handling in
						// handleBleData.
						KeyDiyEntryService.mode = 1;
						// No code 3 is sent on this path. The loading dialog first appears when
						// ACTION_GATT_CONNECTED arrives.
						app.getService().connect(address);
					}
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * The four actions here are the only ones gattReceiver handles.
	 */
	private IntentFilter createGattFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(KeyDiyEntryService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(KeyDiyEntryService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(KeyDiyEntryService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(KeyDiyEntryService.ACTION_CHARACTERISTIC_CHANGED);
		return intentFilter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == 0) {
			finish();
		} else if (requestCode == 2 && resultCode == 2) {
			if (!scanning) {
				promptText.setText(getString(R.string.stop_discover));
				if (handler != null) {
					handler.removeCallbacks(stopScanTask);
					handler.removeCallbacks(toggleScanTask);
				}
				setScanning(false);
				progressBar.setVisibility(View.VISIBLE);
				deviceAdapter.clear();
				deviceAdapter.notifyDataSetChanged();
				CommonUtil.fitListViewHeight(scanListView);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.searching);
				LinearInterpolator lin = new LinearInterpolator();
				animation.setInterpolator(lin);
				searchView.setImageResource(R.drawable.discoverying);
				searchView.startAnimation(animation);
				setScanning(true);
			} else {
				if (handler != null) {
					handler.removeCallbacks(stopScanTask);
					handler.removeCallbacks(toggleScanTask);
				}
				promptText.setText(getString(R.string.start_discover));
				searchView.clearAnimation();
				searchView.setImageResource(R.drawable.searchkey_selector);
				progressBar.setVisibility(View.INVISIBLE);
				setScanning(false);
			}
		}
	}

	@Override
	public void onPairedConnectRequested(int position) {
		if (handler != null) {
			handler.removeCallbacks(connectTimeoutTask);
		}
		pairedIndex = position;
		if (app != null && app.getService() != null) {
			app.getService().cancelReconnectTimeout();
		}
		connectToPairedDevice(position);
	}

	@Override
	public void onPairedItemClick(int position) {
		if (app.isConnected() && KeyDiyEntryService.connected) {
			if (app.getDevice() != null && pairedDevices != null && position == CommonUtil.indexOfDevice(pairedDevices, app.getDevice().getAddress())) {
				Intent intent = new Intent(SettingForBleActivity.this, SettingForKeyDiysActivity.class);
				intent.putExtra(SettingForKeyDiysActivity.EXTRA_DEVICE_NAME, pairedDevices.get(position).getName());
				intent.putExtra(SettingForKeyDiysActivity.EXTRA_DEVICE_MAC_ADDR, pairedDevices.get(position).getAddress());
				startActivity(intent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
			} else {
				ToastUtils.show(this, getResources().getString(R.string.not_connected));
			}
		} else {
			ToastUtils.show(this, getResources().getString(R.string.not_connected));
		}
	}

	@Override
	public void onPairedItemDelete(final int position) {
		if (pairedDevices == null || pairedDevices.size() == 0) {
			pairedIndex = -1;
			pairedAdapter.setDevices(pairedDevices, pairedIndex);
			return;
		}
		new AlertDialogBuilder(this).builder().setMessage(getResources().getString(R.string.delete_paired_warnning)).setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting the current device drops the link with mode 0 and clears the wanted
				// address.
				if (app.getDevice() != null && app.getDevice().getAddress().equalsIgnoreCase(pairedDevices.get(position).getAddress())) {
					KeyDiyEntryService.mode = 0;
					app.getService().disconnect();
					settings.setWantConnectMacAddr(null);
				}
				pairedStore.deleteDevice(pairedDevices.get(position).getAddress());
				// Per-device car settings are cleared under the device address. Any exception is
				// ignored, so the rest of the deletion still runs.
				try {
					CarPreferences carSettings = new CarPreferences(getApplicationContext(), pairedDevices.get(position).getAddress());
					carSettings.clear();
				} catch (Exception e) {
				}
				// The list is reloaded from the store after the delete, and the highlight is
				// recomputed against it.
				pairedDevices = pairedStore.getAllDevices();
				if (app.isConnected() && app.getDevice() != null) {
					pairedIndex = CommonUtil.indexOfDevice(pairedDevices, app.getDevice().getAddress());
				} else {
					pairedIndex = -1;
				}
				// When no paired device are left, the last open-door state is reset to 0.
				if (pairedDevices != null && pairedDevices.size() == 0) {
					if (settings != null) {
						settings.setLastOpenDoorState(0);
					}
				}
				pairedAdapter.setDevices(pairedDevices, pairedIndex);
				CommonUtil.fitListViewHeight(pairedListView);
				app.setPairedListChanged(true);
			}
		}).setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		}).show();
	}

	/**
	 * Tapping the connected row disconnects, and tapping another row switches to it. When nothing
	 * is connected, tapping the row of the wanted address cancels that attempt, and any other row
	 * connects. Example: connected to row 0, tap row 1: disconnect, select row 1's device and
	 * password, save the wanted address, send code 3, set mode 2, connect.
	 */
	private void connectToPairedDevice(int which) {
		String address;
		if (app.isConnected() && KeyDiyEntryService.connected) {
			// This branch reads app.getDevice() without a null check, so it relies on a device
			// being set whenever both connection flags are true.
			if (pairedDevices != null && which != CommonUtil.indexOfDevice(pairedDevices, app.getDevice().getAddress())) {
				address = pairedDevices.get(which).getAddress();
				KeyDiyEntryService.mode = 0;
				app.getService().disconnect();
				BluetoothDevice selected = bluetoothAdapter.getRemoteDevice(address);
				app.setDevice(selected);
				pairingPassword = pairedDevices.get(which).getPassword();
				app.setPassword(pairingPassword);
				settings.setWantConnectMacAddr(address);
				pairedAdapter.notifyDataSetChanged();
				// Message 3 is only queued here, so mode 2 and connect() run before the
				// connecting dialog appears.
				handler.sendEmptyMessage(pairingMessage);
				KeyDiyEntryService.mode = 2;
				app.getService().connect(address);
			} else {
				settings.setWantConnectMacAddr(null);
				KeyDiyEntryService.mode = 0;
				app.getService().disconnect();
				ToastUtils.show(this, getResources().getString(R.string.disconnect));
				// The app is marked disconnected right away, without waiting for the disconnect
				// broadcast.
				app.setConnected(false);
				pairedAdapter.notifyDataSetChanged();
			}
		} else {
			// A saved wanted address means an attempt is in progress or pending, even though no
			// link is up yet.
			if (settings.getWantConnectMacAddr() != null) {
				if (pairedDevices != null && (which == CommonUtil.indexOfDevice(pairedDevices, settings.getWantConnectMacAddr()))) {
					KeyDiyEntryService.mode = 0;
					app.getService().disconnect();
					settings.setWantConnectMacAddr(null);
					pairedAdapter.notifyDataSetChanged();
				} else {
					address = pairedDevices.get(which).getAddress();
					if (address != null) {
						BluetoothDevice selected = bluetoothAdapter.getRemoteDevice(address);
						app.setDevice(selected);
						pairingPassword = pairedDevices.get(which).getPassword();
						app.setPassword(pairingPassword);
						settings.setWantConnectMacAddr(address);
						pairedAdapter.notifyDataSetChanged();
						handler.sendEmptyMessage(pairingMessage);
						KeyDiyEntryService.mode = 2;
						app.getService().connect(address);
					}
				}
			} else {
				address = pairedDevices.get(which).getAddress();
				BluetoothDevice selected = bluetoothAdapter.getRemoteDevice(address);
				app.setDevice(selected);
				pairingPassword = pairedDevices.get(which).getPassword();
				app.setPassword(pairingPassword);
				settings.setWantConnectMacAddr(address);
				pairedAdapter.notifyDataSetChanged();
				handler.sendEmptyMessage(pairingMessage);
				KeyDiyEntryService.mode = 2;
				app.getService().connect(address);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Asks the user to turn Bluetooth on, with request code 1. Declining ends the screen
		// through onActivityResult.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 1);
		}
		// From API 33 a runtime receiver takes an export flag. RECEIVER_NOT_EXPORTED keeps out
		// broadcasts sent by other apps.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(gattReceiver, createGattFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(gattReceiver, createGattFilter());
		}
		// Reloaded on every resume, so changes saved by other screens appear here.
		pairedDevices = pairedStore.getAllDevices();
		if (pairedDevices != null) {
			pairedListView.setAdapter(pairedAdapter);
			if (app.isConnected() && app.getDevice()!=null) {
				pairedIndex = CommonUtil.indexOfDevice(pairedDevices, app.getDevice().getAddress());
			} else {
				pairedIndex = -1;
			}
			pairedAdapter.setDevices(pairedDevices, pairedIndex);
			CommonUtil.fitListViewHeight(pairedListView);
		} else {
			pairedDevices = new ArrayList<Profile>();
		}
	}

	/**
	 * Connected shows "initializing" with a 20 s step-0 timer. Disconnected clears the highlight,
	 * the dialog and the timer. Services discovered closes the dialog and cancels the timer.
	 * Characteristic changes go to handleBleData.
	 */
	private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (KeyDiyEntryService.ACTION_GATT_CONNECTED.equals(action)) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					// Removes the 15 s step-1 timer armed by code 3 before the step-0 timer is
					// armed, so only one timer is pending.
					handler.removeCallbacks(connectTimeoutTask);
					loadingDialog.setMessage(getResources().getString(R.string.initializing));
					loadingDialog.setCancelable(true);
					connectStep = 0;
					handler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT_MS);
				} else if (loadingDialog != null && !loadingDialog.isShowing()) {
					loadingDialog.setMessage(getResources().getString(R.string.initializing));
					loadingDialog.setCancelable(true);
					loadingDialog.show();
					connectStep = 0;
					handler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT_MS);
				}
			} else if (KeyDiyEntryService.ACTION_GATT_DISCONNECTED.equals(action)) {
				pairedIndex = -1;
				pairedAdapter.setDevices(pairedDevices, pairedIndex);
				CommonUtil.fitListViewHeight(pairedListView);
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				if (handler != null) {
					handler.removeCallbacks(connectTimeoutTask);
				}
			} else if (KeyDiyEntryService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				if (handler != null) {
					handler.removeCallbacks(connectTimeoutTask);
				}
			} else if (KeyDiyEntryService.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
				lastData = intent.getByteArrayExtra(KeyDiyEntryService.EXTRA_DATA);
				handleBleData(lastData);
			}
		}
	};
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (handler != null) {
			handler.removeCallbacks(stopScanTask);
			handler.removeCallbacks(toggleScanTask);
		}
		setScanning(false);
		progressBar.setVisibility(View.INVISIBLE);
		searchView.clearAnimation();
		searchView.setImageResource(R.drawable.searchkey_selector);
		deviceAdapter.clear();
		deviceAdapter.notifyDataSetChanged();
		CommonUtil.fitListViewHeight(scanListView);
		try {
			unregisterReceiver(gattReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		} else {
			loadingDialog = null;
		}
		if (handler != null) {
			handler.removeCallbacks(stopScanTask);
			handler.removeCallbacks(toggleScanTask);
		}
		app.removeActivity(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setScanning(false);
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}
}
