/*
 * Lets the user edit the main screen title: the field opens holding the title stored in the
 * inherited settings object, and confirm writes the text back before closing. The back icon and
 * the cancel button close the screen without saving, using the same exit animation as confirm. The
 * screen registers itself with the inherited app object in onCreate and unregisters in onDestroy,
 * so that object tracks it only while it exists.
 */
package com.torrorix.keydiyentry.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.view.ClearEditText;
import com.umeng.analytics.MobclickAgent;

/**
 * 修改主界面的标题
 * 
 */
public class ChangeMainTitleActivity extends BaseActivity implements
		View.OnClickListener {

	/**左上角的后退键*/
	private ImageView backImageView = null;
	/**新的标题输入框*/
	private ClearEditText titleEditText = null;
	/**“取消”按钮*/
	private Button cancelButton = null;
	/**“确定”按钮*/
	private Button determineButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题栏的显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_changemaintitle);
		// initView reads settings and wires the listeners, so it must run after setContentView, or
		// every findViewById lookup returns null.
		initView();
		//将当前Activity加入管理栈中
		if (app != null) {
			app.addActivity(this);
		}
	}
	
	private void initView() {
		//获取界面上的控件
		backImageView = (ImageView) findViewById(R.id.backid);
		titleEditText = (ClearEditText) findViewById(R.id.maintitle_edit);
		cancelButton = (Button) findViewById(R.id.cancle_btn);
		determineButton = (Button) findViewById(R.id.determine_btn);
		
		//给按钮添加监听事件
		backImageView.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		determineButton.setOnClickListener(this);
				
		//更新界面标题
		if (settings != null) {
			titleEditText.setText(""+settings.getMainTitle());
			//设置光标位于文本框末尾
			if (settings.getMainTitle() != null) {
				// Moves the cursor past the last character so typing appends to the current title
				// instead of inserting before it.
				titleEditText.setSelection(settings.getMainTitle().length());
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back icon and cancel share one branch, so both leave without touching settings.
		case R.id.backid:
		case R.id.cancle_btn:
			finish();
			overridePendingTransition(R.anim.activity_back, 
					R.anim.activity_finish);
			break;
		case R.id.determine_btn:
			String textStr = titleEditText.getText().toString();
			// toString never yields null, so in practice only settings is checked; an empty field
			// is stored as an empty title.
			if ((textStr != null) && (settings != null)) {
				settings.setMainTitle(textStr);
			}
			finish();
			overridePendingTransition(R.anim.activity_back, 
					R.anim.activity_finish);
			break;
		default:
			break;
		}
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
	public void onBackPressed() {
		// Uses the same exit animation as the on-screen back and cancel controls.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.activity_back, 
				R.anim.activity_finish);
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
