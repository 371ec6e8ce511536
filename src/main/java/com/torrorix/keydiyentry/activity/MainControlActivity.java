/*
 * Shows a car remote screen and turns button holds into Bluetooth command frames. Setup reads the
 * display metrics and preferences, then builds either the default layout or a skinned layout whose
 * button images and positions come from stored '#'-separated lists. A touch posts a press or
 * release message to MainHandler, which sets or clears one of four held-button flags. The first
 * button held sends its frame at once, and each 0x55 key report broadcast afterwards runs
 * dispatchCommands to pick the next frame from the held set. The broadcast receiver, registered
 * between onResume and onPause, also updates the last door state icon and warns about a low
 * battery.
 */
package com.torrorix.keydiyentry.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.service.KeyDiyEntryService;
import com.torrorix.keydiyentry.storage.AppPreferences;
import com.torrorix.keydiyentry.storage.CarPreferences;
import com.torrorix.keydiyentry.storage.DeviceDatabase;
import com.torrorix.keydiyentry.util.CommonUtil;
import com.torrorix.keydiyentry.util.PacketBuilder;
import com.torrorix.keydiyentry.util.ToastUtils;
import com.torrorix.keydiyentry.view.AlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 主功能界面
 */
public class MainControlActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /** 门锁的常量表 */
    public static final int NONE = 0;

    /**
     * Message codes posted by onTouch and read by MainHandler. Each button has a press code and a
     * release code one higher, running from 0x65 to 0x6c.
     */
    public static final int MSG_UNLOCK_PRESS = 0x65;// 解锁按钮按下

    public static final int MSG_UNLOCK_RELEASE = 0x66;// 解锁按钮松开

    public static final int MSG_LOCK_PRESS = 0x67;// 锁车按钮按下

    public static final int MSG_LOCK_RELEASE = 0x68;// 锁车按钮松开

    public static final int MSG_PANIC_PRESS = 0x69;// 报警按钮按下

    public static final int MSG_PANIC_RELEASE = 0x6a;// 报警按钮松开

    public static final int MSG_TRUNK_PRESS = 0x6b;// 后箱按钮按下

    public static final int MSG_TRUNK_RELEASE = 0x6c;// 后箱按钮松开

    private static final String TAG = "MainControlActivity";

    /** 分享图片交换位置 */
    private static String SHARE_FILE_NAME = "/keydiy_share.jpg";

    /**
     * Built once when the class loads, from the external storage root, the KeyDiyEntry folder and
     * the file name. saveShareImage writes the screenshot here, and showShareDialog hands the same
     * path to the share sheet.
     */
    private static String shareImagePath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/KeyDiyEntry/" + SHARE_FILE_NAME;

    /** 控制按钮 */
    private ImageView btn_set = null;// 设置按钮

    private ImageView btn_share = null;// 分享按钮

    /**
     * Shows the last known door state: unlocked, locked, or locked while disconnected.
     * handleBleData, the receiver and onResume all set it, and each checks it for null first.
     */
    private ImageView lastDoorState = null;// 最后门锁状态

    private LinearLayout main_ll = null;// 主界面布局

    private RelativeLayout btn_unlock = null;// 开锁

    private RelativeLayout btn_locks = null;// 锁车

    private RelativeLayout btn_panic = null;// 报警

    private RelativeLayout btn_trunk = null;// 后备箱

    /**
     * Window for the second back press in onKeyDown: 2 * 1000 gives 2000 ms.
     */
    private long EXIT_INTERVAL_TIME = 2 * 1000;

    /**
     * Time of the last back press that showed the exit toast; it stays 0 until the first press.
     */
    private long mLastTime = 0;

    /**
     * Static, so it is shared by every instance and read through getUnlockPressCount. It is set to
     * 1 when unlock is touched, incremented on each 0x55 report with key 1, and reset to 0 by the
     * unlock release message.
     */
    private static int unlockPressCount = 0;

    /**
     * Same life cycle as unlockPressCount, for the lock button and 0x55 reports with key 2.
     */
    private static int lockPressCount = 0;

    private AppPreferences preferences_main = null;

    /**
     * Button image views of the skinned layout. They stay null under the default layout, and
     * onDestroy checks for that before clearing them.
     */
    private ImageView btn_unlock_iv = null;

    private ImageView btn_locks_iv = null;

    private ImageView btn_panic_iv = null;

    private ImageView btn_trunk_iv = null;

    /**
     * Image of type 5 in the parameter list. showPressedImage and showNormalImage swap it together
     * with whichever button is touched.
     */
    private ImageView ledImageView = null;

    /**
     * Replaced in initSkin by the '#'-split stored name lists. An entry equal to "null" in any
     * case means that slot has no image.
     */
    private String[] normal_bgImageName = new String[14];

    private String[] press_bgImageName = new String[14];

    /**
     * One entry per slot, each a comma list read as type, visibility, x fraction, y fraction,
     * width fraction and height fraction. Types 1 to 4 are unlock, lock, panic and trunk, and 5 is
     * the LED image. A visibility of 0 means the slot is shown.
     */
    private String[] parameters = new String[14];

    /**
     * Cache folder set in initData. The skin and button image files are looked up in it by name.
     */
    private File folder;

    /**
     * Decoded skin background. When it is non-null and both name lists exist, the skinned layout
     * is in use, and onTouch tests the same three values to pick its branch.
     */
    private Bitmap skinBmp;

    private String normalImageNames = null;

    private String pressImageNames = null;

    private View mainback = null;

    /**
     * Payload of the latest characteristic-changed broadcast, passed straight to handleBleData.
     */
    private byte[] bleData = null;

    /**
     * Per-device settings, rebuilt from the connected device's address each time a lock or trunk
     * command needs its mode.
     */
    private CarPreferences savedFlags = null;

    /**
     * True when the starting intent carries flag_pwd as true, which skips the app password check
     * in onCreate.
     */
    private boolean isReenter = false;

    private DeviceDatabase DBmanager = null;

    private TextView mainTitle = null;

    private TextView defult_msg = null;

    private LinearLayout greeting_ll = null;

    private int screenWidth;

    private int screenHeight;

    /**
     * Pieces of DisplayMetrics.toString split on commas. initData searches them for the
     * scaledDensity field.
     */
    private String[] metricFields;

    /**
     * After initData this holds a pixel offset, the scaled density times 55, which is subtracted
     * from the y position of every skinned image. With a scaled density of 3.0 it is 165.
     */
    private float scaledDensity;

    /** 门锁操作 */
    private volatile boolean isPressUnlockBtn = false;

    /**
     * Held-button flags. onButtonPressed sets them, the release messages clear them, and
     * dispatchCommands reads them to choose what to send on each device report. They are volatile,
     * so every thread reads the latest write.
     */
    private volatile boolean isPressLockBtn = false;

    private volatile boolean isPressPANICBtn = false;

    private volatile boolean isPressTRUNKBtn = false;

    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper.
     * Press and release messages are handled there in the order they were posted.
     */
    private Handler handler = new MainHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which initSkin calls; Android rejects window features
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // initData runs first because initSkin needs the preferences, cache folder, screen size
        // and y offset that it sets.
        initData();
        initSkin();
        // Registers this activity with the application object; onDestroy removes it again.
        app.addActivity(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isReenter = bundle.getBoolean("flag_pwd");
        }
        // A non-empty app password sends the user to CheckAppPwdActivity unless this start came
        // with flag_pwd set. This activity stays underneath it.
        if (preferences_main != null && !preferences_main.getAppPwd().equals("") && !isReenter) {
            isReenter = false;
            Intent intent = new Intent(MainControlActivity.this, CheckAppPwdActivity.class);
            startActivity(intent);
        }

        // If an address is saved, its stored name is looked up in the device database and placed
        // on the application object.
        String macAddress = preferences_main.getWantConnectMacAddr();
        if (macAddress != null) {
            String name = DBmanager.getDeviceName(macAddress);
            app.setDeviceName(name);
        }
    }

    /** 初始化 */
    private void initData() {
        // The app-level settings used here come from this one store: password, skin names, door
        // state, title and saved address.
        preferences_main = new AppPreferences(this.getApplicationContext(), "torrorix_keydiy_saveUser");
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Finds the scaled density by text. The metrics string is split on commas, and the field
        // containing "scaledDensity" is split on '='; for " scaledDensity=3.0" the second piece
        // parses to 3.0.
        metricFields = metric.toString().split(",");
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;
        scaledDensity = metric.heightPixels;
        for (int i = 0; i < metricFields.length; i++) {
            if (metricFields[i].indexOf("scaledDensity") >= 0) {
                scaledDensity = Float.parseFloat(CommonUtil.splitString(metricFields[i], "=")[1]);
            }
        }
        // Turns the density into the y offset used for skinned images: 3.0 * 55 = 165 pixels.
        scaledDensity = scaledDensity * 55;
        // The skin and button image files named in the preferences are read from this cache
        // directory.
        folder = StorageUtils.getOwnCacheDirectory(MainControlActivity.this, "Android/data/com.torrorix.keydiy");
        DBmanager = new DeviceDatabase(this.getApplicationContext());
    }

    /** 绑定组件并设置点击事件 */
    private void bindView() {
        // Binds the default layout. Its four buttons are RelativeLayouts with the *_rl ids, which
        // is what the second branch of onTouch matches.
        main_ll = (LinearLayout) findViewById(R.id.maincontrol_mianll);
        btn_set = (ImageView) findViewById(R.id.settingid);
        btn_share = (ImageView) findViewById(R.id.share_iv);
        btn_unlock = (RelativeLayout) findViewById(R.id.unlock_rl);
        btn_locks = (RelativeLayout) findViewById(R.id.lock_rl);
        btn_panic = (RelativeLayout) findViewById(R.id.panic_rl);
        btn_trunk = (RelativeLayout) findViewById(R.id.trunk_rl);
        lastDoorState = (ImageView) findViewById(R.id.lastdoorstate);
        greeting_ll = (LinearLayout) findViewById(R.id.main_title_ll);
        mainTitle = (TextView) findViewById(R.id.maintitle_textview);
        defult_msg = (TextView) findViewById(R.id.default_msg_helpTv);

        // Clicks go to onClick and the four buttons get touch listeners, so presses and releases
        // reach onTouch separately.
        btn_set.setOnClickListener(this);
        btn_share.setOnClickListener(this);
        greeting_ll.setOnClickListener(this);
        defult_msg.setOnClickListener(this);
        btn_unlock.setOnTouchListener(this);
        btn_locks.setOnTouchListener(this);
        btn_panic.setOnTouchListener(this);
        btn_trunk.setOnTouchListener(this);
        // 设置背景
        main_ll.setBackground(CommonUtil.readResourceDrawable(getApplicationContext(), R.drawable.setback));
    }

    /**
     * Chooses and builds the layout. An image name of "none" gives the default layout. Otherwise
     * the skin file is decoded from the cache folder, and if it and both name lists exist, the
     * skinned layout is built with each image placed from its parameter entry. Any missing piece
     * falls back to the default layout.
     */
    private void initSkin() {
        if (preferences_main.getImageName().equalsIgnoreCase("none")) {
            Log.i(TAG, "show default skin");
            setContentView(R.layout.maincontrol);
            bindView();
        } else {
            String path = String.valueOf(new File(folder + "/" + preferences_main.getImageName()));
            try {
                // Decodes at full size first; if the file is missing or cannot be decoded, skinBmp
                // ends up null and the default layout is used.
                skinBmp = BitmapFactory.decodeFile(path);
            } catch (Exception | OutOfMemoryError e) {
                if (skinBmp != null) {
                    skinBmp.recycle();
                    System.gc();
                    skinBmp = null;
                }
                // After an exception or out-of-memory error the decode is retried with
                // inSampleSize 2, which halves width and height. A 1080 x 1920 file then decodes
                // to 540 x 960, using a quarter of the memory. A second failure leaves skinBmp
                // null.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                try {
                    skinBmp = BitmapFactory.decodeFile(path, options);
                } catch (Exception | OutOfMemoryError e2) {
                    skinBmp = null;
                }
            }
            normalImageNames = preferences_main.getAllNormalImageName();
            pressImageNames = preferences_main.getAllPressImageName();
            // Falls back to the default layout when the bitmap or either name list is missing.
            // onTouch later takes its *_rl branch for the same reason.
            if (skinBmp == null || normalImageNames == null || pressImageNames == null) {
                setContentView(R.layout.maincontrol);
                bindView();
            } else {
                // The skinned layout's image views are moved below with setX and setY and sized
                // from the parameter fractions.
                View view = LayoutInflater.from(this).inflate(R.layout.newmain, null);
                setContentView(view);
                mainback = view.findViewById(R.id.mainback);
                try {
                    // Sets the background height to the screen height minus the status bar. An
                    // exception, such as a cast failure on a different layout params type, is
                    // ignored and the height stays as inflated.
                    LayoutParams lp2 = (FrameLayout.LayoutParams) mainback.getLayoutParams();
                    lp2.height = screenHeight - getStatusBarHeight();
                } catch (Exception e) {

                }
                // Each list is split on '#'. The loop below reads indexes 0 to 13 of all three
                // arrays, so each stored list needs at least 14 entries or an index exception is
                // thrown.
                normal_bgImageName = normalImageNames.split("#");
                press_bgImageName = pressImageNames.split("#");
                parameters = preferences_main.getImageInfor().split("#");
                btn_set = (ImageView) view.findViewById(R.id.settingid);
                btn_share = (ImageView) view.findViewById(R.id.share_iv);
                btn_unlock_iv = (ImageView) view.findViewById(R.id.unlock_iv);
                btn_locks_iv = (ImageView) view.findViewById(R.id.lock_iv);
                btn_panic_iv = (ImageView) view.findViewById(R.id.panic_iv);
                btn_trunk_iv = (ImageView) view.findViewById(R.id.trunk_iv);
                ledImageView = (ImageView) view.findViewById(R.id.led);
                lastDoorState = (ImageView) view.findViewById(R.id.lastdoorstate);
                // These two are looked up on the activity rather than on the inflated view; after
                // setContentView both searches cover the same view tree.
                greeting_ll = (LinearLayout) findViewById(R.id.main_title_ll);
                mainTitle = (TextView) findViewById(R.id.maintitle_textview);
                defult_msg = (TextView) view.findViewById(R.id.default_msg_helpTv);

                btn_set.setOnClickListener(this);
                btn_share.setOnClickListener(this);
                greeting_ll.setOnClickListener(this);
                defult_msg.setOnClickListener(this);
                btn_unlock_iv.setOnTouchListener(this);
                btn_locks_iv.setOnTouchListener(this);
                btn_panic_iv.setOnTouchListener(this);
                btn_trunk_iv.setOnTouchListener(this);
                // The decoded skin becomes mainback's background. onDestroy clears that background
                // and recycles skinBmp.
                mainback.setBackground(new BitmapDrawable(skinBmp));
                // 绑定完成，开始设置背景
                Bitmap image;
                for (int i = 0; i < 14; i++) {
                    // Slots with no normal image are skipped entirely, so their view keeps the
                    // size and position the layout gives it.
                    if (normal_bgImageName[i] != null && !normal_bgImageName[i].equalsIgnoreCase("null")) {
                        image = BitmapFactory.decodeFile(String.valueOf(new File(folder + "/" + normal_bgImageName[i])));
                        String[] group = parameters[i].split(",");
                        Float scaleWidth = Float.parseFloat(group[4]);
                        Float scaleHeight = Float.parseFloat(group[5]);
                        // Converts fractions to pixels. With a 1080 x 1920 screen and a 72 px
                        // status bar, x = 0.25 gives 270, and y = 0.5 gives 0.5 * 1848 = 924
                        // before the y offset is taken off.
                        Float x = Float.parseFloat(group[2]);
                        Float y = Float.parseFloat(group[3]);
                        x *= screenWidth;
                        y *= (screenHeight - getStatusBarHeight());
                        int isVisibility = Integer.parseInt(group[1]);
                        // A non-zero visibility field maps the slot to type 255, which reaches the
                        // default case and leaves the view untouched.
                        int type = (isVisibility == 0) ? Integer.parseInt(group[0]) : 255;
                        switch (type) {
                        // In the running example y becomes 924 - 165 = 759, a width fraction of
                        // 0.3 gives 324 px, and a height fraction of 0.1 gives 184 px after
                        // truncation. Cases 2 to 5 repeat the same steps for the lock, panic,
                        // trunk and LED views.
                        case 1:
                            y -= scaledDensity;
                            LayoutParams lp1 = btn_unlock_iv.getLayoutParams();
                            lp1.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                            lp1.width = (int) (scaleWidth * screenWidth);
                            btn_unlock_iv.setX(x);
                            btn_unlock_iv.setY(y);
                            btn_unlock_iv.setLayoutParams(lp1);
                            btn_unlock_iv.setBackground(new BitmapDrawable(image));
                            break;
                        case 2:
                            y -= scaledDensity;
                            LayoutParams lp2 = btn_locks_iv.getLayoutParams();
                            lp2.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                            lp2.width = (int) (scaleWidth * screenWidth);
                            btn_locks_iv.setX(x);
                            btn_locks_iv.setY(y);
                            btn_locks_iv.setLayoutParams(lp2);
                            btn_locks_iv.setBackground(new BitmapDrawable(image));
                            break;
                        case 3:
                            y -= scaledDensity;
                            LayoutParams lp3 = btn_panic_iv.getLayoutParams();
                            lp3.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                            lp3.width = (int) (scaleWidth * screenWidth);
                            btn_panic_iv.setX(x);
                            btn_panic_iv.setY(y);
                            btn_panic_iv.setLayoutParams(lp3);
                            btn_panic_iv.setBackground(new BitmapDrawable(image));
                            break;
                        case 4:
                            y -= scaledDensity;
                            LayoutParams lp4 = btn_trunk_iv.getLayoutParams();
                            lp4.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                            lp4.width = (int) (scaleWidth * screenWidth);
                            btn_trunk_iv.setX(x);
                            btn_trunk_iv.setY(y);
                            btn_trunk_iv.setLayoutParams(lp4);
                            btn_trunk_iv.setBackground(new BitmapDrawable(image));
                            break;
                        case 5:
                            y -= scaledDensity;
                            LayoutParams lp6 = ledImageView.getLayoutParams();
                            lp6.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                            lp6.width = (int) (scaleWidth * screenWidth);
                            ledImageView.setX(x);
                            ledImageView.setY(y);
                            ledImageView.setLayoutParams(lp6);
                            ledImageView.setBackground(new BitmapDrawable(image));
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles taps that are not remote buttons. Settings, the title area and the help text each
     * open their own screen with the push animation; the share icon captures the screen first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.settingid:
            Intent intent1 = new Intent(MainControlActivity.this, GeneralSettingsActivity.class);
            startActivity(intent1);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
            break;
        case R.id.main_title_ll:
            Intent intent2 = new Intent(MainControlActivity.this, ChangeMainTitleActivity.class);
            startActivity(intent2);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
            break;
        case R.id.share_iv:
            // The share icon is hidden during the capture so it does not appear in the shared
            // image, then shown again before the share sheet opens.
            btn_share.setVisibility(View.INVISIBLE);
            Bitmap bmp = CommonUtil.captureScreen(this);
            // The file must be written before showShareDialog runs, because the share sheet reads
            // the image from its path.
            saveShareImage(bmp);
            btn_share.setVisibility(View.VISIBLE);
            showShareDialog();
            break;
        case R.id.default_msg_helpTv:
            Intent intent3 = new Intent(MainControlActivity.this, DetailsActivity.class);
            startActivity(intent3);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
            break;
        default:
            break;
        }

    }

    /**
     * Posts press and release messages instead of sending frames directly, so button state changes
     * run in order on the main handler. Only ACTION_DOWN and ACTION_UP post messages; move and
     * cancel events post nothing. Returning false leaves the view's own touch handling in place.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        // Same test that initSkin used to choose the skinned layout, so each branch matches only
        // the ids of the layout actually shown.
        if (skinBmp != null && normalImageNames != null && pressImageNames != null) {
            switch (id) {
            // Unlock and lock also set their press count to 1. Each button shows its pressed image
            // together with the LED slot 0x05 until ACTION_UP restores both.
            case R.id.unlock_iv:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    unlockPressCount = 1;
                    showPressedImage(0x01);
                    showPressedImage(0x05);
                    handler.sendEmptyMessage(MSG_UNLOCK_PRESS);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendEmptyMessage(MSG_UNLOCK_RELEASE);
                    showNormalImage(0x01);
                    showNormalImage(0x05);
                }
                break;
            case R.id.lock_iv:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lockPressCount = 1;
                    handler.sendEmptyMessage(MSG_LOCK_PRESS);
                    showPressedImage(0x02);
                    showPressedImage(0x05);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendEmptyMessage(MSG_LOCK_RELEASE);
                    showNormalImage(0x02);
                    showNormalImage(0x05);
                }
                break;
            case R.id.panic_iv:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showPressedImage(0x03);
                    showPressedImage(0x05);
                    handler.sendEmptyMessage(MSG_PANIC_PRESS);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendEmptyMessage(MSG_PANIC_RELEASE);
                    showNormalImage(0x03);
                    showNormalImage(0x05);
                }
                break;
            case R.id.trunk_iv:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.sendEmptyMessage(MSG_TRUNK_PRESS);
                    showPressedImage(0x04);
                    showPressedImage(0x05);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendEmptyMessage(MSG_TRUNK_RELEASE);
                    showNormalImage(0x04);
                    showNormalImage(0x05);
                }
                break;
            }
        } else {
            // Default layout: the same messages are posted, but there are no images to swap.
            switch (id) {
            case R.id.unlock_rl:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    unlockPressCount = 1;
                    handler.sendEmptyMessage(MSG_UNLOCK_PRESS);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendEmptyMessage(MSG_UNLOCK_RELEASE);
                }
                break;
            case R.id.lock_rl:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lockPressCount = 1;
                    handler.sendEmptyMessage(MSG_LOCK_PRESS);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendEmptyMessage(MSG_LOCK_RELEASE);
                }
                break;
            case R.id.panic_rl:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.sendEmptyMessage(MSG_PANIC_PRESS);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendEmptyMessage(MSG_PANIC_RELEASE);
                }
                break;
            case R.id.trunk_rl:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.sendEmptyMessage(MSG_TRUNK_PRESS);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendEmptyMessage(MSG_TRUNK_RELEASE);
                }
                break;
            default:
                break;
            }
        }
        return false;
    }

    /** 显示按下后的背景 */
    private void showPressedImage(int control) {
        // Finds the first parameter entry whose type field equals control, stopping at that match
        // or at the last entry. A non-numeric type field throws NumberFormatException. The pressed
        // image is then placed with that entry's geometry, as in initSkin.
        boolean isEnabled = false;
        String[] group = null;
        int i;
        for (i = 0; i < parameters.length; i++) {
            group = parameters[i].split(",");
            int value = Integer.parseInt(group[0]);
            if (value == control) {
                isEnabled = true;
                break;
            } else if (i >= parameters.length - 1) {
                break;
            }
        }
        if (isEnabled && press_bgImageName[i + 1] != null && !press_bgImageName[i + 1].equalsIgnoreCase("null")) {
            Bitmap bmp = BitmapFactory.decodeFile(String.valueOf(new File(folder + "/"
                    + press_bgImageName[++i])));
            // Geometry comes from the same matched entry that showNormalImage uses, so the pressed
            // and normal images share one position and size.
            Float scaleWidth = Float.parseFloat(group[4]);
            Float scaleHeight = Float.parseFloat(group[5]);
            Float x = Float.parseFloat(group[2]);
            Float y = Float.parseFloat(group[3]);
            x *= screenWidth;
            y *= (screenHeight - getStatusBarHeight());
            // The case values match the type numbers: 1 unlock, 2 lock, 3 panic, 4 trunk and 5
            // LED. The bitmap is decoded from its file on every press.
            switch (control) {
            case 1:
                y -= scaledDensity;
                LayoutParams lp1 = btn_unlock_iv.getLayoutParams();
                lp1.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                lp1.width = (int) (scaleWidth * screenWidth);
                btn_unlock_iv.setX(x);
                btn_unlock_iv.setY(y);
                btn_unlock_iv.setLayoutParams(lp1);
                btn_unlock_iv.setBackground(new BitmapDrawable(bmp));
                break;
            case 2:
                y -= scaledDensity;
                LayoutParams lp2 = btn_locks_iv.getLayoutParams();
                lp2.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                lp2.width = (int) (scaleWidth * screenWidth);
                btn_locks_iv.setX(x);
                btn_locks_iv.setY(y);
                btn_locks_iv.setLayoutParams(lp2);
                btn_locks_iv.setBackground(new BitmapDrawable(bmp));
                break;
            case 3:
                y -= scaledDensity;
                LayoutParams lp3 = btn_panic_iv.getLayoutParams();
                lp3.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                lp3.width = (int) (scaleWidth * screenWidth);
                btn_panic_iv.setX(x);
                btn_panic_iv.setY(y);
                btn_panic_iv.setLayoutParams(lp3);
                btn_panic_iv.setBackground(new BitmapDrawable(bmp));
                break;
            case 4:
                y -= scaledDensity;
                LayoutParams lp4 = btn_trunk_iv.getLayoutParams();
                lp4.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                lp4.width = (int) (scaleWidth * screenWidth);
                btn_trunk_iv.setX(x);
                btn_trunk_iv.setY(y);
                btn_trunk_iv.setLayoutParams(lp4);
                btn_trunk_iv.setBackground(new BitmapDrawable(bmp));
                break;
            case 5:
                y -= scaledDensity;
                LayoutParams lp6 = ledImageView.getLayoutParams();
                lp6.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                lp6.width = (int) (scaleWidth * screenWidth);
                ledImageView.setX(x);
                ledImageView.setY(y);
                ledImageView.setLayoutParams(lp6);
                ledImageView.setBackground(new BitmapDrawable(bmp));
                break;
            }
        }
    }

    /** 显示正常的背景 */
    private void showNormalImage(int control) {
        // Restores the released look. It uses the same lookup as showPressedImage, but takes the
        // normal image at the matched index. If no entry has that type, isEnabled stays false and
        // nothing changes.
        boolean isEnabled = false;
        String[] group = null;
        int i;
        for (i = 0; i < parameters.length; i++) {
            group = parameters[i].split(",");
            int value = Integer.parseInt(group[0]);
            if (value == control) {
                isEnabled = true;
                break;
            } else if (i >= parameters.length - 1) {
                isEnabled = false;
                break;
            }
        }
        if (isEnabled && normal_bgImageName[i] != null && !normal_bgImageName[i].equalsIgnoreCase("null")) {
            // The normal image is decoded again from the cache folder on every release rather than
            // kept from initSkin.
            Bitmap bmp = BitmapFactory.decodeFile(String.valueOf(new File(folder + "/"
                    + normal_bgImageName[i])));
            Float scaleWidth = Float.parseFloat(group[4]);
            Float scaleHeight = Float.parseFloat(group[5]);
            Float x = Float.parseFloat(group[2]);
            Float y = Float.parseFloat(group[3]);
            x *= screenWidth;
            y *= (screenHeight - getStatusBarHeight());
            switch (control) {
            case 1:
                y -= scaledDensity;
                LayoutParams lp1 = btn_unlock_iv.getLayoutParams();
                lp1.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                lp1.width = (int) (scaleWidth * screenWidth);
                btn_unlock_iv.setX(x);
                btn_unlock_iv.setY(y);
                btn_unlock_iv.setLayoutParams(lp1);
                btn_unlock_iv.setBackground(new BitmapDrawable(bmp));
                break;
            case 2:
                y -= scaledDensity;
                LayoutParams lp2 = btn_locks_iv.getLayoutParams();
                lp2.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                lp2.width = (int) (scaleWidth * screenWidth);
                btn_locks_iv.setX(x);
                btn_locks_iv.setY(y);
                btn_locks_iv.setLayoutParams(lp2);
                btn_locks_iv.setBackground(new BitmapDrawable(bmp));
                break;
            case 3:
                y -= scaledDensity;
                LayoutParams lp3 = btn_panic_iv.getLayoutParams();
                lp3.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                lp3.width = (int) (scaleWidth * screenWidth);
                btn_panic_iv.setX(x);
                btn_panic_iv.setY(y);
                btn_panic_iv.setLayoutParams(lp3);
                btn_panic_iv.setBackground(new BitmapDrawable(bmp));
                break;
            case 4:
                y -= scaledDensity;
                LayoutParams lp4 = btn_trunk_iv.getLayoutParams();
                lp4.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                lp4.width = (int) (scaleWidth * screenWidth);
                btn_trunk_iv.setX(x);
                btn_trunk_iv.setY(y);
                btn_trunk_iv.setLayoutParams(lp4);
                btn_trunk_iv.setBackground(new BitmapDrawable(bmp));
                break;
            case 5:
                y -= scaledDensity;
                LayoutParams lp6 = ledImageView.getLayoutParams();
                lp6.height = (int) (scaleHeight * (screenHeight - getStatusBarHeight()));
                lp6.width = (int) (scaleWidth * screenWidth);
                ledImageView.setX(x);
                ledImageView.setY(y);
                ledImageView.setLayoutParams(lp6);
                ledImageView.setBackground(new BitmapDrawable(bmp));
                break;
            }
        }
    }

    /** 处理来自蓝牙返回的数据 */
    private void handleBleData(final byte[] bleData) {
        // Frames are told apart by their first byte: 0x55 key reports, 0x5a frames (handled only
        // for mode 0x02), and 0x5d battery level. A null or empty array is ignored.
        if (bleData != null && bleData.length > 0) {
            // Key report in which byte 1 names the key. Keys 1 and 2 bump the matching press count
            // and set the door icon, and every 0x55 frame then runs dispatchCommands with that
            // key, whatever its number.
            switch (bleData[0]) {
            case (byte) 0x55: {
                if (bleData[1] == 0x01) {
                    unlockPressCount++;
                    // The icon change goes through runOnUiThread; called from the main thread, the
                    // runnable runs at once.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (lastDoorState != null) {
                                lastDoorState.setBackgroundResource(R.drawable.main_unlock);
                            }
                        }
                    });
                } else if (bleData[1] == 0x02) {
                    lockPressCount++;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (lastDoorState != null) {
                                lastDoorState.setBackgroundResource(R.drawable.main_lock);
                            }
                        }
                    });
                }
                dispatchCommands(bleData[1]);
                break;
            }
            case (byte) 0x5a:
                // The length check guards the read of byte 1. Only the value 0x01 is acted on, and
                // only under mode 0x02.
                if (bleData.length >= 2) {
                    // onResume sets mode to 2 before an automatic reconnect, so this branch
                    // reacts only on such connections. The icon changes only when the stored door
                    // state is 2: it shows the lost icon while disconnected and the lock icon
                    // otherwise.
                    switch (KeyDiyEntryService.mode) {
                    case 0x02:
                        switch (bleData[1]) {
                        case 0x01: {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Reads the stored door state and the connection state when
                                    // the runnable runs, so both reflect the moment the frame is
                                    // handled.
                                    if (preferences_main.getLastOpenDoorState() == 2) {
                                        if (app != null && !app.isConnected()) {
                                            if (lastDoorState != null) {
                                                lastDoorState.setBackgroundResource(R.drawable.main_lock_lost);
                                            }
                                        } else {
                                            if (lastDoorState != null) {
                                                lastDoorState.setBackgroundResource(R.drawable.main_lock);
                                            }
                                        }
                                    }
                                }
                            });
                            break;
                        }
                        default:
                            break;
                        }
                    }
                }
                break;
            case (byte) 0x5d: {
                // 电量捡测
                if (bleData[1] <= 20) {
                    new AlertDialogBuilder(this).builder()
                            .setMessage(getResources().getString(R.string.battey_lower))
                            .setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                }
                            }).show();
                }
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Entry point for MainHandler's press messages. With no button held, the pressed button's flag
     * is set and its frame is sent at once. With a button already held, only the flag is set, and
     * the next 0x55 report lets dispatchCommands choose among the held set. Example: hold unlock,
     * then lock; unlock is sent on the first press, and lock waits for a report.
     */
    private synchronized void onButtonPressed(int button) {
        if (isPressUnlockBtn || isPressLockBtn || isPressPANICBtn || isPressTRUNKBtn) {
            switch (button) {
            case 0x01:
                isPressUnlockBtn = true;
                break;
            case 0x02:
                isPressLockBtn = true;
                break;
            case 0x03:
                isPressPANICBtn = true;
                break;
            case 0x04:
                isPressTRUNKBtn = true;
                break;
            }
        } else {
            // 第一次调用的时候，记录第一个按下去的位置
            switch (button) {
            case 0x01:
                isPressUnlockBtn = true;
                sendOpenCommand();
                break;
            case 0x02:
                isPressLockBtn = true;
                sendLockCommand();
                break;
            case 0x03:
                isPressPANICBtn = true;
                sendPanicCommand();
                break;
            case 0x04:
                isPressTRUNKBtn = true;
                sendTrunkCommand(false);
                break;
            }
        }
    }

    private void sendOpenCommand() {
        // Sends the unlock frame when connected and a service exists. When not connected it shows
        // a toast and sends nothing.
        if (app != null && app.isConnected()) {
            if (app.getService() != null)
                app.getService().sendData(PacketBuilder.unlockFrame);
        } else {
            ToastUtils.show(this, getResources().getString(R.string.not_connected));
        }
    }

    private void sendLockCommand() {
        // Lock mode 1 in the per-device CarPreferences selects lockWindowsFrame; any other mode
        // selects lockFrame. Nothing is sent when the device or its address is missing.
        if (app.getService() != null) {
            // A missing service skips the whole method, including the not-connected toast.
            if (app.isConnected()) {
                if (app.getDevice() != null && app.getDevice().getAddress() != null) {
                    // Settings are read fresh from the per-device store named by the address, so a
                    // mode changed elsewhere applies on the next send.
                    savedFlags = new CarPreferences(getApplicationContext(), app.getDevice().getAddress());
                    if (savedFlags.getAutoLockWindow() == 1) {
                        app.getService().sendData(PacketBuilder.lockWindowsFrame);
                    } else {
                        app.getService().sendData(PacketBuilder.lockFrame);
                    }
                }
            } else {
                ToastUtils.show(this, getResources().getString(R.string.not_connected));
            }
        }
    }

    private void sendPlainLockCommand() {
        // Sends the same frame as the non-mode-1 case of sendLockCommand, whatever the lock mode.
        // Only dispatchCommands calls it.
        if (app.getService() != null) {
            if (app.isConnected()) {
                if (app.getDevice() != null && app.getDevice().getAddress() != null) {
                    // Checks the same conditions as sendLockCommand but never reads the lock mode.
                    app.getService().sendData(PacketBuilder.lockFrame);
                }
            } else {
                ToastUtils.show(this, getResources().getString(R.string.not_connected));
            }
        }
    }

    private void sendPanicCommand() {
        // Sends the panic frame when connected and a device address is known; otherwise it shows
        // the not-connected toast.
        if (app.isConnected()) {
            if (app.getDevice() != null && app.getDevice().getAddress() != null) {
                app.getService().sendData(PacketBuilder.panicFrame);
            }
        } else {
            ToastUtils.show(this, getResources().getString(R.string.not_connected));
        }
    }

    private void sendTrunkCommand(boolean afterOtherKey) {
        // afterOtherKey sends trunkAfterKeyFrame; dispatchCommands passes true when the trunk
        // follows another button. Otherwise the trunk mode chooses: mode 1 sends trunkTwiceFrame,
        // any other mode sends trunkHoldFrame.
        if (app.isConnected()) {
            if (app.getDevice() != null && app.getDevice().getAddress() != null) {
                if (afterOtherKey) {
                    app.getService().sendData(PacketBuilder.trunkAfterKeyFrame);
                } else {
                    // The trunk mode is read fresh from the per-device store, as in
                    // sendLockCommand.
                    savedFlags = new CarPreferences(getApplicationContext(), app.getDevice().getAddress());
                    if (savedFlags != null && savedFlags.getTrunkPressTwo() == 1) {
                        app.getService().sendData(PacketBuilder.trunkTwiceFrame);
                    } else {
                        app.getService().sendData(PacketBuilder.trunkHoldFrame);
                    }
                }
            }
        } else {
            ToastUtils.show(this, getResources().getString(R.string.not_connected));
        }
    }

    /**
     * 分发指令
     * 
     * @param now
     *            设备返回的按键编号
     */
    private void dispatchCommands(int now) {
        // Runs after every 0x55 frame. The set of buttons currently held picks the branch, and
        // now, the key number the device just reported, picks the next command. Example: with
        // unlock and lock both held, a report of 1 sends sendPlainLockCommand and any other report resends
        // the open command. With a single button held, that button's own command is repeated on
        // each report until it is released. Combinations not listed send nothing.
        if (isPressUnlockBtn && !isPressLockBtn && !isPressPANICBtn && !isPressTRUNKBtn) {
            // A single held button repeats its own command on every report, so a long hold keeps
            // sending until its release message clears the flag.
            sendOpenCommand();
        } else if (!isPressUnlockBtn && isPressLockBtn && !isPressPANICBtn && !isPressTRUNKBtn) {
            sendLockCommand();
        } else if (!isPressUnlockBtn && !isPressLockBtn && isPressPANICBtn && !isPressTRUNKBtn) {
            sendPanicCommand();
        } else if (!isPressUnlockBtn && !isPressLockBtn && !isPressPANICBtn && isPressTRUNKBtn) {
            sendTrunkCommand(false);
        } else if (isPressUnlockBtn && isPressLockBtn && !isPressPANICBtn && !isPressTRUNKBtn) {
            // Rule for every combined branch: a report of key k sends the command of the next held
            // button after k, in the order unlock, lock, panic, trunk. Any other report goes back
            // to the first held button.
            if (now == 1) {
                sendPlainLockCommand();
            } else {
                sendOpenCommand();
            }
        } else if (isPressUnlockBtn && !isPressLockBtn && isPressPANICBtn && !isPressTRUNKBtn) {
            if (now == 1) {
                sendPanicCommand();
            } else {
                sendOpenCommand();
            }
        } else if (isPressUnlockBtn && !isPressLockBtn && !isPressPANICBtn && isPressTRUNKBtn) {
            if (now == 1) {
                // Inside a combination the trunk is always sent with afterOtherKey true, which
                // selects the after-key frame.
                sendTrunkCommand(true);
            } else {
                sendOpenCommand();
            }
        } else if (!isPressUnlockBtn && isPressLockBtn && isPressPANICBtn && !isPressTRUNKBtn) {
            if (now == 2) {
                sendPanicCommand();
            } else {
                sendPlainLockCommand();
            }
        } else if (!isPressUnlockBtn && isPressLockBtn && !isPressPANICBtn && isPressTRUNKBtn) {
            if (now == 2) {
                sendTrunkCommand(true);
            } else {
                sendPlainLockCommand();
            }
        } else if (!isPressUnlockBtn && !isPressLockBtn && isPressPANICBtn && isPressTRUNKBtn) {
            if (now == 3) {
                sendTrunkCommand(true);
            } else {
                sendPanicCommand();
            }
        } else if (isPressUnlockBtn && isPressLockBtn && isPressPANICBtn && !isPressTRUNKBtn) {
            if (now == 1) {
                sendPlainLockCommand();
            } else if (now == 2) {
                sendPanicCommand();
            } else {
                sendOpenCommand();
            }
        } else if (isPressUnlockBtn && isPressLockBtn && !isPressPANICBtn && isPressTRUNKBtn) {
            if (now == 1) {
                sendPlainLockCommand();
            } else if (now == 2) {
                sendTrunkCommand(true);
            } else {
                sendOpenCommand();
            }
        } else if (isPressUnlockBtn && !isPressLockBtn && isPressPANICBtn && isPressTRUNKBtn) {
            if (now == 1) {
                sendPanicCommand();
            } else if (now == 3) {
                sendTrunkCommand(true);
            } else {
                sendOpenCommand();
            }
        } else if (!isPressUnlockBtn && isPressLockBtn && isPressPANICBtn && isPressTRUNKBtn) {
            if (now == 2) {
                sendPanicCommand();
            } else if (now == 3) {
                sendTrunkCommand(true);
            } else {
                sendPlainLockCommand();
            }
        } else if (isPressUnlockBtn && isPressLockBtn && isPressPANICBtn && isPressTRUNKBtn) {
            // With all four buttons held, reports 1, 2, 3 and 4 send lock, panic, trunk and open
            // in turn, cycling through the held set.
            if (now == 1) {
                sendPlainLockCommand();
            } else if (now == 2) {
                sendPanicCommand();
            } else if (now == 3) {
                sendTrunkCommand(true);
            } else {
                sendOpenCommand();
            }
        } else if (!isPressUnlockBtn && !isPressLockBtn && !isPressPANICBtn) {
        }
    }

    /** 获取开锁按钮按得次数 */
    public static synchronized int getUnlockPressCount() {
        // Static state, so the value reflects the most recent press, report or release across all
        // instances.
        return unlockPressCount;
    }

    /** 获取锁车按钮按得次数 */
    public static synchronized int getLockPressCount() {
        return lockPressCount;
    }

    /*
     * method getStatusBarHeight() - get status bar height
     */
    private int getStatusBarHeight() {
        // Looks up the internal status_bar_height dimension by reflection and converts it to
        // pixels for this screen. Any failure is printed and returns 0, and the layout math then
        // uses the full screen height.
        int height = 0;
        try {
            Class<?> myclass = Class.forName("com.android.internal.R$dimen");
            Object myobj = myclass.newInstance();
            // The field holds a resource id; it is read as text, parsed back to an int, and passed
            // to getDimensionPixelSize.
            int myValue = Integer.parseInt(myclass.getField("status_bar_height").get(myobj).toString());
            height = getBaseContext().getResources().getDimensionPixelSize(myValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    /**
     * Builds a one-click share sheet from the app name, the share text and links from resources,
     * and the screenshot at shareImagePath, which onClick writes just before this runs.
     */
    @SuppressWarnings("deprecation")
    /** 分享 */
    private void showShareDialog() {
        // 初始化ShareSDK
        ShareSDK.initSDK(getApplicationContext());
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle(getString(R.string.app_name));
        oks.setTitleUrl(getResources().getString(R.string.share_url));
        oks.setText(getResources().getString(R.string.share_msg));
        oks.setImagePath(shareImagePath);// 确保SDcard下面存在此张图片
        oks.setUrl(getResources().getString(R.string.share_url));
        oks.setComment("");
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl("http://www.vendor.example/");
        // 启动分享GUI
        oks.show(this);
    }

    /**
     * Writes the bitmap to shareImagePath as a full-quality JPEG after deleting any old copy. The
     * folder is created only when external storage is mounted, and mkdir makes just that one
     * level. Write errors are printed and not passed on.
     */
    private void saveShareImage(Bitmap bmp) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String filePath = Environment.getExternalStorageDirectory() + "/KeyDiyEntry/";
            File f = new File(filePath);
            if (!f.exists()) {
                f.mkdir();
            }
        }
        File shareFile = new File(shareImagePath);
        deleteFile(shareFile);// 删除
        FileOutputStream fos_share = null;
        try {
            // The stream is closed in finally whether the write succeeds or throws.
            fos_share = new FileOutputStream(shareFile);
            fos_share.write(compressBitmap(bmp));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos_share != null) {
                    fos_share.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes only an existing regular file, and only while storage is mounted; the result of
     * delete is ignored. FileOutputStream truncates an existing file on open in any case.
     */
    private static void deleteFile(File file) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * 压缩图片
     */
    private byte[] compressBitmap(Bitmap bitmap) {
        // Compresses to JPEG at quality 100 in memory, so the whole image is written with one
        // call.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Request code 1 is the Bluetooth enable request made in onResume, and result 0 is
     * RESULT_CANCELED. In that case the service is stopped, app.exitApp runs and the process
     * exits.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 用户选择不开启蓝牙，就退出程序
        if (requestCode == 1 && resultCode == 0) {
            stopService(new Intent(MainControlActivity.this, KeyDiyEntryService.class));
            if (app != null) {
                app.exitApp();
            }
            System.exit(0);
        }
    }

    /**
     * 点击返回键两次将程序移到后台
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both branches, so it never finishes this activity. Example: presses
        // at 10000 ms and 11500 ms are 1500 ms apart, under 2000, so the task moves to the
        // background. A press at 12500 ms after one at 10000 only shows the toast again and
        // restarts the window.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - mLastTime) < EXIT_INTERVAL_TIME) {
                moveTaskToBack(true);
            } else {
                ToastUtils.show(this, getResources().getString(R.string.Query_exit));
                mLastTime = currentTime;
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Applies press and release messages on the main thread. A press goes through onButtonPressed;
     * a release clears that button's flag, and unlock and lock releases also zero their press
     * count. Panic and trunk have no count.
     */
    private static class MainHandler extends Handler {

        WeakReference<MainControlActivity> ref = null;

        MainControlActivity activity = null;

        public MainHandler(MainControlActivity acty) {
            ref = new WeakReference<MainControlActivity>(acty);
            // The activity is taken from the weak reference once here and used for every later
            // message.
            activity = ref.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_UNLOCK_PRESS:
                activity.onButtonPressed(0x01);
                break;
            case MSG_UNLOCK_RELEASE:
                activity.isPressUnlockBtn = false;
                unlockPressCount = 0;
                break;
            case MSG_LOCK_PRESS:
                activity.onButtonPressed(0x02);
                break;
            case MSG_LOCK_RELEASE:
                activity.isPressLockBtn = false;
                lockPressCount = 0;
                break;
            case MSG_PANIC_PRESS:
                activity.onButtonPressed(0x03);
                break;
            case MSG_PANIC_RELEASE:
                activity.isPressPANICBtn = false;
                break;
            case MSG_TRUNK_PRESS:
                activity.onButtonPressed(0x04);
                break;
            case MSG_TRUNK_RELEASE:
                activity.isPressTRUNKBtn = false;
                break;
            }
        }
    }

    /**
     * 数据接收
     */
    private BroadcastReceiver gattUpdata = new BroadcastReceiver() {

        // Handles the service's connection and data broadcasts on the main thread while
        // registered. A connect needs no action. A disconnect stores door state 2 and picks the
        // lost or lock icon from the current connection state. Data is kept in bleData and parsed
        // by handleBleData.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (KeyDiyEntryService.ACTION_GATT_CONNECTED.equals(action)) {
                // 连接时不做处理
            } else if (KeyDiyEntryService.ACTION_GATT_DISCONNECTED.equals(action)) {
                if (preferences_main != null) {
                    // Storing 2 makes onResume show the same lost or lock icon when the user comes
                    // back to this screen.
                    preferences_main.setLastOpenDoorState(2);
                }
                if (app != null && !app.isConnected()) {
                    if (lastDoorState != null)
                        lastDoorState.setBackgroundResource(R.drawable.main_lock_lost);
                } else {
                    if (lastDoorState != null)
                        lastDoorState.setBackgroundResource(R.drawable.main_lock);
                }
            } else if (KeyDiyEntryService.ACTION_CHARACTERISTIC_CHANGED.equals(action)) {
                /* 接收到的数据 */
                bleData = intent.getByteArrayExtra(KeyDiyEntryService.EXTRA_DATA);
                handleBleData(bleData);
            }
        }
    };

    /**
     * Matches the three service actions that the receiver checks; other broadcasts never reach it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(KeyDiyEntryService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(KeyDiyEntryService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(KeyDiyEntryService.ACTION_CHARACTERISTIC_CHANGED);
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        /* 注册广播接收数据 */
        if (Build.VERSION.SDK_INT >= 33) {
            // Android 13 (API 33) and later take an export flag; RECEIVER_NOT_EXPORTED stops other
            // apps from delivering these broadcasts to this receiver.
            registerReceiver(gattUpdata, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gattUpdata, makeGattUpdateIntentFilter());
        }
        if (preferences_main != null) {
            // Door state 0 shows the help text, 1 shows the unlock icon, and 2 shows the lost or
            // lock icon depending on the connection. Other values change nothing.
            if (preferences_main.getLastOpenDoorState() == 0) {
                if (defult_msg != null)
                    defult_msg.setVisibility(View.VISIBLE);
            } else if (preferences_main.getLastOpenDoorState() == 1) {
                if (defult_msg != null)
                    defult_msg.setVisibility(View.GONE);
                if (lastDoorState != null)
                    lastDoorState.setBackgroundResource(R.drawable.main_unlock);
            } else if (preferences_main.getLastOpenDoorState() == 2) {
                if (defult_msg != null)
                    defult_msg.setVisibility(View.GONE);
                if (app != null && !app.isConnected()) {
                    if (lastDoorState != null)
                        lastDoorState.setBackgroundResource(R.drawable.main_lock_lost);
                } else {
                    if (lastDoorState != null)
                        lastDoorState.setBackgroundResource(R.drawable.main_lock);
                }
            }
            // An empty saved title falls back to the app_title string.
            if ("".equals(preferences_main.getMainTitle())) {
                if (mainTitle != null)
                    mainTitle.setText(getResources().getString(R.string.app_title));
            } else {
                if (mainTitle != null)
                    mainTitle.setText(preferences_main.getMainTitle());
            }
        }
        // If Bluetooth is off, enabling is requested with code 1, which onActivityResult handles.
        // Otherwise, when disconnected, a saved address triggers an automatic connect with
        // mode 2, which handleBleData needs to accept 0x5a frames.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        } else if (!app.isConnected()) {
            String savedAddress = preferences_main.getWantConnectMacAddr();
            if (savedAddress != null) {
                Log.i(TAG, "auto connect");
                KeyDiyEntryService.mode = 2;
                // The device is stored on the app object before connecting; the send methods read
                // its address from there.
                app.setDevice(bluetoothAdapter.getRemoteDevice(savedAddress));
                if (app.getService() != null) {
                    app.getService().connect(savedAddress);
                }
            } else {
                Log.i(TAG, "user dont auto connect");
            }
        } else {
            Log.i(TAG, "当前已经连接");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // and the catch absorbs that. Once unregistered, data frames are not handled while paused.
        try {
            /* 注销广播 */
            unregisterReceiver(gattUpdata);
        } catch (Exception e) {

        }
    }

    /**
     * Recycles the skin bitmap and clears the backgrounds that hold decoded images before dropping
     * the view references, then removes this activity from the app object. Under the default
     * layout the image views are null and that block is skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (skinBmp != null) {
            skinBmp.recycle();
            System.gc();
            skinBmp = null;
        }
        if (btn_unlock_iv != null && btn_locks_iv != null && btn_panic_iv != null
                && btn_trunk_iv != null) {
            btn_unlock_iv.setBackgroundResource(0);
            btn_locks_iv.setBackgroundResource(0);
            btn_panic_iv.setBackgroundResource(0);
            btn_trunk_iv.setBackgroundResource(0);
            btn_unlock_iv = null;
            btn_locks_iv = null;
            btn_panic_iv = null;
            btn_trunk_iv = null;
        }
        if (main_ll != null) {
            main_ll = null;
        }
        if (mainback != null) {
            mainback.setBackgroundResource(0);
            mainback = null;
        }

        if (app != null) {
            app.removeActivity(this);
        }
    }
}
