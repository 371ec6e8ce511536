/*
 * Shows the general settings menu, where each row either opens another screen or acts directly.
 * onClick reuses one Intent for every navigation row, re-targeting it with setClass each time. The
 * update row opens the app store page, and the exit row asks for confirmation before it
 * disconnects, closes and releases the service and ends the process. A "NEW" marker appears while
 * the installed version code is above the one kept in settings. Opening the feedback row saves the
 * installed code, which hides the marker.
 */
package com.torrorix.keydiyentry.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.community.KdCommuntiyActivity;
import com.torrorix.keydiyentry.util.CommonUtil;
import com.torrorix.keydiyentry.util.ToastUtils;
import com.torrorix.keydiyentry.service.KeyDiyEntryService;
import com.torrorix.keydiyentry.view.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;

public class GeneralSettingsActivity extends BaseActivity implements
		View.OnClickListener {
	/* 返回标志 */
	private ImageView backButton = null;
	private LinearLayout extraLayout = null;
	/* 修改密码 */
	private LinearLayout changePwdLayout = null;
	/* 蓝牙连接 */
	private LinearLayout bluetoothLayout = null;
	private LinearLayout skinsLayout = null;
	private LinearLayout dealersLayout = null;
	/* 功能选择 */
	private LinearLayout functionLayout = null;
	/* 退出按钮 */
	private LinearLayout exitLayout = null;
	/* 留言反馈 */
	private RelativeLayout formLayout = null;
	/* APP使用帮助 */
	private RelativeLayout helpLayout = null;
	/* 升级应用NEW */
	private RelativeLayout updateAppLayout = null;
	private TextView versionText = null;

	/**
	 * Built once in initView and shared by all navigation rows; only the target class changes per
	 * click, and the shown code adds no extras.
	 */
	private Intent intent = null;
	private TextView newTipText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.settingactivity_test);
		initView();

		// Registers this screen with the app object; onDestroy removes it again.
		app.addActivity(this);
	}

	private void initView() {
		intent = new Intent();

		backButton = (ImageView) findViewById(R.id.backid);
		/* 修改密码 */
		changePwdLayout = (LinearLayout) findViewById(R.id.changepwd_ll);
		/* 蓝牙连接 */
		bluetoothLayout = (LinearLayout) findViewById(R.id.settingforblueth_ll);
		/* 升级应用NEW */
		updateAppLayout = (RelativeLayout) findViewById(R.id.update_app_rl);
		versionText = (TextView) findViewById(R.id.subVersions_app);

		skinsLayout = (LinearLayout) findViewById(R.id.settingforskins_ll);
		dealersLayout = (LinearLayout) findViewById(R.id.settingfordealers_ll);
		/* 功能选择 */
		functionLayout = (LinearLayout) findViewById(R.id.settingforfunction_ll);
		/* APP使用帮助 */
		helpLayout = (RelativeLayout) findViewById(R.id.help_ll);
		/* 退出按钮 */
		exitLayout = (LinearLayout) findViewById(R.id.exit_ll);
		/* 显示“NEW” */
		newTipText = (TextView) findViewById(R.id.new_tv);

		formLayout = (RelativeLayout) findViewById(R.id.form_ll);

		backButton.setOnClickListener(this);
		changePwdLayout.setOnClickListener(this);
		bluetoothLayout.setOnClickListener(this);
		updateAppLayout.setOnClickListener(this);
		skinsLayout.setOnClickListener(this);
		dealersLayout.setOnClickListener(this);
		functionLayout.setOnClickListener(this);
		helpLayout.setOnClickListener(this);
		exitLayout.setOnClickListener(this);
		formLayout.setOnClickListener(this);

		// The label is the version name with a "V " prefix, so a version name of 1.2 reads "V
		// 1.2".
		versionText.setText("V " + CommonUtil.getVersionName(this));

		// For an installed code of 12 and a stored code of 11, the marker shows and the first flag
		// is set. The stored code changes only in the feedback branch, so the marker returns on
		// every creation until that row is opened.
		if (CommonUtil.getVersionCode(this) > settings.getKdVersionCode()) {
			settings.setFirst(true);
			newTipText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			/* 返回按钮 */
			case R.id.backid:
				finish();
				// The transition is overridden after finish() so the closing screen uses the back
				// animation.
				overridePendingTransition(R.anim.activity_back,
						R.anim.activity_finish);
				break;
			/* 修改密码 */
			case R.id.changepwd_ll:
				intent.setClass(GeneralSettingsActivity.this,
						SettingForAppPwdActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				break;
			/* 蓝牙连接 */
			case R.id.settingforblueth_ll:
				intent.setClass(GeneralSettingsActivity.this,
						SettingForBleActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				break;
			/* 功能选择 */
			case R.id.settingforfunction_ll:
				intent.setClass(GeneralSettingsActivity.this,
						SettingForFunctionActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				break;
			/* 皮肤选择 */
			case R.id.settingforskins_ll:
				intent.setClass(GeneralSettingsActivity.this,
						SettingForSkinActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				break;
			/* 经销商信息 */
			case R.id.settingfordealers_ll:
				intent.setClass(GeneralSettingsActivity.this,
						DetailsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				break;
			/* 程序升级 */
			case R.id.update_app_rl:
				openMarket();
				break;
			/* APP使用帮助 */
			case R.id.help_ll:
				intent.setClass(GeneralSettingsActivity.this,
						HelpActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				break;
			/* 退出按钮 */
			case R.id.exit_ll:
				// The exit row only opens a confirmation dialog; all teardown happens in the
				// positive button's listener.
				new AlertDialogBuilder(this)
						.builder()
						.setTitle("")
						.setMessage(getResources().getString(R.string.exit))
						.setPositiveButton(getResources().getString(R.string.ok),
								new android.view.View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The service mode is reset and disconnect is called only
										// while a connection is reported; otherwise the code goes
										// straight to close.
										if (app != null && app.isConnected()) {
											KeyDiyEntryService.mode = 0;
											app.getService().disconnect();
										}

										try {
											// Blocks the UI thread for 50 ms so the disconnect
											// call has that long before close runs on the same
											// service.
											Thread.sleep(50);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}

										if (app != null && app.getService() != null) {
											app.getService().close();
										}

										if (app != null) {
											app.release();
										}

										// The service is stopped, then the app's own exit routine
										// runs. System.exit ends the whole process, so nothing
										// after this listener runs.
										stopService(new Intent(
												GeneralSettingsActivity.this,
												KeyDiyEntryService.class));
										app.exitApp();
										System.exit(0);
									}
								})
						.setNegativeButton(getResources().getString(R.string.cancel),
								new android.view.View.OnClickListener() {
									// Cancel adds no action of its own.
									@Override
									public void onClick(View v) {

									}
								}).show();

				break;
			/* 留言反馈 */
			case R.id.form_ll:

				// Storing the installed version code makes the check in initView false on later
				// visits, so the marker stays hidden until the next version is installed.
				if (CommonUtil.getVersionCode(this) > settings
						.getKdVersionCode()) {
					settings.setKdVersionCode(CommonUtil
							.getVersionCode(GeneralSettingsActivity.this));
					newTipText.setVisibility(View.GONE);
				}

				intent.setClass(GeneralSettingsActivity.this,
						KdCommuntiyActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				break;
			default:
				break;
		}
	}

	/**
	 * Sends an ACTION_VIEW intent with a market URI. If no installed app handles that scheme,
	 * startActivity throws, and the catch shows a toast saying no store was found.
	 */
	private void openMarket() {

		try {
			// 指定action
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// 指定Uri
			intent.setData(Uri.parse("market://details?id=com.torrorix.kdentry"));
			// 启动Activity
			startActivity(intent);
		}

		catch (Exception e) {
			ToastUtils.show(this, getResources().getString(R.string.cannot_findMarkstore));
		}
	}

	@Override
	public void onBackPressed() {
		// The base call already finishes the activity; the explicit finish and transition make it
		// leave with the back animation.
		super.onBackPressed();

		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Analytics resume and pause calls are paired so each visible period is tracked as one
		// session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregisters the screen that onCreate added.
		if (app != null) {
			app.removeActivity(this);
		}
	}

}
