/*
 * Runs the screen for other car functions, which holds three kinds of state: per-car switches
 * saved in a CarPreferences store keyed by a device address, motion (shake) options saved through
 * the inherited settings object, and an auto-lock option that lives on the connected device
 * itself. onResume registers the GATT receiver, picks the store from the connected device or from
 * the address the user wants to connect to, fills the switches, and when connected sends a
 * one-byte 0x64 status query. Device replies arrive as characteristic-changed broadcasts and go to
 * handleDeviceData, which updates the auto-lock views and keeps the last full status reply in
 * statusData. Click handlers build 0x61 commands in commandBuffer from that saved status, so an
 * auto-lock command can only go out after a full status reply has arrived.
 */
package com.torrorix.keydiyentry.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.storage.CarPreferences;
import com.torrorix.keydiyentry.util.ToastUtils;
import com.torrorix.keydiyentry.service.KeyDiyEntryService;
import com.torrorix.keydiyentry.view.SwitchButton;
import com.torrorix.keydiyentry.view.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;

/**
 * 其它功能菜单界面
 */
public class SettingForFunctionActivity extends BaseActivity implements OnClickListener, OnCheckedChangeListener {
	private static final String TAG = "SettingForFunction";
	private ImageView backButton = null;
	private SwitchButton autoWindowSwitch = null;
	private SwitchButton findCarSwitch = null;
	private SwitchButton trunkSwitch = null;


	private SwitchButton shakeSwitch = null;
	private ImageView autoLockImage = null;
	/**
	 * Last 0x64 status reply from the device, kept only when it has at least as many bytes as
	 * commandBuffer (9), so copies into commandBuffer indices 2 to 8 stay in range; null until
	 * such a reply arrives, and no 0x61 command is sent while it is null.
	 */
	private byte[] statusData = null;
	/**
	 * Per-car store, created in onResume from the connected device's address or from the
	 * wanted-connect address; stays null when neither is available.
	 */
	private CarPreferences settingsStore = null;
	/**
	 * Reused 9-byte 0x61 command: byte 0 is the command code, byte 1 turns auto-lock on (1) or off
	 * (0), byte 2 picks the lock kind, and the remaining bytes come from statusData.
	 */
	private byte[] commandBuffer = new byte[9];
	// 自动上锁
	private boolean autoLockEnabled = false;
	// 自动上锁类型，0：原始，1：只是自动上锁，2：上锁自动关窗
	private int pendingMode = 0;
	private RelativeLayout shakeSettingLayout = null;// 体感设置
	private LinearLayout autoLockKindsLayout = null;
	private LinearLayout shakeKindsLayout = null;
	private RelativeLayout shakePowerLayout = null, shakeBrightLayout = null, shakeConnectLayout = null,
			shakeDoubleClickLayout = null;// 使用电源键启动,使用屏幕常亮
	private ImageView shakePowerImage = null, shakeBrightImage = null, shakeConnectImage = null,
			shakeDoubleClickImage = null;
	private ImageView onlyLockImage = null;
	private ImageView riseWinImage = null;
	private RelativeLayout onlyLockLayout = null;// 只是自动上锁
	private RelativeLayout riseWinLayout = null;// 上锁自动关窗
	private RelativeLayout changeTitleLayout = null;// 修改主页模块名称

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题(自定义Actionbar)
		setContentView(R.layout.settingforfunction);
		initView();
		// Registers the screen with the app's activity list; onDestroy removes it again.
		app.addActivity(this);
	}

	/**
	 * Looks up every view and routes taps to onClick and switch changes to onCheckedChanged; must
	 * run after setContentView, or findViewById returns null and the listener calls throw.
	 */
	private void initView() {
		backButton = (ImageView) findViewById(R.id.backid);
		autoWindowSwitch = (SwitchButton) findViewById(R.id.switchbt_auto_window);
		findCarSwitch = (SwitchButton) findViewById(R.id.switchbt_findcar_presstwo);
		trunkSwitch = (SwitchButton) findViewById(R.id.switchbt_trunk_presstwo);//按两次尾箱
		autoLockImage = (ImageView) findViewById(R.id.switch_dis_autolock);
		shakeSwitch = (SwitchButton) findViewById(R.id.switch_shake);
		shakeSettingLayout = (RelativeLayout) findViewById(R.id.settingforshake);
		autoLockKindsLayout = (LinearLayout) findViewById(R.id.autolock_kinds_ll);
		shakeKindsLayout = (LinearLayout) findViewById(R.id.shake_kinds_ll);
		shakeDoubleClickLayout = (RelativeLayout) findViewById(R.id.shake_doubleClickBtn_rl);
		shakePowerLayout = (RelativeLayout) findViewById(R.id.shake_powerbtn_rl);
		shakeBrightLayout = (RelativeLayout) findViewById(R.id.shake_brightscreen_rl);
		shakeConnectLayout = (RelativeLayout) findViewById(R.id.shake_connectopen_rl);
		shakeDoubleClickImage = (ImageView) findViewById(R.id.image_doubleclick_btn);
		shakePowerImage = (ImageView) findViewById(R.id.image_shake_powerbtn);
		shakeBrightImage = (ImageView) findViewById(R.id.image_brightscreen);
		shakeConnectImage = (ImageView) findViewById(R.id.image_shake_connectopen);
		onlyLockImage = (ImageView) findViewById(R.id.image_only_lock);
		riseWinImage = (ImageView) findViewById(R.id.image_lock_risewin);
		onlyLockLayout = (RelativeLayout) findViewById(R.id.onlydislock_rl);
		riseWinLayout = (RelativeLayout) findViewById(R.id.lock_risewin_rl);
		changeTitleLayout = (RelativeLayout) findViewById(R.id.settingforchangemaintitle);

		backButton.setOnClickListener(this);
		autoWindowSwitch.setOnCheckedChangeListener(this);
		findCarSwitch.setOnCheckedChangeListener(this);
		trunkSwitch.setOnCheckedChangeListener(this);
		autoLockImage.setOnClickListener(this);
		shakeSwitch.setOnCheckedChangeListener(this);
		shakeSettingLayout.setOnClickListener(this);
		shakeDoubleClickLayout.setOnClickListener(this);
		shakePowerLayout.setOnClickListener(this);
		shakeConnectLayout.setOnClickListener(this);
		shakeBrightLayout.setOnClickListener(this);
		onlyLockLayout.setOnClickListener(this);
		riseWinLayout.setOnClickListener(this);
		changeTitleLayout.setOnClickListener(this);//个性化设置
	}

	/**
	 * Copies the per-car flags from settingsStore into the three switches, where a stored 1 means
	 * on and anything else off; settingsStore must already be set, as onResume does before calling
	 * this.
	 */
	private void showCarSettings() {
		// 获取自动开关窗
		if (settingsStore.getAutoLockWindow() == 1) {
			autoWindowSwitch.setChecked(true);
		} else {
			autoWindowSwitch.setChecked(false);
		}
		// 获取寻车开关
		if (settingsStore.getFindCarPressTwo() == 1) {
			findCarSwitch.setChecked(true);
		} else {
			findCarSwitch.setChecked(false);
		}
		// 获取尾箱开关
		if (settingsStore.getTrunkPressTwo() == 1) {
			trunkSwitch.setChecked(true);
		} else {
			trunkSwitch.setChecked(false);
		}
		showShakeSettings();// 体感操作

	}

	/**
	 * Shows the motion switch and, when motion is on, marks exactly one mode; stored modes 0, 1, 4
	 * and 5 each have an image, and any other value leaves the images as they were. When motion is
	 * off only the switch changes here.
	 */
	private void showShakeSettings() {
		if (settings != null) {
			if (settings.isShake()) {
				shakeSwitch.setChecked(true);
				shakeKindsLayout.setVisibility(View.VISIBLE);
				switch (settings.getShakeMode()) {
					case 0:// 双击电源键启动
						shakeDoubleClickImage.setVisibility(View.VISIBLE);
						shakePowerImage.setVisibility(View.GONE);
						shakeBrightImage.setVisibility(View.GONE);
						shakeConnectImage.setVisibility(View.GONE);
						break;
					case 5:
						shakeDoubleClickImage.setVisibility(View.GONE);
						shakePowerImage.setVisibility(View.GONE);
						shakeBrightImage.setVisibility(View.GONE);
						shakeConnectImage.setVisibility(View.VISIBLE);
						break;
					case 4:// 屏幕常亮
						shakeDoubleClickImage.setVisibility(View.GONE);
						shakePowerImage.setVisibility(View.GONE);
						shakeBrightImage.setVisibility(View.VISIBLE);
						shakeConnectImage.setVisibility(View.GONE);
						break;
					case 1:// 电源键启动
						shakeDoubleClickImage.setVisibility(View.GONE);
						shakePowerImage.setVisibility(View.VISIBLE);
						shakeBrightImage.setVisibility(View.GONE);
						shakeConnectImage.setVisibility(View.GONE);
						break;
				}
			} else {
				shakeSwitch.setChecked(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backid:
			finish();
				// The transition is applied after finish, the same as in onBackPressed.
				overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
				break;
		case R.id.shake_powerbtn_rl:
			// Each motion-mode row shows only its own check image and saves its mode number:
			// double-click 0, power key 1, bright screen 4, connect 5, the numbers
			// showShakeSettings reads back.
			shakeDoubleClickImage.setVisibility(View.GONE);
			shakePowerImage.setVisibility(View.VISIBLE);
			shakeBrightImage.setVisibility(View.GONE);
			shakeConnectImage.setVisibility(View.GONE);
			if (settings != null) {
				settings.setShakeMode(1);
			}
			break;
		case R.id.switch_dis_autolock:
			// pendingMode 0 makes a successful turn-on show only-lock. When auto-lock is on this
			// sends byte 1 = 0 with bytes 2 to 8 from the last status; when off it asks for
			// confirmation, then sends byte 1 = 1 and kind 0.
			pendingMode = 0;
			if (app.isConnected()) {
				if (autoLockEnabled) {
					commandBuffer[0] = 0x61;
					commandBuffer[1] = 0;
					if (null != statusData) {
						// Copies 7 bytes, statusData[2..8] into commandBuffer[2..8]; in range
						// because statusData is only kept with 9 or more bytes.
						System.arraycopy(statusData, 2, commandBuffer, 2, 7);
						// No view changes here; handleDeviceData flips autoLockEnabled when the
						// device answers 0x61 with success.
						app.getService().sendData(commandBuffer);
					}
				} else {
					new AlertDialogBuilder(this).builder()
							.setMessage(getResources().getString(R.string.warning_auto_lock))
							.setPositiveButton(getResources().getString(R.string.ok),
									new OnClickListener() {

										@Override
										public void onClick(View v) {
											commandBuffer[0] = 0x61;
											commandBuffer[1] = 1;
											commandBuffer[2] = 0;
											if (null != statusData) {
												// Byte 2 is already set to 0, so copying starts at
												// index 3: 6 bytes fill indices 3 to 8.
												System.arraycopy(statusData, 3,
														commandBuffer, 3, 6);
												app.getService().sendData(commandBuffer);
											}
										}
									})
							.setNegativeButton(getResources().getString(R.string.cancel),
									new OnClickListener() {

										@Override
										public void onClick(View v) {
										}
									}).show();
				}
			} else {
				// When disconnected nothing is sent and the views stay as they are.
				ToastUtils.show(this, getResources().getString(R.string.not_connected));
			}

			break;
		case R.id.onlydislock_rl:
			// Clearing the flag first makes the success reply, which toggles it, land in the on
			// state: pendingMode 1 and a reply {0x61, 1} give autoLockEnabled true with only-lock
			// shown.
			autoLockEnabled = false;
			pendingMode = 1;
			onlyLockImage.setVisibility(View.VISIBLE);
			riseWinImage.setVisibility(View.GONE);
			if (null != app && app.isConnected()) {
				commandBuffer[0] = 0x61;
				// Byte 1 = 1 turns auto-lock on and byte 2 = 0 selects only-lock, the same value a
				// 0x64 reply uses in data[2] for that kind.
				commandBuffer[1] = 1;
				commandBuffer[2] = 0;
				if (null != statusData) {
					System.arraycopy(statusData, 3, commandBuffer, 3, 6);
					if (null!=app.getService()) {
						app.getService().sendData(commandBuffer);
					}
				}
			} else {
				ToastUtils.show(this, getResources().getString(R.string.not_connected));
			}
			break;
		case R.id.lock_risewin_rl:
			autoLockEnabled = false;
			pendingMode = 2;
			onlyLockImage.setVisibility(View.GONE);
			riseWinImage.setVisibility(View.VISIBLE);
			if (null != app && app.isConnected()) {
				commandBuffer[0] = 0x61;
				commandBuffer[1] = 1;
				// Byte 2 = 1 selects locking with window closing, shown for a 0x64 reply whose
				// data[2] is 1.
				commandBuffer[2] = 1;
				if (null != statusData) {
					System.arraycopy(statusData, 3, commandBuffer, 3, 6);
					if (null!=app.getService()) {
						app.getService().sendData(commandBuffer);
					}
				}
			} else {
				ToastUtils.show(this, getResources().getString(R.string.not_connected));
			}
			break;
		case R.id.settingforshake:// 体感设置
			Intent shakesettingItent = new Intent();
			shakesettingItent
					.setClass(SettingForFunctionActivity.this, SettingForRecordActivity.class);
			startActivity(shakesettingItent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.settingforchangemaintitle:// 修改主界面名字要跳转到对应界面
			Intent changeIntent = new Intent();
			changeIntent.setClass(SettingForFunctionActivity.this, ChangeMainTitleActivity.class);
			startActivity(changeIntent);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		case R.id.shake_doubleClickBtn_rl:// 双击电源键启动
			shakeDoubleClickImage.setVisibility(View.VISIBLE);
			shakePowerImage.setVisibility(View.GONE);
			shakeBrightImage.setVisibility(View.GONE);
			shakeConnectImage.setVisibility(View.GONE);
			if (settings != null) {
				settings.setShakeMode(0);
			}
			break;
		case R.id.shake_brightscreen_rl:// 屏幕常亮
			shakeDoubleClickImage.setVisibility(View.GONE);
			shakePowerImage.setVisibility(View.GONE);
			shakeBrightImage.setVisibility(View.VISIBLE);
			shakeConnectImage.setVisibility(View.GONE);
			if (settings != null) {
				settings.setShakeMode(4);
			}
			break;
		case R.id.shake_connectopen_rl:
			shakeDoubleClickImage.setVisibility(View.GONE);
			shakePowerImage.setVisibility(View.GONE);
			shakeBrightImage.setVisibility(View.GONE);
			shakeConnectImage.setVisibility(View.VISIBLE);
			if (settings != null) {
				settings.setShakeMode(5);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.switchbt_auto_window:// 自动开关窗
			// Per-car switches are saved only when a wanted-connect address exists; otherwise the
			// change stays on screen and is logged but not stored. On is saved as 1 and off as 0,
			// which showCarSettings reads back.
			if (settings != null && settings.getWantConnectMacAddr() != null) {
				if (autoWindowSwitch != null && autoWindowSwitch.isChecked()) {
					settingsStore.setAutoLockWindow(1);
				} else {
					settingsStore.setAutoLockWindow(0);
				}
			} else {
				Log.i(TAG, "donot wantconnect,not save");
			}
			break;

		case R.id.switchbt_findcar_presstwo:// 寻车按两次
			if (settings != null && settings.getWantConnectMacAddr() != null) {
				if (findCarSwitch != null && findCarSwitch.isChecked()) {
					settingsStore.setFindCarPressTwo(1);
				} else {
					settingsStore.setFindCarPressTwo(0);
				}
			} else {
				Log.i(TAG, "donot wantconnect,not save");
			}
			break;

		case R.id.switchbt_trunk_presstwo:// 尾箱按两次
			if (settings != null && settings.getWantConnectMacAddr() != null) {
				if (trunkSwitch != null && trunkSwitch.isChecked()) {
					settingsStore.setTrunkPressTwo(1);
				} else {
					settingsStore.setTrunkPressTwo(0);
				}
			} else {
				Log.i(TAG, "donot wantconnect,not save");
			}
			break;



		case R.id.switch_shake:// 体感操作,后台服务
			if (settings != null) {
				// Turning motion on saves the flag and redraws the mode marks from the saved mode;
				// turning it off hides the mode list and asks the service to stop its sensor when
				// the service exists.
				if (shakeSwitch.isChecked()) { // 打开体感
					settings.setShake(true);
					shakeKindsLayout.setVisibility(View.VISIBLE);
					if (settings.getShakeMode() == 0) {
						shakeDoubleClickImage.setVisibility(View.VISIBLE);
						shakePowerImage.setVisibility(View.GONE);
						shakeBrightImage.setVisibility(View.GONE);
						shakeConnectImage.setVisibility(View.GONE);
					} else if (settings.getShakeMode() == 1) {
						shakeDoubleClickImage.setVisibility(View.GONE);
						shakePowerImage.setVisibility(View.VISIBLE);
						shakeBrightImage.setVisibility(View.GONE);
						shakeConnectImage.setVisibility(View.GONE);
					} else if (settings.getShakeMode() == 4) {
						shakeDoubleClickImage.setVisibility(View.GONE);
						shakePowerImage.setVisibility(View.GONE);
						shakeBrightImage.setVisibility(View.VISIBLE);
						shakeConnectImage.setVisibility(View.GONE);
					} else if (settings.getShakeMode() == 5) {
						shakeDoubleClickImage.setVisibility(View.GONE);
						shakePowerImage.setVisibility(View.GONE);
						shakeBrightImage.setVisibility(View.GONE);
						shakeConnectImage.setVisibility(View.VISIBLE);
					}
				} else {
					settings.setShake(false);
					shakeKindsLayout.setVisibility(View.GONE);
					if (app != null && app.getService() != null) {
						app.getService().stopSensor();// 关闭传感器服务
					}
				}
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Dispatches device replies on the first byte; replies shorter than 2 bytes and other codes
	 * are ignored. 0x61 answers a set command and 0x64 answers the status query, with byte 1
	 * giving on or off and byte 2 the lock kind.
	 */
	private void handleDeviceData(byte[] data) {
		if (data == null || data.length < 2) {
			return;
		}
		switch (data[0]) {
		case 0x61:// 安防(自动上锁)

			// The 0x61 reply carries no state, so success toggles the local flag: from on it turns
			// off and hides the kinds; from off it turns on and shows the kind chosen by
			// pendingMode, 0 or 1 only-lock and 2 window closing. A 0 in byte 1 shows a failure
			// toast and changes nothing.
			if (data[1] == 1) {
				if (autoLockEnabled) {
					autoLockEnabled = false;
					autoLockImage.setImageResource(R.drawable.checkbtn_normal);
					autoLockKindsLayout.setVisibility(View.GONE);
				} else {
					autoLockEnabled = true;
					autoLockImage.setImageResource(R.drawable.checkbtn_press);
					autoLockKindsLayout.setVisibility(View.VISIBLE);
					if (pendingMode == 0 || pendingMode == 1) {
						onlyLockImage.setVisibility(View.VISIBLE);
						riseWinImage.setVisibility(View.GONE);
					} else if (pendingMode == 2) {
						onlyLockImage.setVisibility(View.GONE);
						riseWinImage.setVisibility(View.VISIBLE);
					}
				}
			} else if (data[1] == 0) {
				ToastUtils.show(this, getResources().getString(R.string.falseoperation));
			}
			break;
		case 0x64:// 查询自动上锁状态
			// A reply of 9 or more bytes becomes the template for later commands; a shorter one
			// clears it, so auto-lock taps send nothing until a full reply arrives. Example: a
			// 2-byte reply {0x64, 1} checks the box but leaves statusData null.
			statusData = data.length >= commandBuffer.length ? data : null;
			if (data[1] == 0) {
				autoLockEnabled = false;
				autoLockImage.setImageResource(R.drawable.checkbtn_normal);
				autoLockKindsLayout.setVisibility(View.GONE);

			} else if (data[1] == 1) {
				autoLockEnabled = true;
				autoLockImage.setImageResource(R.drawable.checkbtn_press);
				autoLockKindsLayout.setVisibility(View.VISIBLE);

				// Without byte 2 the kind images keep their current state.
				if (data.length < 3) {
					break;
				}
				if (data[2] == 0) {
					onlyLockImage.setVisibility(View.VISIBLE);
					riseWinImage.setVisibility(View.GONE);
				} else if (data[2] == 1) {
					onlyLockImage.setVisibility(View.GONE);
					riseWinImage.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}

	/**
	 * Only characteristic-changed broadcasts are acted on; connect, disconnect and discovery are
	 * received but ignored. A broadcast without the data extra yields null, which handleDeviceData
	 * drops.
	 */
	private BroadcastReceiver gattReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent intent) {
			final String action = intent.getAction();
		if (KeyDiyEntryService.ACTION_GATT_CONNECTED.equals(action)) {

		} else if (KeyDiyEntryService.ACTION_GATT_DISCONNECTED.equals(action)) {

		} else if (KeyDiyEntryService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

		}
			else if (KeyDiyEntryService.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
				byte[] data = intent.getByteArrayExtra(KeyDiyEntryService.EXTRA_DATA);
				handleDeviceData(data);
				}
			}
        };

    /**
     * Filter for the four service actions; registered in onResume and removed in onPause, so
     * replies are handled only while the screen is in front.
     */
    private IntentFilter createGattFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(KeyDiyEntryService.ACTION_GATT_CONNECTED);
        filter.addAction(KeyDiyEntryService.ACTION_GATT_DISCONNECTED);
        filter.addAction(KeyDiyEntryService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(KeyDiyEntryService.ACTION_CHARACTERISTIC_CHANGED);
        return filter;
    }

	@Override
	public void onBackPressed() {
		// By default super.onBackPressed already finishes the activity; the extra finish is
		// harmless and the transition matches the back button.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		registerReceiver(gattReceiver, createGattFilter());
		// Connected path needs both the app's flag and the service's static flag. The store
		// follows the connected device's address, and the 0x64 query asks for auto-lock status,
		// which arrives later through gattReceiver.
		if (app.isConnected() && KeyDiyEntryService.connected) {
			if (null != app.getDevice()) {
				String address = app.getDevice().getAddress();
				if (null != address) {
					settingsStore = new CarPreferences(getApplicationContext(), address);
					showCarSettings();
				}
			}
			app.getService().sendData(new byte[] { 0x64 });
		} else {
			// Not connected: the store follows the wanted-connect address if there is one,
			// otherwise only the motion options are shown.
			if (settings != null && settings.getWantConnectMacAddr() != null) {
					settingsStore = new CarPreferences(getApplicationContext(), settings.getWantConnectMacAddr());
					showCarSettings();
			} else {
				Log.i(TAG, "未连，未有意向连接");
				showShakeSettings();
			}
			// With no link the device status cannot be read, so the auto-lock checkbox is shown
			// off.
			autoLockImage.setImageResource(R.drawable.checkbtn_normal);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// unregisterReceiver throws when the receiver is not registered; any exception is
		// swallowed here.
		try {
			unregisterReceiver(gattReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app != null) {
			app.removeActivity(this);
		}
		// Runs after super.onDestroy; autoLockImage is null from here on, so nothing may touch it
		// afterwards.
		autoLockImage.setImageBitmap(null);
		autoLockImage = null;
	}
}
