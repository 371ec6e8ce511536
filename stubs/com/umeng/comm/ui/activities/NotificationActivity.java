/* Stands in for the Umeng community SDK (a social feed service and its screens): the user's (extra "user") notifications; the stand-in holds none. */
package com.umeng.comm.ui.activities;

public class NotificationActivity extends SimpleListActivity {
	@Override
	protected String getScreenTitle() {
		return "Notifications";
	}
}
