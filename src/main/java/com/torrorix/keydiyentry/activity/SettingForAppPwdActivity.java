/*
 * Lets the user set or change the app's screen password kept in settings. When the stored password
 * is empty, the old-password field is hidden and the title switches to "set" mode. On confirm, the
 * inputs pass through ordered checks; the first failing check shows a toast. If every check
 * passes, the new password is saved and the screen closes.
 */
package com.torrorix.keydiyentry.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.util.ToastUtils;
import com.torrorix.keydiyentry.view.ClearEditText;
import com.umeng.analytics.MobclickAgent;

public class SettingForAppPwdActivity extends BaseActivity implements View.OnClickListener{
    private ImageView backButton = null;
    /* 修改APP界面密码 */
    private ClearEditText oldPwdInput = null;
    private ClearEditText newPwdInput = null;
    private ClearEditText confirmPwdInput = null;
    private TextView titleText = null;
    private Button cancelButton = null;
    private Button confirmButton = null;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

	setContentView(R.layout.settingforapppwd);
	initView();
	
	if (app != null) {
	    app.addActivity(this);
	}
    }

    
    private void initView() {
	backButton = (ImageView) findViewById(R.id.backid);
	
	titleText = (TextView) findViewById(R.id.settingforapppwd_title);
	oldPwdInput = (ClearEditText) findViewById(R.id.oldmanagerpassword);
	newPwdInput = (ClearEditText) findViewById(R.id.newmanagerpassword);
	confirmPwdInput = (ClearEditText) findViewById(R.id.newmanagerpassword_two);
	cancelButton=(Button) findViewById(R.id.cancle_btn);
	confirmButton = (Button) findViewById(R.id.determine_btn);
	
	backButton.setOnClickListener(this);
	cancelButton.setOnClickListener(this);
	confirmButton.setOnClickListener(this);

        if (settings != null) {
            // An empty stored password counts as no password, which hides the old-password field
            // and uses the "set password" title.
            if (settings.getAppPwd().equals("")) {
        	/* 设置APP界面密码 */
        	titleText.setText(getResources().getString(R.string.settingapppwd));
        	oldPwdInput.setVisibility(View.GONE);
            } else {
        	titleText.setText(getResources().getString(R.string.changepwd));
            }
        }
    }
    
    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	    case R.id.backid :
                closeActivity();
                break;
                        
            /* 返回 */
            case R.id.cancle_btn :
                closeActivity();
                break;
                
            /* 确定 */
	    case R.id.determine_btn :
	    {
		// All three fields are read up front; the hidden old field reads as empty in set mode.
		final String oldPwd=oldPwdInput.getText().toString();
	    	final String newPwd=newPwdInput.getText().toString();
	    	final String confirmPwd=confirmPwdInput.getText().toString();
		
	    	// The old password is only checked when one is stored; for stored "1234", typing
	    	// "1243" fails here.
	    	if (!settings.getAppPwd().equals("") && !oldPwd.equals(settings.getAppPwd())) {
		  ToastUtils.show(this, getResources().getString(R.string.oldpwd_is_error));
	    	} 
	    	else if(!newPwd.equals(confirmPwd)) {
	    	  ToastUtils.show(this, getResources().getString(R.string.pwd_new_twodifferent));
	    	} 
	    	else if (!newPwd.equals("") && newPwd.length() < 4) {
		  ToastUtils.show(this, getResources().getString(R.string.pwd_len_is_4));
	    	} 
	    	else if (oldPwd.length() != 4 && newPwd.length() != 4) {
		  ToastUtils.show(this, getResources().getString(R.string.pwd_len_is_4));  
	    	}
	    	else {
	    	  // Saving an empty string puts the next visit back into set mode.
	    	  settings.setAppPwd(newPwd);
	          ToastUtils.show(this, getResources().getString(R.string.setting_pwd_success));
			  
		  finish();
		  overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	    	}
	    	
	    }break;
                
	}
    }
   
    @Override
    protected void onResume() {
	super.onResume();
	
	MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
	super.onPause();
	
	MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
	// super.onBackPressed already finishes; closeActivity adds the back transition.
	super.onBackPressed();
	
	closeActivity();
    }
    
    private void closeActivity() {
	  finish();
	  overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);		
    }
    
    @Override
    protected void onDestroy() {
	super.onDestroy();
	
	// Matches the addActivity call in onCreate.
	if (app != null) {
	    app.removeActivity(this);
	}
    }
    
}
