/* Stands in for the Umeng community SDK (a social feed service and its screens): the post screen, posting the typed text as CommConfig's signed-in user. */
package com.umeng.comm.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.umeng.comm.core.CommunitySDK;
import com.umeng.comm.core.beans.CommConfig;
import com.umeng.comm.core.beans.FeedItem;

public class PostFeedActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText text = new EditText(this);
		Button post = new Button(this);
		post.setText("Post");
		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedItem feed = new FeedItem();
				feed.text = text.getText().toString();
				feed.creator = CommConfig.getConfig().loginedUser;
				CommunitySDK.getInstance().postFeed(feed);
				finish();
			}
		});
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.addView(text);
		screen.addView(post);
		setContentView(screen);
	}
}
