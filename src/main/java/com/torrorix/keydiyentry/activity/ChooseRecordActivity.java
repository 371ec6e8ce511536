/*
 * Shows the saved unlock or lock prompt sounds as a list of file names. The "_flag" extra picks
 * the set: 0x01 for unlock, 0x02 for lock. When external storage is mounted, the app root
 * directory and both sound directories are created first if missing. Leaving the screen by the
 * back icon or the system back key returns RESULT_CANCELED to the caller.
 */
package com.torrorix.keydiyentry.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.adapter.RecordAdapter;
import com.torrorix.keydiyentry.util.Constants2;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 选择锁和解锁提示音
 * 
 */
public class ChooseRecordActivity extends BaseActivity implements
		View.OnClickListener {
	
	/**左上角的后退键*/
	private ImageView backImageView = null;
	/**记录适配器*/
	private RecordAdapter recordAdapter = null;
	/**提示音类型*/
	private int recordType = 0;
	/**界面标题*/
	private TextView titleTextView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题栏的显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chooserecord);
		initView();
		//将当前Activity加入管理栈中
		if (app != null) {
			app.addActivity(this);
		}
	}
	
	private void initView() {
		recordAdapter = new RecordAdapter(this);
		//获取界面上的控件
		backImageView = (ImageView) findViewById(R.id.backid);
		titleTextView = (TextView) findViewById(R.id.title_tv);
		((ListView) findViewById(R.id.listView)).setAdapter(recordAdapter);
		
		Bundle bundle = getIntent().getExtras();
		// With no extras, recordType stays 0: no title is set and the unlock directory is listed.
		if (null != bundle) {
			recordType = bundle.getInt("_flag");
		}
		
		//给按钮添加监听事件
		backImageView.setOnClickListener(this);
				
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			//在sd卡上创建目录
			File rootDir = new File(Environment.getExternalStorageDirectory() 
					+ "/KeyDiyEntry");
			// mkdir creates a single level and its result is unchecked, so a directory whose
			// parent is missing is silently not created.
			if (!rootDir.exists()) {
				rootDir.mkdir();
			}
			//在sd卡上创建解锁提示音文件目录
			File unLockDir = new File(Constants2.unlockDirPath);
			if (!unLockDir.exists()) {
				unLockDir.mkdir();
			}
			//在sd卡上创建锁车提示音文件目录
			File lockDir = new File(Constants2.lockDirPath);
			if (!lockDir.exists()) {
				lockDir.mkdir();
			}
		}
		
		//更新界面标题
		if (recordType == 0x01) {
			titleTextView.setText(getResources().getString(R.string.unlock_sound));
		} else if (recordType == 0x02) {
			titleTextView.setText(getResources().getString(R.string.lock_sound));
		}		
		// Any type other than 0x02 lists the unlock directory. File.list returns null when the
		// path is not a readable directory, such as when storage was not mounted and nothing was
		// created; that case leaves the list empty.
		String[] sounds = new File(recordType == 0x02 ? Constants2.lockDirPath : Constants2.unlockDirPath).list();
		if (sounds != null) {
			recordAdapter.addAll(sounds);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			// An empty intent with RESULT_CANCELED tells the caller no sound was picked here.
			Intent intent=new Intent();
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
			overridePendingTransition(R.anim.activity_back, 
					R.anim.activity_finish);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Sends the same cancelled result and exit animation as the back icon.
		super.onBackPressed();
		Intent intent=new Intent();
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
		overridePendingTransition(R.anim.activity_back, 
				R.anim.activity_finish);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//友盟
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//友盟
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		//将当前Activity从管理栈中释放
		if (app != null) {
			app.removeActivity(this);
		}
	}
}
