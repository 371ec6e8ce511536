/*
 * Shows help for a failed connection and reports the user's choice to the activity that started
 * it. The result code is 1 for leaving, by the back icon or system back, and 2 for the reconfigure
 * button. It then finishes with a slide-down animation and no enter animation.
 */
package com.torrorix.keydiyentry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.torrorix.kdentry.R;
import com.umeng.analytics.MobclickAgent;

public class HelpCannotConnectActivity extends BaseActivity implements View.OnClickListener{
    private ImageView backButton = null;
    /* 重新配置 */ 
    private Button restoreButton = null;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
                    
		setContentView(R.layout.activity_helpcannotconnect);
		initView();
		
		// Registration is paired with removeActivity in onDestroy.
		if (app != null) {
		    app.addActivity(this);
		}	
	} 
    
    
    private void initView() {
	backButton = (ImageView) findViewById(R.id.backid);
	restoreButton = (Button) findViewById(R.id.restore_btn);
	
	backButton.setOnClickListener(this);
	restoreButton.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	    case R.id.backid:
		// Result 1 means the user left without choosing to reconfigure.
		setResult(1, new Intent());
	        finish();
	        overridePendingTransition(0, R.anim.finish_down_over);
	        break;
	        
	    case R.id.restore_btn:
		// Result 2 tells the caller the user asked to reconfigure.
		setResult(2, new Intent());
	        finish();
	        overridePendingTransition(0, R.anim.finish_down_over);
	        break;
	        
	    default:
	        break;
	}
    }
    
    @Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed, because that call finishes the activity
		// and a result must be set before finishing to be delivered.
		setResult(1, new Intent());
		super.onBackPressed();
		
		finish();
		overridePendingTransition(0, R.anim.finish_down_over);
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
		super.onDestroy();
		
		if (app != null) {
		    app.removeActivity(this);
		}
	}
	
}
