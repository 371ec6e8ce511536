/*
 * Screen that lists downloadable key skins and installs the chosen one. On create, if the network
 * is up, it shows a loading dialog, arms a 15-second timeout and asks for a network location. The
 * location's country picks between the China and overseas servers (message 10), and that server's
 * skin list is fetched on a background thread and shown in the grid (message 1). Confirming a
 * tapped skin either resets to the built-in skin or fetches that skin's key list (messages 4 then
 * 2), after which DownloadRunnable loads each key image in turn. If all load, message 3 saves the
 * skin to preferences and opens the main screen; the timeout's message 0 reports failure instead.
 */
package com.torrorix.keydiyentry.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.application.MApplication;
import com.torrorix.keydiyentry.storage.AppPreferences;
import com.torrorix.keydiyentry.util.CommonUtil;
import com.torrorix.keydiyentry.util.NetworkUtils2;
import com.torrorix.keydiyentry.util.ToastUtils;
import com.torrorix.keydiyentry.view.AlertDialogBuilder;
import com.torrorix.keydiyentry.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SettingForSkinActivity extends BaseActivity implements OnClickListener, OnItemClickListener, AMapLocationListener {

    private static final String TAG = "SettingForSkin";
    /**
     * Each wait is bounded by this many milliseconds: the runnable is posted when the dialog is
     * shown and removed by messages 1 and 3; if it fires, message 0 dismisses the dialog, and a
     * later message 3 then sees no showing dialog and saves nothing.
     */
    private static final long TIMEOUT_MILLIS = 15000;
    /**
     * Set to 1 by SkinImageListener on a successful load and polled by DownloadRunnable's thread;
     * volatile so the polling loop sees the write. It is reset to 0 before each image.
     */
    private static volatile int imageLoaded = 0;
    // key image URL templates: # is the skin's folder, % the key id and G the image's state
    private static final String CHINA_KEY_IMAGE_URL = "http://203.0.113.10:8093/keyimg/#/%G.png";
    private static final String OVERSEAS_KEY_IMAGE_URL = "http://203.0.113.20:8093/keyimg/#/%G.png";

    /**
     * The % is replaced with the selected skin's id (first comma field) in selectSkin.
     */
    public String chinaPageUrl = "http://203.0.113.10:8093/btnPage.aspx?KeyID=%";
    /**
     * Starts as the raw template; message 2 rebuilds it from the constant with # replaced by the
     * selected skin's folder.
     */
    private String chinaKeyImageUrl = CHINA_KEY_IMAGE_URL;
    public String overseasPageUrl = "http://203.0.113.20:8093/btnPage.aspx?KeyID=%";
    private String overseasKeyImageUrl = OVERSEAS_KEY_IMAGE_URL;

    private ImageView backButton = null;

    private GridView skinGridView = null;

    private DisplayImageOptions displayOptions;
    private String keyPageContent = null;
    private String currentPageUrl = null;
    /**
     * all key information
     */
    private String[] skinEntries = null;
    /**
     * One background-image URL per skin entry, same order and length as skinEntries; null where an
     * entry has fewer than two fields.
     */
    private String[] skinImageUrls = null;
    private String[] selectedEntryParts = null;
    /**
     * Raw response of the selected skin's page, written by the fetch thread in selectSkin before
     * it posts message 2.
     */
    private String keyPageData = null;
    /**
     * Key entries of the selected skin, each "id,state"; parsed by DownloadRunnable.
     */
    private String[] keyItems = null;
    private SkinGridAdapter gridAdapter = null;

    private LoadingDialog loadingDialog = null;
    private LocationManagerProxy locationManager;
    private String countryName = null;
    private boolean inChina = false;
    private int selectedIndex = 0;

    /**
     * Slot i holds the cache name for key i of keyItems, so these hold at most 14 keys; slots left
     * null are joined as the text "null".
     */
    private String[] normalImagePaths = new String[14];
    private String[] pressImagePaths = new String[14];
    private String joinedNormalPaths = null;
    private String joinedPressPaths = null;

    private String[] keyPageParts = null;

    private Handler handler = new SkinHandler(this);
    private ImageLoadingListener imageListener = new SkinImageListener();
    /**
     * Posts message 0 so the failure is reported on the handler's thread.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settingforskins);
        initView();

    }

    private void initView() {

        settings = new AppPreferences(this, "torrorix_keydiy_saveUser");
        app = (MApplication) getApplication();
        loadingDialog = LoadingDialog.createDialog(SettingForSkinActivity.this);

        backButton = (ImageView) findViewById(R.id.backid);

        skinGridView = (GridView) findViewById(R.id.skin_gridview);
        gridAdapter = new SkinGridAdapter();

        // 设置监听
        backButton.setOnClickListener(this);
        app.addActivity(this);
        skinGridView.setAdapter(gridAdapter);
        skinGridView.setOnItemClickListener(this);

        // RGB_565 uses two bytes per pixel instead of four; memory and disk caching keep
        // downloaded images so the grid and later displays need not download them again.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.load_defule).showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error).bitmapConfig(Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        loadingDialog.setMessage(getResources().getString(R.string.query_skin_loading));
        // Without a network, no dialog, timeout or location request starts, so the grid stays
        // empty.
        if (NetworkUtils2.isNetworkAvailable(this)) {
            handler.postDelayed(timeoutRunnable, TIMEOUT_MILLIS);
            loadingDialog.show();
            requestLocation();
        } else {
            ToastUtils.show(this, getResources().getString(R.string.network_not_used));
        }
    }

    private void requestLocation() {

        locationManager = LocationManagerProxy.getInstance(this);
        // GPS is disabled so only the "lbs" network provider is asked. Exceptions from the request
        // are swallowed, and the timeout then ends the wait.
        locationManager.setGpsEnable(false);
        try {
            locationManager.requestLocationData("lbs", -1, 2, this);
        } catch (Exception e) {

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backid:

            closeActivity();
            break;

        default:
            break;
        }
    }

    /**
     * Only reports success: a failed or null load leaves imageLoaded at 0, so DownloadRunnable
     * waits out its full polling window for that image.
     */
    private static class SkinImageListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                Log.i(TAG, "-------------" + imageLoaded);
                imageLoaded = 1;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Asks for confirmation before changing skin; the cancel button does nothing.
        new AlertDialogBuilder(SettingForSkinActivity.this).builder()
                .setMessage(getResources().getString(R.string.skin_change_warnning))
                .setPositiveButton(getResources().getString(R.string.determine), new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        selectedIndex = position;

                        // Drops the first wait's timeout; message 4 from selectSkin arms a fresh
                        // 15 seconds for the download.
                        if (handler != null)
                            handler.removeCallbacks(timeoutRunnable);

                        selectSkin(selectedIndex);
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                }).show();

    }

    /**
     * Runs on its own thread and loads the keys one after another, since the single shared
     * imageLoaded flag can track only one load at a time.
     */
    private class DownloadRunnable implements Runnable {

        @Override
        public void run() {

            String imageUrl;
            String[] items;
            // A detached ImageView gives displayImage a target; it is never added to the screen.
            ImageView tempImageView = (ImageView) getLayoutInflater().inflate(
                    R.layout.item_grid_image, null);
            boolean allLoaded = true;

            for (int i = 0; i < keyItems.length; i++) {
                // Example: with the folder already set to F, key item "12,0" turns
                // ".../keyimg/F/%G.png" into ".../F/12G.png" and then ".../F/120.png", and its
                // name goes to the normal slot; "12,1" gives ".../F/121.png" in the press slot,
                // and a bare "12" keeps ".../F/12G.png" in the press slot.
                items = keyItems[i].split(",");
                if (inChina) {
                    imageUrl = chinaKeyImageUrl.replaceAll("%", items[0]);
                } else {
                    imageUrl = overseasKeyImageUrl.replaceAll("%", items[0]);
                }
                if (items.length >= 2) {
                    imageUrl = imageUrl.replace("G.png", items[1] + ".png");
                }

                if (items.length >= 2 && items[1].equalsIgnoreCase("0")) {
                    setNormalImagePath(buildCacheFileName(imageUrl), i);
                } else {
                    setPressImagePath(buildCacheFileName(imageUrl), i);
                }

                imageLoaded = 0;

                ImageLoader.getInstance().displayImage(imageUrl, tempImageView, displayOptions, imageListener);

                // wait up to 3 seconds for the image to be loaded
                for (int j = 0; j < 100; j++) {
                    if (imageLoaded == 1)
                        break;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                }
                // One image missing its 3-second window makes allLoaded false, so no message 3 is
                // sent and the 15-second timeout later reports failure.
                allLoaded &= imageLoaded == 1;
            }

            // Names are joined even when a load failed, but only message 3 saves them.
            joinNormalPaths();
            joinPressPaths();

            if (allLoaded)
                handler.sendEmptyMessage(3);
        }
    }

    /**
     * Created in a field initializer on the main thread, so all messages run there: 0 timeout
     * failure, 1 skin list ready, 2 key list ready, 3 all key images loaded, 4 start a download
     * wait, 10 country known.
     */
    private static class SkinHandler extends Handler {
        SettingForSkinActivity activity = null;
        WeakReference<SettingForSkinActivity> activityRef;

        public SkinHandler(SettingForSkinActivity activity) {
            activityRef = new WeakReference<SettingForSkinActivity>(activity);
            // The activity is read from the weak reference once, at construction, and that
            // reference is used for every message.
            this.activity = activityRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case 1:
                // Ends the first wait whether or not content arrived.
                activity.handler.removeCallbacks(activity.timeoutRunnable);
                if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                    activity.loadingDialog.dismiss();
                }

                if (activity.keyPageContent != null) {
                    // The part before the "#|" delimiter holds the skin entries separated by "#",
                    // each with the skin's id first and its folder or image name second.
                    activity.skinEntries = CommonUtil
                            .splitString(activity.keyPageContent, "#|")[0].split("#");
                    activity.skinImageUrls = activity.buildImageUrls(activity.skinEntries);
                    activity.gridAdapter.setItems(activity.skinImageUrls);

                    // The raw entry list is also kept in preferences.
                    activity.settings.setImageUrls(CommonUtil.splitString(activity.keyPageContent,
                            "#|")[0]);
                } else {
                    Log.i(TAG, "null");
                }

                break;

            case 2:
                // A null response does nothing here, leaving the wait to the timeout.
                if (activity.keyPageData != null) {
                    activity.keyPageParts = CommonUtil.splitString(activity.keyPageData, "#|");
                    activity.keyItems = activity.keyPageParts[0].split("#");

                    // Always built from the constant, so choosing another skin replaces the folder
                    // instead of editing an already-filled URL.
                    if (activity.inChina) {
                        activity.chinaKeyImageUrl = CHINA_KEY_IMAGE_URL.replaceAll("#",
                                activity.skinEntries[activity.selectedIndex].split(",")[1]);
                    } else {
                        activity.overseasKeyImageUrl = OVERSEAS_KEY_IMAGE_URL.replaceAll(
                                "#", activity.skinEntries[activity.selectedIndex].split(",")[1]);
                    }
                    // Clears all 14 slots so names from a previously chosen skin do not carry over
                    // into this one.
                    for (int i = 0; i < 14; i++) {
                        activity.setNormalImagePath(null, i);
                        activity.setPressImagePath(null, i);
                    }
                    new Thread(activity.new DownloadRunnable()).start();
                }

                break;
            case 3:// all images downloaded: save the skin and open the main screen
                // unless the timeout has already reported failure (and closed the dialog)
                if (activity.loadingDialog == null || !activity.loadingDialog.isShowing()) {
                    break;
                }
                activity.handler.removeCallbacks(activity.timeoutRunnable);
                if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                    activity.loadingDialog.dismiss();
                }

                // Stores the background image's cache name, the key list, and the joined normal
                // and press names that together describe the installed skin.
                activity.settings.setImageName(activity.buildCacheFileName(activity.skinImageUrls[activity.selectedIndex]));
                activity.settings.setImageInfor(activity.keyPageParts[0]);
                activity.settings.setAllNormalImageName(activity.joinedNormalPaths);
                activity.settings.setAllPressImageName(activity.joinedPressPaths);
                ToastUtils.show(activity,
                        activity.getResources().getString(R.string.skindownsuccess));

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }

                // Calls the application's exitApp, then opens the main screen with flag_pwd set to
                // true.
                activity.app.exitApp();
                Intent intent = new Intent(activity, MainControlActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("flag_pwd", true);
                intent.putExtras(bundle);
                activity.startActivity(intent);

                break;
            case 4: // start count
                // Shows a non-cancelable dialog and arms a fresh timeout for the download that
                // selectSkin has just started.
                if (activity.loadingDialog != null) {

                    activity.loadingDialog.setMessage(activity.getResources().getString(
                            R.string.query_skin_loading));

                    if (!activity.loadingDialog.isShowing()) {
                        activity.loadingDialog.setCancelable(false);
                        activity.loadingDialog.show();
                    }
                    activity.handler.postDelayed(activity.timeoutRunnable, TIMEOUT_MILLIS);
                }
                break;
            case 10:
                if (activity.inChina) {
                    // Only the China case writes a short name; otherwise the stored value is left
                    // as it was.
                    activity.settings.setCurrentShortName("CN");
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed fetch is swallowed without posting message 1, so only the
                        // timeout closes the dialog.
                        try {
                            if (activity.inChina) {
                                activity.keyPageContent = NetworkUtils2
                                        .httpGet("http://203.0.113.10:8093/keyPage.aspx");
                            } else {
                                activity.keyPageContent = NetworkUtils2
                                        .httpGet("http://203.0.113.20:8093/keyPage.aspx");
                            }
                            activity.handler.sendEmptyMessage(1);
                        } catch (Exception e) {
                        }
                    }
                }).start();

                break;
            // Posted by timeoutRunnable when a wait runs past TIMEOUT_MILLIS.
            case 0:
                if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                    activity.loadingDialog.dismiss();
                }

                ToastUtils.show(activity,
                        activity.getResources().getString(R.string.downfailed));
                break;
            }
        }
    }

    /**
     * Example: entry "7,BLUE" becomes ".../keyImg/bgImg/BLUE.png" on the chosen server; an entry
     * without a second field leaves its slot null.
     */
    public String[] buildImageUrls(String[] skinEntries) {
        String urlTemplate = null;
        String[] urls = null;
        String[] items = null;
        if (inChina) {
            urlTemplate = "http://203.0.113.10:8093/keyImg/bgImg/AUDILED.png";
        } else {
            urlTemplate = "http://203.0.113.20:8093/keyImg/bgImg/AUDILED.png";
        }
        urls = new String[skinEntries.length];

        for (int i = 0; i < skinEntries.length; i++) {
            items = skinEntries[i].split(",");
            if (items.length >= 2) {
                urls[i] = urlTemplate.replaceAll("AUDILED", items[1]);
            }
        }
        return urls;
    }

    /**
     * items only sets the count; getView loads skinImageUrls[position], which stays aligned
     * because message 1 fills both from the same array.
     */
    class SkinGridAdapter extends BaseAdapter {

        private ArrayList<String> items = new ArrayList<String>();

        private class ViewHolder {
            public ImageView imageView;
            public ProgressBar progressBar;
        }

        public void setItems(String[] items) {
            this.items.clear();
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    this.items.add(items[i]);
                }
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Holder pattern: a new row is inflated and its views looked up once, then reused
            // through the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.gridviewitem_skin, parent,
                        false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.loading_probar);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (items.size() > 0) {
                final ViewHolder finalHolder = viewHolder;
                ImageLoader.getInstance().displayImage(skinImageUrls[position],
                        viewHolder.imageView,
                        displayOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);
                                finalHolder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                finalHolder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);

                                String message = null;
                                // Maps the loader's failure type to a log message; a type with no
                                // case leaves message null, which is logged as "null".
                                switch (failReason.getType()) {
                                case IO_ERROR:
                                    message = "Input/Output error";
                                    break;
                                case DECODING_ERROR:
                                    message = "Image can't be decoded";
                                    break;
                                case NETWORK_DENIED:
                                    message = "Downloads are denied";
                                    break;
                                case OUT_OF_MEMORY:
                                    message = "Out Of Memory error";
                                    break;
                                case UNKNOWN:
                                    message = "Unknown error";
                                    break;
                                default:
                                    break;
                                }
                                Log.i(TAG, message + "");
                                finalHolder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                                finalHolder.progressBar.setVisibility(View.VISIBLE);
                                finalHolder.progressBar.setProgress(0);
                            }
                        }, new ImageLoadingProgressListener() {

                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                // Example: 512 of 2048 bytes gives round(100.0 * 512 / 2048) = 25;
                                // float arithmetic keeps the fraction that integer division would
                                // drop.
                                finalHolder.progressBar.setProgress(Math.round(100.0f * current
                                        / total));
                            }
                        });
            }

            return convertView;
        }
    }

    /**
     * An entry containing "KEYDIY" resets to the built-in skin without downloading. Any other
     * entry has its id put into the page URL, and that page is fetched on a new thread. Message 4
     * is queued before the thread starts, so the dialog and timeout are in place before message 2
     * is handled.
     */
    public void selectSkin(int currentIndex) {
        if (skinEntries[currentIndex] != null) {
            if (skinEntries[currentIndex].indexOf("KEYDIY") >= 0) {
                resetSkin();
                app.exitApp();
                startActivity(new Intent(this, MainControlActivity.class));
            } else {
                selectedEntryParts = skinEntries[currentIndex].split(",");
                if (inChina) {
                    currentPageUrl = chinaPageUrl.replaceAll("%", selectedEntryParts[0]);
                } else {
                    currentPageUrl = overseasPageUrl.replaceAll("%", selectedEntryParts[0]);
                }

                handler.sendEmptyMessage(4);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            keyPageData = NetworkUtils2.httpGet(currentPageUrl);
                            handler.sendEmptyMessage(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Returns only the hash-based file name generated from the URL, not a full path.
     */
    private String buildCacheFileName(String url) {
        String name = new HashCodeFileNameGenerator().generate(url);
        StorageUtils.getOwnCacheDirectory(this, "Android/data/" + "com.torrorix.keydiy");
        return name;
    }

    public void setNormalImagePath(String name, int index) {
        normalImagePaths[index] = name;
    }

    public String getNormalImagePath(int index) {
        return normalImagePaths[index];
    }

    public void setPressImagePath(String name, int index) {
        pressImagePaths[index] = name;
    }

    public String getPressImagePath(int index) {
        return pressImagePaths[index];
    }

    /**
     * Joins all 14 normal names with "#", for example "a#b#null#…" when the third slot is empty.
     */
    public void joinNormalPaths() {
        joinedNormalPaths = normalImagePaths[0];
        for (int i = 1; i < normalImagePaths.length; i++) {
            joinedNormalPaths = joinedNormalPaths + "#" + normalImagePaths[i];
        }
    }

    public void joinPressPaths() {
        joinedPressPaths = pressImagePaths[0];
        for (int i = 1; i < pressImagePaths.length; i++) {
            joinedPressPaths = joinedPressPaths + "#" + pressImagePaths[i];
        }
    }

    /**
     * Inverse of joinNormalPaths; a null argument clears the joined string but leaves the array
     * unchanged.
     */
    public void restoreNormalImagePaths(String path) {
        joinedNormalPaths = path;
        if (joinedNormalPaths != null) {
            normalImagePaths = joinedNormalPaths.split("#");
        }
    }

    public void resetSkin() {
        // "none" is the image name stored for the built-in skin.
        settings.setImageName("none");
    }

    /**
     * The platform Location callbacks are required by the listener interface but unused; only the
     * AMapLocation overload acts.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onLocationChanged(AMapLocation location) {

        // Error code 0 means a location was found; a country name containing China in Chinese or
        // English selects the China server, and message 10 then fetches the skin list.
        if (location != null && location.getAMapException().getErrorCode() == 0) {
            countryName = location.getCountry();
            if (countryName.contains("中国") || countryName.contains("China")) {
                inChina = true;
            } else {
                inChina = false;
            }
            handler.sendEmptyMessage(10);
        } else if (location != null) {
            // Codes 32 and 33 show the matching toasts; any other failure is silent and the
            // timeout ends the wait.
            switch (location.getAMapException().getErrorCode()) {
            case 32:

                ToastUtils.show(getApplicationContext(),
                        getResources().getString(R.string.authentication_failure));
                break;
            case 33:

                ToastUtils.show(getApplicationContext(),
                        getResources().getString(R.string.have_no_permission));
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics session for this screen; onPause ends it.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Adds the back transition animation on top of the default back handling.
        closeActivity();
    }

    private void closeActivity() {
        this.finish();
        overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
    }

    private void releaseLocation() {
        // Stops updates to this listener and releases the location manager; the field is nulled
        // either way.
        if (null != locationManager) {
            locationManager.removeUpdates(this);
            locationManager.destroy();
        }
        locationManager = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseLocation();

        if (handler != null) {
            try {
                // Removes any pending timeout so message 0 cannot arrive after the activity is
                // destroyed.
                handler.removeCallbacks(timeoutRunnable);
            } catch (Exception e) {
            }
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
            loadingDialog = null;
        } else {
            loadingDialog = null;
        }

        // Removes this activity from the application's list, which initView added it to.
        app.removeActivity(this);
    }

}
