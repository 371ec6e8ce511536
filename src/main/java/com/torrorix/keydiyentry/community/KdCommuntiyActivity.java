package com.torrorix.keydiyentry.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.activity.LoginActivity;
import com.torrorix.keydiyentry.storage.AppPreferences;
import com.umeng.comm.core.beans.CommConfig;
import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.listeners.Listeners;

/**
 * Community home: the real-time feed, whose back button ends the screen, and an entry to the find
 * page. What needs sign-in opens LoginActivity while signed out; the login LoginActivity stores is
 * the community's signed-in user.
 */
public class KdCommuntiyActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kdcommunity);
		CommConfig.getConfig().loginAction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.getContext().startActivity(new Intent(v.getContext(), LoginActivity.class));
			}
		};
		KdRealTimeFeedFragment feedFragment = KdRealTimeFeedFragment.newInstance();
		feedFragment.setResultListener(new Listeners.OnResultListener() {
			@Override
			public void onResult(int status) {
				finish();
			}
		});
		getSupportFragmentManager().beginTransaction().replace(R.id.container, feedFragment).commit();
		findViewById(R.id.community_find_btn).setOnClickListener(new Listeners.LoginOnViewClickListener() {
			@Override
			protected void doAfterLogin(View v) {
				Intent intent = new Intent(KdCommuntiyActivity.this, KdWsqFindsActivity.class);
				intent.putExtra("user", CommConfig.getConfig().loginedUser);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The same preference file LoginActivity stores the login in.
		AppPreferences login = new AppPreferences(this, "torrorix_keydiy_saveUser");
		CommUser user = null;
		if (login.getLoginUserId() != null) {
			user = new CommUser(login.getLoginUserId(), login.getLoginName());
			user.iconUrl = login.getLoginUserIcon();
			user.gender = login.getLoginUserGender();
		}
		CommConfig.getConfig().loginedUser = user;
	}
}
