/*
 * Gates the app behind a four-digit PIN typed on an on-screen keypad. Each key press goes through
 * inputDigit, which keeps a count and the first three digits in fields and puts a placeholder
 * character in the matching box, so the real digits are never shown. On the fourth digit it joins
 * the digits and compares them with the PIN held in AppPreferences. A match closes the screen; a
 * mismatch clears all state and shows an error toast. The back key is swallowed, and a cancelled
 * result for EXIT_REQUEST_CODE stops the service and ends the process.
 */
package com.torrorix.keydiyentry.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.application.MApplication;
import com.torrorix.keydiyentry.storage.AppPreferences;
import com.torrorix.keydiyentry.util.ToastUtils;
import com.torrorix.keydiyentry.service.KeyDiyEntryService;
import com.umeng.analytics.MobclickAgent;

/**
 * 打开程序输入密码界面
 * 
 */
public class CheckAppPwdActivity extends Activity implements View.OnClickListener {

	// 存储用户信息的实例
	private AppPreferences userStore = null;
	/**
	 * Assigned in initViews from getApplication, and used to register this screen, unregister it
	 * and exit the app.
	 */
	private MApplication app = null;

	/** 密码第一个数字框 */
	private EditText pwdOne = null;
	/** 密码第二个数字框 */
	private EditText pwdTwo = null;
	/** 密码第三个数字框 */
	private EditText pwdThree = null;
	/** 密码第四个数字框 */
	private EditText pwdFour = null;

	/** 数字键1 */
	private ImageButton digit1Button = null;
	/** 数字键2 */
	private ImageButton digit2Button = null;
	/** 数字键3 */
	private ImageButton digit3Button = null;
	/** 数字键4 */
	private ImageButton digit4Button = null;
	/** 数字键5 */
	private ImageButton digit5Button = null;
	/** 数字键6 */
	private ImageButton digit6Button = null;
	/** 数字键7 */
	private ImageButton digit7Button = null;
	/** 数字键8 */
	private ImageButton digit8Button = null;
	/** 数字键9 */
	private ImageButton digit9Button = null;
	/** 数字键0 */
	private ImageButton digit0Button = null;
	/** 删除键 */
	private Button deleteButton = null;

	/** 已经输入数字的个数 */
	private int inputCount = 0;
	/** 第一个输入的数字 */
	private String firstDigit = null;
	/** 第二个输入的数字 */
	private String secondDigit = null;
	/** 第三个输入的数字 */
	private String thirdDigit = null;
	/** 用户输入的密码 */
	private String enteredPassword = null;

	/** 蓝牙适配器 */
	private BluetoothAdapter bluetoothAdapter;

	private Intent intent = null;
	
	/**
	 * 退出程序
	 */
	public static final int EXIT_REQUEST_CODE = 0X01;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏的显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.checkapppwd);
		initViews();
		// Relies on initViews having already assigned app; calling it earlier would throw a
		// NullPointerException.
		app.addActivity(this);
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		// 获取存储用户信息的实例
		userStore = new AppPreferences(getApplicationContext(), "torrorix_keydiy_saveUser");
		app = (MApplication) getApplication();

		pwdOne = (EditText) findViewById(R.id.pwd_et_one);
		pwdTwo = (EditText) findViewById(R.id.pwd_et_two);
		pwdThree = (EditText) findViewById(R.id.pwd_et_three);
		pwdFour = (EditText) findViewById(R.id.pwd_et_four);

		digit0Button = (ImageButton) findViewById(R.id.digit0);
		digit1Button = (ImageButton) findViewById(R.id.digit1);
		digit2Button = (ImageButton) findViewById(R.id.digit2);
		digit3Button = (ImageButton) findViewById(R.id.digit3);
		digit4Button = (ImageButton) findViewById(R.id.digit4);
		digit5Button = (ImageButton) findViewById(R.id.digit5);
		digit6Button = (ImageButton) findViewById(R.id.digit6);
		digit7Button = (ImageButton) findViewById(R.id.digit7);
		digit8Button = (ImageButton) findViewById(R.id.digit8);
		digit9Button = (ImageButton) findViewById(R.id.digit9);
		deleteButton = (Button) findViewById(R.id.del);

		digit0Button.setOnClickListener(this);
		digit1Button.setOnClickListener(this);
		digit2Button.setOnClickListener(this);
		digit3Button.setOnClickListener(this);
		digit4Button.setOnClickListener(this);
		digit5Button.setOnClickListener(this);
		digit6Button.setOnClickListener(this);
		digit7Button.setOnClickListener(this);
		digit8Button.setOnClickListener(this);
		digit9Button.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		// 初始化蓝牙适配器
		bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.digit1:
			inputDigit(1);
			break;
		case R.id.digit2:
			inputDigit(2);
			break;
		case R.id.digit3:
			inputDigit(3);
			break;
		case R.id.digit4:
			inputDigit(4);
			break;
		case R.id.digit5:
			inputDigit(5);
			break;
		case R.id.digit6:
			inputDigit(6);
			break;
		case R.id.digit7:
			inputDigit(7);
			break;
		case R.id.digit8:
			inputDigit(8);
			break;
		case R.id.digit9:
			inputDigit(9);
			break;
		case R.id.digit0:
			inputDigit(0);
			break;
		case R.id.del:
			// The value 10 is the delete signal for inputDigit, since real keys only pass 0 to 9.
			inputDigit(10);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 退出程序
		if (requestCode == EXIT_REQUEST_CODE && resultCode == RESULT_CANCELED) {
			stopService(new Intent(this, KeyDiyEntryService.class));
			if (app != null) {
				// Runs the application object's exit step before System.exit ends the process,
				// because nothing after exit(0) would run.
				app.exitApp();
			}
			System.exit(0);
		}
	}

	/**
	 * 输入数字
	 * 
	 * @param flag
	 *            输入的数字，10表示删除
	 */
	private void inputDigit(int flag) {
		if (flag == 10) {//删除
			// Deleting with nothing typed does nothing. Otherwise the count drops first, so the
			// new count is the index of the box to clear: with 2 digits typed the count falls to
			// 1, which clears pwdTwo and secondDigit.
			if (inputCount != 0) {
				inputCount = inputCount - 1;
				switch (inputCount) {
				case 0:
					pwdOne.setText("");
					firstDigit = null;
					break;
				case 1:
					pwdTwo.setText("");
					secondDigit = null;
					break;
				case 2:
					pwdThree.setText("");
					thirdDigit = null;
					break;
				default:
					break;
				}
			}
		} else {
			// The boxes only get placeholders ("0" for the first three, "." for the fourth); the
			// digits live in firstDigit, secondDigit and thirdDigit.
			if (inputCount <= 3) {
				inputCount = inputCount + 1;
				switch (inputCount) {
				case 1:
					pwdOne.setText("0");
					firstDigit = Integer.toString(flag);
					break;
				case 2:
					pwdTwo.clearFocus();
					pwdTwo.setText("0");
					secondDigit = Integer.toString(flag);
					break;
				case 3:
					pwdThree.clearFocus();
					pwdThree.setText("0");
					thirdDigit = Integer.toString(flag);
					break;
				case 4:
					pwdFour.clearFocus();
					pwdFour.setText(".");
					// For key presses 1, 2, 3, 4 this builds "1234", which is compared
					// case-insensitively with the stored PIN; no stored PIN means no match.
					enteredPassword = firstDigit + secondDigit + thirdDigit
							+ Integer.toString(flag);
					// 验证密码是否准确
					if (userStore != null
							&& userStore.getAppPwd() != null
							&& userStore.getAppPwd().equalsIgnoreCase(
									enteredPassword)) {
						// State is reset before finish so a reused instance starts empty.
						inputCount = 0;
						firstDigit = null;
						secondDigit = null;
						thirdDigit = null;
						enteredPassword = null;
						finish();
						overridePendingTransition(0, R.anim.finish_down_over);
					} else {
						// A wrong PIN clears all four boxes and every stored digit, so the user
						// starts again from the first box.
						inputCount = 0;
						firstDigit = null;
						secondDigit = null;
						thirdDigit = null;
						enteredPassword = null;
						pwdOne.setText("");
						pwdTwo.setText("");
						pwdThree.setText("");
						pwdFour.setText("");
						ToastUtils.show(this,getResources().getString(R.string.password_input_error));
					}
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟
		MobclickAgent.onPause(this);
	}

	/**
	 * 屏蔽返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returns false without calling super, so the default back handling does not close
			// this screen.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 将当前Activity从管理栈中释放
		if (app != null) {
			app.removeActivity(this);
		}
	}

}
