/*
 * Hosts five message tabs: comments, likes, notices, administrator messages and mentions.
 * initParams sizes the dot and fragment arrays to five, which settingBtnViews relies on when it
 * registers buttons with indices 0 to 4. Each button click arrives at onBtnViewClick with that
 * index. The matching fragment is created on first use, kept in the array, and shown in place of
 * the button grid.
 */
package com.torrorix.keydiyentry.community;

import android.support.v4.app.Fragment;
import android.view.View;

import com.umeng.comm.core.utils.ResFinder;
import com.umeng.comm.ui.activities.FeedDetailActivity;
import com.umeng.comm.ui.activities.TopicDetailActivity;
import com.umeng.comm.ui.activities.UserInfoActivity;
import com.umeng.comm.ui.fragments.AtMeFeedFragment;
import com.umeng.comm.ui.fragments.NotificationFragment;
import com.umeng.comm.ui.imagepicker.activities.NewMsgBaseActivity;
import com.umeng.comm.ui.imagepicker.fragments.BaseFragment;
import com.umeng.comm.ui.imagepicker.fragments.CommentTabFragment;
import com.umeng.comm.ui.imagepicker.fragments.LikedMeFragment;
import com.umeng.comm.ui.imagepicker.fragments.MessageSessionFragment;

public class KdNewMsgActivity extends NewMsgBaseActivity {

    @Override
    public void initParams() {
        // Both arrays need a slot for every index passed to initBtnView, so adding a tab means
        // growing them and adding a case to showTabFragment.
        mDots = new View[5];
        mFragments = new Fragment[5];
    }

    @Override
    public void settingBtnViews() {

        initBtnView(ResFinder.getId("umeng_comm_my_msg_comment"),"Comment", "umeng_comm_msg_comment", 0, true);
        initBtnView(ResFinder.getId("umeng_comm_my_msg_like"),"Like", "umeng_comm_msg_like", 1, true);
        initBtnView(ResFinder.getId("umeng_comm_my_msg_notice"),"Notice", "umeng_comm_msg_notice",2, true);
        initBtnView(ResFinder.getId("umeng_comm_my_msg_private_letter"),"Administrator Message", "umeng_comm_msg_chat", 3, false);
        initBtnView(ResFinder.getId("umeng_comm_my_msg_at"),"@me", "umeng_comm_msg_like", 4, true);
    }

    @Override
    public void onBtnViewClick(int position) {
        showTabFragment(position);
    }

    private void showTabFragment(int index) {
        // Fragments are built once and then reused from mFragments, so reopening a tab shows its
        // existing instance.
        if (mFragments[index] == null) {
            BaseFragment f = null;
            switch (index) {
                case 0:
                    // The comment and like tabs are told which activities open a user, topic or
                    // feed, so taps inside them land on the standard detail screens.
                    f = new CommentTabFragment();
                    ((CommentTabFragment)f).setUserInfoClassName(UserInfoActivity.class);
                    ((CommentTabFragment)f).setTopicDetailClassName(TopicDetailActivity.class);
                    ((CommentTabFragment)f).setFeedDetailClassName(FeedDetailActivity.class);
                    break;
                case 1:
                    f = new LikedMeFragment();
                    ((LikedMeFragment)f).setUserInfoClassName(UserInfoActivity.class);
                    ((LikedMeFragment)f).setTopicDetailClassName(TopicDetailActivity.class);
                    ((LikedMeFragment)f).setFeedDetailClassName(FeedDetailActivity.class);
                    break;
                case 2:
                    f = new NotificationFragment();
                    break;
                case 3:
                    f = new MessageSessionFragment();
                    break;
                case 4:
                    f = new AtMeFeedFragment();
                    break;
            }
            mFragments[index] = f;
        }
        // An index with no case leaves the slot null, so nothing is shown, yet the containers
        // below still switch; an index of 5 or more throws on the array access.
        if (mFragments[index] != null) {
            showFragment(mFragments[index]);
        }

        mFragmentContainerView.setVisibility(View.VISIBLE);
        mBtnContainerView.setVisibility(View.GONE);
    }
}
