/*
 * Signs the user in through a third-party platform with ShareSDK and stores the returned profile
 * locally. A button click records which platform was chosen and starts a user-info request after
 * dropping any saved authorization. The SDK callbacks post message codes through UIHandler to
 * handleMessage, which shows toasts. On success, handleMessage copies name, id, icon and gender
 * from the platform's stored data into the preferences store and finishes. The chosen-platform
 * field is shared between the click handler and the callbacks.
 */
package com.torrorix.keydiyentry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.storage.AppPreferences;
import com.torrorix.keydiyentry.util.ToastUtils;
import com.torrorix.keydiyentry.view.LoadingDialog;
import com.mob.tools.utils.UIHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements Handler.Callback, View.OnClickListener ,PlatformActionListener{
    private ImageView backButton = null;
    /**
     * Message codes posted via UIHandler to handleMessage; each shows a toast, and
     * MSG_LOGIN_SUCCESS also saves the profile and closes the screen.
     */
    private final static int MSG_LOGIN_SUCCESS = 2;
    private final static int MSG_USER_FOUND = 1;
    private static final int MSG_AUTH_CANCEL = 3;
    private static final int MSG_AUTH_ERROR = 4;
    private static final int MSG_AUTH_COMPLETE = 5;
    /* 当前登录类型 */
    private int selectedPlatform = -1;
    private int platformType = -1;
    private String userName = null;
    private String userId = null;
    private String userDescription = null;
    private String userIcon = null;
    /* QQ头像信息 */
    private String qqAvatarUrl = null;
    /**
     * Default is replaced with the platform's gender value on a successful login.
     */
    private String userGender = "m";
    private AppPreferences userStore = null;
    private LoadingDialog loadingDialog = null;
    private Intent intent = null;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // The SDK is initialized before any Platform object is created; onDestroy calls stopSDK to
      // match.
      ShareSDK.initSDK(this);
      setContentView(R.layout.login);

      initView();
    }
    
    private void initView() {
	intent = new Intent();
	
	backButton = (ImageView) findViewById(R.id.backid);
	// Preferences file that the successful login writes the profile into.
	userStore = new AppPreferences(getApplicationContext(), "torrorix_keydiy_saveUser");
	
	loadingDialog = LoadingDialog.createDialog(this);
	// Lets the user dismiss the loading dialog while the profile is saved.
	loadingDialog.setCancelable(true);
	
        findViewById(R.id.login_qqIv).setOnClickListener(this);
        findViewById(R.id.login_wechat).setOnClickListener(this);
        findViewById(R.id.login_facebook).setOnClickListener(this);
        findViewById(R.id.login_twitter).setOnClickListener(this);
        backButton.setOnClickListener(this);
        
        if (app != null) {
           app.addActivity(this); 
        }
    }

    
    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	    /* 返回按钮 */
	    case R.id.backid:
	        finish();
	        overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	        break;
	        
	    /* 第三方登录 */  
            case R.id.login_qqIv:
        	selectedPlatform = 1;
                Platform qzone = new QZone(this);
                authorize(qzone);
                break;
                
            case R.id.login_wechat:
    		selectedPlatform = 2;
    		ToastUtils.show(this, getResources().getString(R.string.initializing));
                Platform weChat = new Wechat(this);
                authorize(weChat);
                break;
                
            case R.id.login_facebook:
    		selectedPlatform = 3;
    		ToastUtils.show(this, getResources().getString(R.string.initializing));
                Platform facebook = new Facebook(this);
                authorize(facebook);
                break;
                
            case R.id.login_twitter:
        	selectedPlatform = 4;
        	ToastUtils.show(this, getResources().getString(R.string.initializing));
        	Platform twitter = new Twitter(this);
        	authorize(twitter);
                break;
                
            default:
        	break;
	}
	
    }

    /**
     * Drops any authorization the platform already holds, so each click runs a fresh sign-in.
     * showUser(null) then starts the request whose outcome arrives in onComplete, onError or
     * onCancel with action ACTION_USER_INFOR.
     */
    private void authorize(Platform plat) {
      if (plat.isValid()) {
        plat.removeAccount();
      }
      plat.setPlatformActionListener(this);
      plat.SSOSetting(false);
      plat.showUser(null);
    }  
    
    /**
     * Only the Platform travels in msg.obj; handleMessage reads the user details back from
     * platform.getDb().
     */
    private void sendLoginMessage(Platform platform, String userId, final HashMap<String, Object> res) {
        Message msg = new Message();
        msg.what = MSG_LOGIN_SUCCESS;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }
 
    @Override
    public void onCancel(Platform platform, int action) {
      // Cancellations of other actions are ignored without a toast.
      if (action == Platform.ACTION_USER_INFOR) {
        UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
      }
    }
  
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
      if (action == Platform.ACTION_USER_INFOR) {
        // Both messages go to the same handler in this order, so the "auth complete" toast comes
        // before the profile is saved.
        UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
        if (selectedPlatform == 1) {
	        try {
	            // If the key is absent, get returns null and toString throws; the empty catch
	            // swallows this and leaves the avatar unchanged.
	            qqAvatarUrl = res.get("figureurl_qq_2").toString();
	        } catch (Exception ex) {}
        }
        
        sendLoginMessage(platform, platform.getDb().getUserId(), res);
      }  
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
      if (action == Platform.ACTION_USER_INFOR) {
        UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
      }
      // The stack trace is printed for errors from every action, not only user-info requests.
      t.printStackTrace();
    }
    
    @Override
    public boolean handleMessage(Message msg) {
      switch(msg.what) {
          case MSG_AUTH_CANCEL: {
	      ToastUtils.show(this, getResources().getString(R.string.auth_cancel));
	   } break;
	          
          case MSG_AUTH_ERROR: {
	      ToastUtils.show(this, getResources().getString(R.string.auth_error));
	   } break;
	         
          case MSG_AUTH_COMPLETE: {
	      ToastUtils.show(this, getResources().getString(R.string.auth_complete));
	   } break;
	
          case MSG_USER_FOUND: {
              ToastUtils.show(this, getResources().getString(R.string.userid_found));
	   } break;
	          
          case MSG_LOGIN_SUCCESS: {
              Platform plat = (Platform) msg.obj;
	      
	      // Freezes the chosen platform at success time, so a later click cannot change the saved
	      // type.
	      platformType = selectedPlatform;

	      userName = plat.getDb().getUserName();
	      userId = plat.getDb().getUserId();
              userIcon = plat.getDb().getUserIcon();
              if (platformType == 1 && qqAvatarUrl != null) {
        	  userIcon = qqAvatarUrl;
              }
	      // The empty description is what gets stored as the login password.
	      userDescription = "";
	      userGender = plat.getDb().getUserGender();
	      
	      /* 显示加载数据 */
	      if (loadingDialog != null && !loadingDialog.isShowing() && !isFinishing()) {
	          // Shown only while the activity is not finishing, since attaching a dialog to a
	          // finishing activity fails.
	          loadingDialog.show();
	      }

	      /* 保存到本地，以供下次去除 */
	      if (userStore != null) {
	          userStore.setLoginName(userName);
	          userStore.setLoginPwd(userDescription);
	          userStore.setLoginUserId(userId);
	          userStore.setLoginUserType(platformType);
	          userStore.setLoginUserIcon(userIcon);
	          userStore.setLoginUserGender(userGender);
	      }
	      
	      String text = getResources().getString(R.string.login_success);
	      ToastUtils.show(getApplicationContext(), "" + text);

              // The activity finishes right after saving; onDestroy dismisses the loading dialog
              // if it is still showing.
              finish();
              overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	      
	   } break;
      }
      
      return false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
   }  
    
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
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
    protected void onDestroy() {
      // The SDK is stopped before the base teardown, closing what onCreate opened.
      ShareSDK.stopSDK(this);
      super.onDestroy();
      
      if (app != null) {
	  app.removeActivity(this);
      }
      
      // Dismissing here keeps the dialog window from outliving its activity.
      if (loadingDialog != null && loadingDialog.isShowing()) {
	  loadingDialog.dismiss();
      }
    }

}
