/* Stands in for the Umeng community SDK (a social feed service and its screens): the pictures of the user (extra "user_id"); the stand-in holds no pictures. */
package com.umeng.comm.ui.imagepicker.activities;

import com.umeng.comm.ui.activities.SimpleListActivity;

public class AlbumActivity extends SimpleListActivity {
	@Override
	protected String getScreenTitle() {
		return "Album";
	}
}
