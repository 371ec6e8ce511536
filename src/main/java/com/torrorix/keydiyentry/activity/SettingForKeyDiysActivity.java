/*
 * Lets the user manage a paired BLE key device: rename it, change its six-character manager
 * password, see its firmware version, list and delete the keys paired to it, and start pairing.
 * Everything goes through a request/reply byte protocol: commands are sent with
 * app.getService().sendData, and replies come back as ACTION_CHARACTERISTIC_CHANGED broadcasts
 * that handleBleData dispatches on the first byte. Start-up sends a 0x5e version query. Its reply
 * shows the version, starts a server check for newer firmware through SettingHandler, and then
 * walks the paired keys with 0x54 requests, one reply chain at a time. Fields such as
 * inputNewPassword, keyDiyName and deletePosition carry request context until the matching reply
 * arrives.
 */
package com.torrorix.keydiyentry.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.adapter.PairedKeyAdapter;
import com.torrorix.keydiyentry.model.Packet;
import com.torrorix.keydiyentry.storage.DeviceDatabase;
import com.torrorix.keydiyentry.service.KeyDiyEntryService;
import com.torrorix.keydiyentry.util.CommonUtil;
import com.torrorix.keydiyentry.util.NetworkUtils2;
import com.torrorix.keydiyentry.util.ToastUtils;
import com.torrorix.keydiyentry.view.AlertDialogBuilder;
import com.torrorix.keydiyentry.view.ClearEditText;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingForKeyDiysActivity extends BaseActivity implements
		View.OnClickListener, PairedKeyAdapter.DeleteListener {
	/**
	 * Intent extra keys that initView reads to get the device's display name and MAC address.
	 */
	public static final String EXTRA_DEVICE_NAME = "paired_devicename";
	public static final String EXTRA_DEVICE_MAC_ADDR = "paired_devicemacaddr";

	private ImageView backView = null;
	private ClearEditText oldPasswordEdit = null;
	private ClearEditText newPasswordEdit = null;
	private ClearEditText confirmPasswordEdit = null;
	private ClearEditText keyNameEdit = null;
	private ListView pairedListView = null;
	private Button cancelButton = null;
	private Button confirmButton = null;

	private String deviceName = null;
	private String deviceMacAddr = null;
	/**
	 * Password loaded from DeviceDatabase for deviceMacAddr; it stays null when no MAC was passed,
	 * so the old-password check in onClick can then never match.
	 */
	private String storedPassword = null;
	private String inputOldPassword = null;
	private String inputNewPassword = null;
	private String inputConfirmPassword = null;
	private String keyDiyName = null;

	private Intent intent = null;

	private byte[] receivedData = null;
	/**
	 * One-based index of the paired key currently requested with 0x54; it goes up after each
	 * completed record and after each empty reply.
	 */
	private int pairedCount = 0;
	/**
	 * Reassembly buffer for one key record, filled in 17-byte groups at the offset the device
	 * sends in byte 1; 85 bytes is five groups.
	 */
	private byte[] pairingBuffer = new byte[85];
	/**
	 * Group bookkeeping for the current 0x54 record: total groups from the record length, and
	 * groupIndex counting the replies received so far.
	 */
	private int totalGroups;
	private int groupQuotient = 0;
	private int groupRemainder = 0;
	private int groupIndex = 0;

	private ArrayList<Packet> pairedKeys = new ArrayList<Packet>();
	private PairedKeyAdapter pairedKeyAdapter = null;
	/**
	 * List position chosen in onDeleteClick; the 0x56 success reply removes this position from
	 * pairedKeys.
	 */
	private int deletePosition = 0;

	private DeviceDatabase dataStore = null;

	private TextView pairingTextView = null;
	private TextView firmwareVersionView = null;
	private TextView updateOadView = null;

	/**
	 * Request code for FwUpdateActivity, matched by case 1 in onActivityResult.
	 */
	private int REQUEST_UPDATE_FIRMWARE = 1;

	/**
	 * True only for the initial 0x5e query, so that its reply also starts paired-key enumeration;
	 * onActivityResult clears it so a re-query refreshes only the version.
	 */
	private boolean firmwareCheckPending = false;
	private static final String TAG = "SettingForKeyDiys";

	private Handler handler = new SettingHandler(this);

	/**
	 * Firmware data filled by the background check; each value is empty until a server reply
	 * parses fully.
	 */
	private String currentVersion = "";// 当前固件版本号
	private String newFirmwareVersion = "";// 最新固件版本号
	private String forcible = "";
	private String urlImageA = "";// 新固件镜像A下载地址
	private String urlImageB = "";// 新固件镜像B下载地址

	/**
	 * Handles message 1 (show the current version, then fetch the newest firmware info off the UI
	 * thread) and message 2 (compare versions and toggle the update link). It is created as a
	 * field initializer, so it runs on the thread that builds the activity.
	 */
	private static class SettingHandler extends Handler {
		WeakReference<SettingForKeyDiysActivity> activityRef;
		SettingForKeyDiysActivity activity;

		public SettingHandler(SettingForKeyDiysActivity activity) {
			activityRef = new WeakReference<SettingForKeyDiysActivity>(activity);
			this.activity = activityRef.get();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				activity.firmwareVersionView.setText(activity.currentVersion);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Without a network the check is skipped silently, and message 2 is never
						// sent.
						if (NetworkUtils2.isNetworkAvailable(activity)) {
							try {
								String response = null;
								// The server is chosen from the settings short name: CN uses the
								// first host, and anything else, or null settings, uses the
								// second.
								if (activity.settings != null
										&& activity.settings.getCurrentShortName()
												.equalsIgnoreCase("CN")) {
									String url = "http://203.0.113.1:8093/Andriod/checkfir.json";
									response = NetworkUtils2.httpGet(url);
								} else {
									String url = "http://203.0.113.2:8093/Andriod/checkfir.json";
									response = NetworkUtils2.httpGet(url);
								}
								if (response != null) {
									JSONArray jsonArray = new JSONArray(
											response);
									// Only the first array element is read. Its four fields are
									// stored before message 2 is posted, so the comparison runs on
									// the handler thread with complete data.
									if (jsonArray.length() > 0) {
										JSONObject jsonObject = jsonArray
												.getJSONObject(0);
										try {
											activity.newFirmwareVersion = jsonObject
													.getString("FirmwareVersion");
											activity.forcible = jsonObject
													.getString("forcible");
											activity.urlImageA = jsonObject
													.getString("URL_Image_A");
											activity.urlImageB = jsonObject
													.getString("URL_Image_B");
											activity.handler
													.sendEmptyMessage(2);
										} catch (Exception e) {
											activity.newFirmwareVersion = "";
											activity.forcible = "";
											activity.urlImageA = "";
											activity.urlImageB = "";
										}
									}
								}
							} catch (Exception e) {
							}
						}
					}
				}).start();
				break;

			// Does nothing if either version is empty or lacks dots. Otherwise it splits on dots
			// and compares part by part, starting at the third part; the first part is never
			// compared.
			case 2:
				if (activity.newFirmwareVersion.equals("")
						|| activity.currentVersion.equals("")) {
					break;
				}
				if (activity.newFirmwareVersion.contains(".")
						&& activity.currentVersion.contains(".")) {
					String newV[] = activity.newFirmwareVersion.split("\\.");
					String curV[] = activity.currentVersion.split("\\.");
					try {
						if (Integer.parseInt(curV[1]) == 1) {

							if (Integer.parseInt(newV[2]) > Integer
									.parseInt(curV[2])) {
								Log.i(TAG, "3>3");
								activity.updateOadView
										.setVisibility(View.VISIBLE);
							} else if (Integer.parseInt(newV[2]) == Integer
									.parseInt(curV[2])) {
								Log.i(TAG, "3=3");
								if (Integer.parseInt(newV[3]) > Integer
										.parseInt(curV[3])) {
									Log.i(TAG, "4>4");
									activity.updateOadView
											.setVisibility(View.VISIBLE);
								} else if (Integer.parseInt(newV[3]) == Integer
										.parseInt(curV[3])) {
									Log.i(TAG, "4 = 4");
									activity.updateOadView
											.setVisibility(View.INVISIBLE);
								}
							} else {
								Log.i(TAG, "5");
								activity.updateOadView
										.setVisibility(View.INVISIBLE);
							}
						} else {
							Log.i(TAG, "6");
						}
					} catch (Exception e) {
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingforkeydiys);

		initView();
		app.addActivity(this);
	}

	/**
	 * Binds the views, reads the device extras and starts the first device query. The adapter is
	 * created with this activity as its DeleteListener, so delete taps reach onDeleteClick.
	 */
	private void initView() {
		backView = (ImageView) findViewById(R.id.backid);
		pairingTextView = (TextView) findViewById(R.id.inpairing_tv);
		firmwareVersionView = (TextView) findViewById(R.id.firmware_version);
		updateOadView = (TextView) findViewById(R.id.update_oad_tv);
		pairedKeyAdapter = new PairedKeyAdapter(getApplicationContext(), this);
		dataStore = new DeviceDatabase(SettingForKeyDiysActivity.this);

		oldPasswordEdit = (ClearEditText) findViewById(R.id.oldmanagerpassword);
		newPasswordEdit = (ClearEditText) findViewById(R.id.newmanagerpassword);
		confirmPasswordEdit = (ClearEditText) findViewById(R.id.newmanagerpassword_two);
		keyNameEdit = (ClearEditText) findViewById(R.id.keydiy_name);
		pairedListView = (ListView) findViewById(R.id.listView_paired);
		cancelButton = (Button) findViewById(R.id.cancle_btn);
		confirmButton = (Button) findViewById(R.id.determine_btn);

		backView.setOnClickListener(this);
		pairingTextView.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		updateOadView.setOnClickListener(this);

		intent = getIntent();
		deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);
		deviceMacAddr = intent.getStringExtra(EXTRA_DEVICE_MAC_ADDR);
		if (deviceName == null) {
			keyNameEdit.setText("");
		} else {
			keyNameEdit.setText(deviceName);
		}

		pairedListView.setAdapter(pairedKeyAdapter);
		if (deviceMacAddr != null) {
			storedPassword = dataStore.getDevicePassword(deviceMacAddr);
		}
		// Set before the 0x5e query so that its reply continues into key enumeration.
		firmwareCheckPending = true;
		if (app.isConnected()) {
			byte[] command = new byte[] { 0x5e };
			app.getService().sendData(command);
		} else {
			ToastUtils.show(SettingForKeyDiysActivity.this,
					getResources().getString(R.string.not_connected));
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.backid:
		case R.id.cancle_btn:
			closeActivity();
			break;

		// With all three password fields empty, only a rename is done. Otherwise the
		// password-change rules below apply, and any rename is saved only after the device
		// confirms the change.
		case R.id.determine_btn:
			inputOldPassword = oldPasswordEdit.getText().toString().trim();
			inputNewPassword = newPasswordEdit.getText().toString().trim();
			inputConfirmPassword = confirmPasswordEdit.getText().toString()
					.trim();
			keyDiyName = keyNameEdit.getText().toString().trim();

			if ("".equals(inputOldPassword) && "".equals(inputNewPassword)
					&& "".equals(inputConfirmPassword)) {
				// Rename needs a known MAC and a non-empty name; with a null MAC nothing happens
				// and no message is shown.
				if (deviceMacAddr != null) {
					if (keyDiyName != null && keyDiyName.length() > 0) {
						dataStore.updateDeviceName(keyDiyName, deviceMacAddr);
						ToastUtils.show(SettingForKeyDiysActivity.this,
								getResources().getString(
										R.string.keydiy_name_update_success));
						// Blocks the UI thread for 100 ms between the toast and finishing.
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}

						closeActivity();
					} else {
						ToastUtils.show(SettingForKeyDiysActivity.this,
								getResources().getString(
										R.string.keydiy_name_isnull));
					}
				}
			} else {
				// Length rules: any field shorter than 6 gives pwd_len_error, any field longer
				// than 6 gives pwds_are_error, so only exactly 6 characters pass.
				if ((inputOldPassword.length() < 6)
						|| (inputNewPassword.length() < 6)
						|| (inputConfirmPassword.length() < 6)) {
					ToastUtils.show(SettingForKeyDiysActivity.this,
							getResources().getString(R.string.pwd_len_error));
					break;
				}
				if ((inputOldPassword.length() != 6)
						|| (inputNewPassword.length() != 6)
						|| (inputConfirmPassword.length() != 6)) {
					ToastUtils.show(SettingForKeyDiysActivity.this,
							getResources().getString(R.string.pwds_are_error));
				} else {
					if (inputOldPassword.equals(storedPassword)) {
						if (inputNewPassword.equals(inputConfirmPassword)) {
							if (app == null || !app.isConnected()) {
								ToastUtils.show(SettingForKeyDiysActivity.this,
										getResources().getString(
												R.string.not_connected));
							} else {
								int i;
								// Seven-byte command: opcode 0x51, then the six new password
								// characters, each cast to a byte (its low 8 bits). The result
								// arrives as a 0x51 reply.
								byte[] passwordCommand = new byte[7];
								passwordCommand[0] = 0x51;
								for (i = 0; i < inputNewPassword
										.length(); i++) {
									passwordCommand[i + 1] = (byte) inputNewPassword
											.charAt(i);
								}
								if (app.getService() != null) {
									app.getService().sendData(passwordCommand);
								}
							}
						} else {
							ToastUtils.show(SettingForKeyDiysActivity.this,
									getResources().getString(
											R.string.pwd_new_twodifferent));
						}
					} else {
						ToastUtils.show(SettingForKeyDiysActivity.this,
								getResources().getString(
										R.string.oldpwd_is_error));
					}
				}
			}
			break;

		case R.id.update_oad_tv:
			// Passes the values from the last firmware check to FwUpdateActivity. The cancelled
			// result is handled in onActivityResult.
			Intent intent = new Intent(this, FwUpdateActivity.class);
			Bundle bundle = new Bundle();
			// 返回当前版本号、新版本号、是否强制更新、镜像A和镜像B下载地址
			bundle.putString("current_version", currentVersion);
			bundle.putString("newFirmwareVersion", newFirmwareVersion);
			bundle.putString("forcible", forcible);
			bundle.putString("newURL_Image_A", urlImageA);
			bundle.putString("newURL_Image_B", urlImageB);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_UPDATE_FIRMWARE);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;

		case R.id.inpairing_tv:
			// After confirmation sends the single-byte 0x5f command; no reply to it is handled
			// here.
			new AlertDialogBuilder(SettingForKeyDiysActivity.this)
					.builder()
					.setMessage(getResources().getString(R.string.inpairing_info))
					.setPositiveButton(getResources().getString(R.string.determine),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (app == null || !app.isConnected()) {
										ToastUtils
												.show(SettingForKeyDiysActivity.this,
														getResources()
																.getString(
																		R.string.not_connected));
									} else {
										app.getService().sendData(new byte[] { 0x5f });
									}
								}
							})
					.setNegativeButton(getResources().getString(R.string.cancel),
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
								}
							}).show();

			break;

		default:
			break;
		}
	}

	/**
	 * Dispatches one device notification by its first byte. Null or empty arrays are ignored, and
	 * unknown opcodes fall through to default.
	 */
	private void handleBleData(byte[] receiveBytes) {
		if (receiveBytes != null && receiveBytes.length > 0) {
			int operation = receiveBytes[0];
			switch (operation) {
			case 0x51:// manager modify pwd operation return data
				if (receiveBytes.length >= 2) {
					switch (receiveBytes[1]) {
					case 0x00:
						ToastUtils.show(SettingForKeyDiysActivity.this,
								getResources().getString(
										R.string.update_pwd_failure));
						break;

					// Success: persists the new password for this MAC, updates the app copy, saves
					// any pending name and closes. Both inputs come from the fields set when the
					// command was sent.
					case 0x01:
						dataStore.updateDevicePassword(inputNewPassword,
								deviceMacAddr);
						app.setPassword(inputNewPassword);
						ToastUtils.show(SettingForKeyDiysActivity.this,
								getResources().getString(
										R.string.update_pwd_success));
						if (deviceMacAddr != null && keyDiyName != null
								&& keyDiyName.length() > 0) {
							dataStore.updateDeviceName(keyDiyName, deviceMacAddr);
						}
						closeActivity();

						break;

					default:
						break;
					}
				}
				break;

			// Byte 1 is the buffer offset of this group and byte 2 the record length, split into
			// 17-byte groups. Example: length 34 gives 2 groups. The first reply copies 17 bytes
			// with groupIndex 1 < 2; the second reaches 2 == 2, copies its group and builds the
			// record.
			case 0x54:// check paired keys
				groupQuotient = receiveBytes[2] / 17;
				groupRemainder = receiveBytes[2] % 17;
				if (groupRemainder > 0) {
					totalGroups = groupQuotient + 1;
				} else {
					totalGroups = groupQuotient;
				}
				// A count of 4 (length 52 to 68) is capped at 3, so only three groups are
				// collected before the record is built.
				if (totalGroups == 4) {
					totalGroups = 3;
				}
				groupIndex++;
				if (groupIndex < totalGroups) {
					System.arraycopy(receiveBytes, 3, pairingBuffer,
							receiveBytes[1], 17);
				} else if (groupIndex == totalGroups) {
					groupIndex = 0;
					System.arraycopy(receiveBytes, 3, pairingBuffer,
							receiveBytes[1], 17);

					// First 16 bytes are the key id; the remaining length minus 16 bytes form the
					// label, decoded with Java's "Unicode" charset, which is UTF-16 and honours a
					// byte-order mark.
					byte[] keyId = new byte[16];
					System.arraycopy(pairingBuffer, 0, keyId, 0, 16);
					byte[] nameBytes = new byte[receiveBytes[2] - 16];
					System.arraycopy(pairingBuffer, 16, nameBytes, 0,
							receiveBytes[2] - 16);
					String keyName = null;
					try {
						keyName = new String(nameBytes, "Unicode");
					} catch (UnsupportedEncodingException e) {

						e.printStackTrace();
					}

					Packet pac = new Packet();
					pac.setLabel(keyName);
					pac.setData(keyId);
					pairedKeys.add(pac);
					pairedKeyAdapter.setData(pairedKeys);
					CommonUtil.fitListViewHeight(pairedListView);
					// After each completed record the next index is requested, chaining the
					// enumeration reply by reply while connected.
					pairedCount++;
					if (app.isConnected()) {
						byte[] command = new byte[] { 0x54, (byte) pairedCount };
						groupIndex = 0;
						app.getService().sendData(command);
					}
				}

				// Length 0 gives zero groups, so neither copy branch runs. The next index is
				// requested only while pairedCount is at most 3, and this is what ends the chain.
				if ((totalGroups == 0) && (pairedCount <= 3)) {
					pairedCount++;
					if (app.isConnected()) {
						byte[] command = new byte[] { 0x54, (byte) pairedCount };
						groupIndex = 0;
						app.getService().sendData(command);
					}
				}
				break;

			// Any 0x56 reply is treated as a successful delete of the entry at deletePosition.
			case 0x56:// delete from key
				ToastUtils.show(SettingForKeyDiysActivity.this,
						getResources().getString(R.string.success));
				pairedKeys.remove(deletePosition);
				pairedKeyAdapter.setData(pairedKeys);
				CommonUtil.fitListViewHeight(pairedListView);
				break;

			case 0x5e:
				if (receiveBytes != null && receiveBytes.length >= 5) {
					if (receiveBytes[1] == 1) {
						currentVersion = "1.0.0.0";
					} else {
						currentVersion = receiveBytes[1] + "."
								+ receiveBytes[2] + "." + receiveBytes[3] + "."
								+ receiveBytes[4];
					}
					handler.sendEmptyMessage(1);
				}
				// Enumeration restarts at index 1 with a fresh group count, but only while the
				// initial check is pending.
				if (firmwareCheckPending) {
					if (app.isConnected()) {
						pairedCount = 1;
						byte[] command = new byte[] { 0x54, (byte) pairedCount };
						groupIndex = 0;
						app.getService().sendData(command);
					} else {
						ToastUtils.show(SettingForKeyDiysActivity.this,
								getResources().getString(R.string.not_connected));
					}
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onDeleteClick(final int position) {
		deletePosition = position;
		new AlertDialogBuilder(SettingForKeyDiysActivity.this)
				.builder()
				.setMessage(getResources().getString(R.string.delete_otherkey_warnning))
				.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (app == null || !app.isConnected()) {
							ToastUtils.show(SettingForKeyDiysActivity.this,
									getResources().getString(
											R.string.not_connected));
						} else {
							if (pairedKeys != null) {
								byte[] keyId = pairedKeys.get(position)
										.getData();
								byte[] deleteCommand = new byte[17];
								deleteCommand[0] = 0x56;
								System.arraycopy(keyId, 0, deleteCommand, 1,
										keyId.length);
								app.getService().sendData(deleteCommand);
							}
						}
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				}).show();
	}

	/**
	 * Only characteristic-change broadcasts are acted on; the connect, disconnect and discovery
	 * actions are received but ignored.
	 */
	private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (KeyDiyEntryService.ACTION_GATT_CONNECTED.equals(action)) {

			} else if (KeyDiyEntryService.ACTION_GATT_DISCONNECTED
					.equals(action)) {

			} else if (KeyDiyEntryService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {

			} else if (KeyDiyEntryService.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
				receivedData = intent
						.getByteArrayExtra(KeyDiyEntryService.EXTRA_DATA);
				handleBleData(receivedData);// process received data
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case 1:
				System.out.println("收到反馈");
				firmwareCheckPending = false;
				if (app.isConnected()) {
					byte[] command = new byte[] { 0x5e };
					app.getService().sendData(command);
				} else {
					ToastUtils.show(SettingForKeyDiysActivity.this,
							getResources().getString(R.string.not_connected));
				}
				break;

			default:
				break;
			}
		}
	}

	// 用于状态的广播接收
	private static IntentFilter createGattFilter() {
		// Actions that gattReceiver listens for while the activity is resumed.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(KeyDiyEntryService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(KeyDiyEntryService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(KeyDiyEntryService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(KeyDiyEntryService.ACTION_CHARACTERISTIC_CHANGED);
		return intentFilter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Replies are processed only between onResume and onPause; notifications arriving while
		// paused are not handled here.
		registerReceiver(gattReceiver, createGattFilter());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Exceptions from unregistering, such as a receiver that was never registered, are
		// swallowed.
		try {
			unregisterReceiver(gattReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.removeActivity(this);
	}

	/**
	 * Every exit path uses this so the back transition animation is applied.
	 */
	private void closeActivity() {
		this.finish();
		overridePendingTransition(R.anim.activity_back,
				R.anim.activity_finish);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		closeActivity();
	}
}
