/*
 * An activity for a "find" screen that switches between a base view and one container that holds
 * one community fragment at a time. Each show method creates its fragment on first use and gives
 * it a listener that goes back to the base view. It then calls showFragment, which hides the base
 * view, reveals the container and places the fragment there. The open methods instead start other
 * activities and pass the inherited user, or the logged-in user, as an intent extra.
 */
package com.torrorix.keydiyentry.community;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.umeng.comm.core.beans.CommConfig;
import com.umeng.comm.core.beans.MessageCount;
import com.umeng.comm.core.listeners.Listeners;
import com.umeng.comm.core.utils.ResFinder;
import com.umeng.comm.ui.activities.FollowedTopicActivity;
import com.umeng.comm.ui.activities.NotificationActivity;
import com.umeng.comm.ui.activities.UserInfoActivity;
import com.umeng.comm.ui.fragments.FavoritesFragment;
import com.umeng.comm.ui.fragments.FriendsFragment;
import com.umeng.comm.ui.fragments.NearbyFeedFragment;
import com.umeng.comm.ui.fragments.RealTimeFeedFragment;
import com.umeng.comm.ui.fragments.RecommendTopicFragment;
import com.umeng.comm.ui.fragments.RecommendUserFragment;
import com.umeng.comm.ui.imagepicker.activities.AlbumActivity;

/**
 * Finds Entrance Activity
 */
public class KdWsqFindsActivity extends KdFindBaseActivity implements View.OnClickListener {

    /**
     * Each fragment field stays null until its show method first runs; later calls reuse the same
     * instance and the listener that was set when it was created.
     */
    private RecommendTopicFragment recommendTopicFragment;
    private RecommendUserFragment recommendUserFragment;
    private FriendsFragment friendsFragment;
    private NearbyFeedFragment nearbyFeedFragment;
    private FavoritesFragment favoritesFragment;
    private RealTimeFeedFragment realTimeFeedFragment;

    private MessageCount messageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupLayout() {
        // The layout is looked up by name at runtime, so it must contain the views with ids
        // umeng_comm_find_base and container that showFragment and showBaseView look up.
        setContentView(ResFinder.getLayout("umeng_comm_find_layout"));
    }

    @Override
    protected void openFollowedTopics() {
        Intent intent = new Intent(this, FollowedTopicActivity.class);
        // Passes only the user's id, under "user_id", unlike openNotifications and
        // openNewMessages, which pass the whole user object under "user".
        intent.putExtra("user_id", user.id);
        startActivity(intent);
    }

    @Override
    protected void openAlbum() {
        Intent intent = new Intent(this, AlbumActivity.class);
        intent.putExtra("user_id", user.id);
        startActivity(intent);
    }

    @Override
    protected void openNotifications() {
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    @Override
    protected void openNewMessages() {
        Intent intent = new Intent(this, KdNewMsgActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }
    @Override
    protected void openUserInfo() {
        Intent intent = new Intent(this, UserInfoActivity.class);
        // Uses the logged-in user from CommConfig rather than the inherited user field that the
        // other open methods pass.
        intent.putExtra("user", CommConfig.getConfig().loginedUser);
        startActivity(intent);
    }

    @Override
    protected void showNearbyFeed() {
        // The listener is attached only when the fragment is created, so a second call never adds
        // a second listener.
        if (nearbyFeedFragment == null) {
            nearbyFeedFragment = NearbyFeedFragment.newNearbyFeedRecommend();
            nearbyFeedFragment.setOnResultListener(new Listeners.OnResultListener() {
                @Override
                public void onResult(int i) {
                    // Whatever int the fragment reports, it is ignored, and the screen goes back
                    // to the base view.
                    showBaseView();
                }
            });
        }
        showFragment(nearbyFeedFragment);
    }
    @Override
    protected void showRealTimeFeed() {
        if (realTimeFeedFragment == null) {
            realTimeFeedFragment = RealTimeFeedFragment.newRealTimeFeedRecommend();
            realTimeFeedFragment.setOnResultListener(new Listeners.OnResultListener() {
                @Override
                public void onResult(int i) {
                    showBaseView();
                }
            });
        }
        showFragment(realTimeFeedFragment);
    }
    @Override
    protected void showFavorites() {
        if (favoritesFragment == null) {
            favoritesFragment = FavoritesFragment.newFavoritesFragment();
            favoritesFragment.setOnResultListener(new Listeners.OnResultListener() {
                @Override
                public void onResult(int i) {
                    showBaseView();
                }
            });
        }
        showFragment(favoritesFragment);
    }

    @Override
    protected void showRecommendTopics() {
        if (recommendTopicFragment == null) {
            recommendTopicFragment = RecommendTopicFragment.newRecommendTopicFragment();
            // Unlike the other fragments, this one hides its save button and reports closing
            // through a dialog dismiss listener, not a result listener.
            recommendTopicFragment.setSaveButtonInVisiable();
            recommendTopicFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showBaseView();
                }
            });
        }
        showFragment(recommendTopicFragment);
    }

    @Override
    protected void showFragment(Fragment fragment){
        // The base view is hidden and the container shown before the fragment is placed, so the
        // fragment appears in a visible container.
        findViewById(ResFinder.getId("umeng_comm_find_base")).setVisibility(View.GONE);
        int containerId = ResFinder.getId("container");
        findViewById(containerId).setVisibility(View.VISIBLE);
        // The container id is recorded with the base class before showFragmentInContainer places
        // the fragment into that container.
        setFragmentContainerId(containerId);
        showFragmentInContainer(containerId, fragment);
    }
    @Override
    protected void showBaseView(){
        // Only visibility is toggled: the fragment stays in the container and in its cached field,
        // so the next show call reuses it.
        findViewById(ResFinder.getId("umeng_comm_find_base")).setVisibility(View.VISIBLE);
        findViewById(ResFinder.getId("container")).setVisibility(View.GONE);
    }

    @Override
    protected void showFriends(){
        if (friendsFragment == null) {
            friendsFragment = FriendsFragment.newFriendsFragment();
            friendsFragment.setOnResultListener(new Listeners.OnResultListener() {
                @Override
                public void onResult(int i) {
                    showBaseView();
                }
            });
        }
        showFragment(friendsFragment);
    }

    @Override
    protected void showRecommendUsers(){
        if (recommendUserFragment == null) {
            // This fragment is built with its constructor, where the others use a static factory
            // method.
            recommendUserFragment = new RecommendUserFragment();
            recommendUserFragment.setSaveButtonInvisiable();
            recommendUserFragment.setOnResultListener(new Listeners.OnResultListener() {
                @Override
                public void onResult(int i) {
                    showBaseView();
                }
            });
        }
        showFragment(recommendUserFragment);
    }

}
