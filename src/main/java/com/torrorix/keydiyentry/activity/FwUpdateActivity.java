/*
 * Runs an over-the-air firmware update for a Bluetooth LE device. It finds the OAD GATT service's
 * control and block characteristics, learns which image slot (A or B) the device runs, downloads
 * the firmware for the other slot over HTTP, and streams it in 16-byte blocks. Control passes
 * through UpdateHandler, which gets numbered messages from the GATT broadcast receiver, the
 * download thread, the Timer-driven BlockSendTask and a timeout Runnable. The shared flag updating
 * gates the flow: the send loop, the back button and the download result all check it. After the
 * last block the code waits up to rebootDelayMs for the device to report a different image type,
 * which counts as success.
 */
package com.torrorix.keydiyentry.activity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.service.KeyDiyEntryService;
import com.torrorix.keydiyentry.util.CommonUtil;
import com.torrorix.keydiyentry.util.KeiDiyConst;
import com.torrorix.keydiyentry.util.NetworkUtils2;
import com.torrorix.keydiyentry.util.ToastUtils;
import com.torrorix.keydiyentry.view.AlertDialogBuilder;
import com.torrorix.keydiyentry.view.HorizontalProgressBarWithNumber;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FwUpdateActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = "FwUpdateActivity";
 
	/**
	 * Upper bound on an image; loadImage reads at most this many bytes into imageBuffer.
	 */
	private static final int BUFFER_SIZE = 256 * 1024; // image size MAX
	private static final int BLOCK_SIZE = 16; // 块大小16字节
	private static final int HEADER_SIZE = 4;
 
	/**
	 * Packets are 18 bytes, with the block index written low byte first.
	 */
	private static final int PACKET_SIZE = 2 + BLOCK_SIZE; // 块编号2字节 + 数据
	private static final int IMAGE_HEADER_SIZE = 8;
 
	/**
	 * With 3 blocks per 110 ms tick, at most 48 image bytes go out per tick; a 1000-byte image
	 * needs 63 writes (62 full blocks plus an 8-byte remainder), so 21 ticks.
	 */
	private static final int TIMER_PERIOD_MS = 11 * 10;
	private static final int BLOCKS_PER_TICK = 3;
 
	private ImageView backButton = null;
	private Button selectButton = null;
	/**
	 * Set while downloading or sending; cleared by resetUpdate, a disconnect, a failed block write
	 * or the end of sending. BlockSendTask stops writing as soon as it is false, and back
	 * navigation is refused while it is true.
	 */
	private boolean updating = false;
	private TextView currentVersionText = null;
	private TextView newVersionText = null;
	private TextView statusText = null;
	private HorizontalProgressBarWithNumber progressBar = null;
	private BluetoothGattService service;
 
	/**
	 * The control characteristic is written with the 0/1 requests and the 12-byte image header,
	 * and notifications are enabled on it; the block characteristic carries the data packets.
	 */
	private BluetoothGattCharacteristic controlCharacteristic = null;
	private BluetoothGattCharacteristic blockCharacteristic = null;
	/**
	 * packetBuffer is reused for every packet, so bytes past a short final chunk keep what the
	 * previous packet held.
	 */
	private final byte[] imageBuffer = new byte[BUFFER_SIZE];
	private final byte[] packetBuffer = new byte[PACKET_SIZE];
	/**
	 * currentImage is filled from the downloaded file's header; newImage is filled from what the
	 * device reports it is running.
	 */
	private FirmwareInfo currentImage = new FirmwareInfo();
	private FirmwareInfo newImage = new FirmwareInfo();
	private Timer timer = null;
	private TransferState transferState = new TransferState();
	private TimerTask sendTask = null;
	/**
	 * Derived in loadImage: the number of full 16-byte blocks, the leftover byte count and the
	 * bytes read; resetUpdate zeroes all three.
	 */
	private int blockCount = 0;
	private int remainderBytes = 0;
	private int imageLength = 0;
	/**
	 * True between the end of sending and the device's next image report; while true, a changed
	 * image type means success.
	 */
	private boolean awaitingVersionChange = false;
	/**
	 * Image type from the device's latest report, the baseline for spotting the switch after
	 * reboot.
	 */
	private Character lastImageType = null;
	private String currentVersion = "";
	private String newVersion = "";
	private String forcible = "";
	private String urlImageA = "";
	private String urlImageB = "";
	/**
	 * Created while the activity is constructed, so messages posted from the download thread and
	 * the Timer thread are handled on that thread.
	 */
	private Handler handler = new UpdateHandler(FwUpdateActivity.this);
	/**
	 * Dispatches by message code: 2 starts sending, 3 rejects a same-slot image, 4 ends sending, 5
	 * shows a byte count, 6 reports success, 7 starts the download, 8 loads it, 9 and 11 report
	 * file or download failure, 10 reports the timeout failure.
	 */
	private static class UpdateHandler extends Handler {
		// 定义对外部类的弱引用
		WeakReference<FwUpdateActivity> activityRef;
		FwUpdateActivity activity;

		public UpdateHandler(FwUpdateActivity activity) {
			// 初始化对象
			activityRef = new WeakReference<FwUpdateActivity>(activity);
			this.activity = activityRef.get();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				activity.startUpdate();
				activity.statusText.setText(activity.getResources().getString(
						R.string.oad_is_working));
				break;
			case 3:
				ToastUtils.show(activity, "Incompatible image, select alternative!");
				break;
			case 4:				
				// Order matters: resetUpdate sets the status to N/A, so the finish text is set
				// after it; the flag is set first so the next device report is compared against
				// lastImageType.
				activity.awaitingVersionChange = true;
				activity.resetUpdate();
				activity.statusText.setText(activity.getResources().getString(
						R.string.oad_send_finish));
				activity.handler.postDelayed(activity.resetRunnable, activity.rebootDelayMs); // report failure if no new image type is seen by then
				break;
			case 5:
				// Skips the text when no image is loaded.
				if (activity.blockCount != 0) {
					activity.statusText.setText("bytes:" + activity.transferState.offset
							+ "/" + activity.imageLength);
				}
				break;
				
			case 6:								
				// Cancels the pending timeout so message 10 does not overwrite the success text.
				activity.handler.removeCallbacks(activity.resetRunnable);
				Log.i(TAG, "升级成功");
				activity.statusText.setText(activity.getResources().getString(
						 R.string.oad_update_success));
                    AlertDialogBuilder builder = new AlertDialogBuilder(activity);
    		        builder.builder()
    		                .setCancelable(false)
    		                .setMessage(activity.getResources().getString(
   		                    R.string.oad_update_success))
    		                .setPositiveButton(activity.getResources().getString(R.string.determine),new OnClickListener() {
    		                    @Override
    		                    public void onClick(View v) {    		                        
    		                    	try {
    		                    		// Unregistered here so no more device reports arrive;
    		                    		// onDestroy repeats the call inside its own try, where the
    		                    		// second attempt throws and is ignored.
    		                    		activity.unregisterReceiver(activity.gattReceiver);
    		                    	} catch (Exception ignore) {
    		                    	}
    		                        activity.setResult(RESULT_CANCELED, new Intent());		                        
    		                        activity.finish();
    		                        activity.overridePendingTransition(R.anim.activity_back,
    		                                R.anim.activity_finish);
    		                    }
    		                }).show();
				break;
			case 10:
				
				activity.statusText.setText(activity.getResources().getString(
						R.string.oad_failed));
				break;
			case 7:

				// Picks the image for the slot the device is not running: a device on A gets the B
				// URL and vice versa. Nothing downloads unless both URLs are non-empty.
				if (NetworkUtils2.isNetworkAvailable(activity)) {
					
					// Set before downloading so a second tap on the button becomes a cancel.
					activity.updating = true;
					activity.updateButtonText();
					activity.statusText.setText(activity.getResources().getString(
							R.string.downing_bin));
					if (activity.newImage.imageType == 'A') {
						if (!activity.urlImageA.equals("")
								&& !activity.urlImageB.equals("")) {
							activity.downloadFirmware(activity.urlImageB);
						}
					} else if (activity.newImage.imageType == 'B') {
						if (!activity.urlImageA.equals("")
								&& !activity.urlImageB.equals("")) {
							activity.downloadFirmware(activity.urlImageA);
						}
					}
				} else {
					ToastUtils.show(activity, activity.getResources().getString(
							R.string.network_not_used));
				}

				break;
			case 8:
				// A cancel during download clears updating, so the finished file is ignored.
				if (activity.updating) {
					Log.i(TAG, "bin文件下载完成，加载");
					activity.statusText.setText(activity.getResources().getString(
							R.string.down_finish));
					try {
						boolean success = activity.loadImage(new File(activity
								.getFilesDir(), "Keydiy_img.bin").toString(), false);
						// Both sides are boxed Characters compared by reference; this acts as a
						// value comparison because autoboxed 'A' and 'B' come from the Character
						// cache. The file must target the slot the device is not running,
						// otherwise message 3.
						boolean useNew = activity.currentImage.imageType != activity.newImage.imageType;

						if (success) {
							if (useNew) {
								activity.handler.sendEmptyMessage(2);
							} else {
								activity.handler.sendEmptyMessage(3);
							}
						}
					} catch (Exception ignored) {
					}
				} else {
					Log.i(TAG, "bin文件下载完成，已经取消。不加载");
				}

				break;
			case 9:
				activity.statusText.setText("File open failed");
				break;
			case 11:
				activity.resetUpdate();
				activity.statusText.setText(activity.getResources().getString(
						R.string.downfailed));
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Time the device has to reboot and report its new image before message 10 reports failure.
	 */
	private int rebootDelayMs = 10000;
	private Runnable resetRunnable = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(10);
		}
	};
	private BroadcastReceiver gattReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			final String action = intent.getAction();
			if (KeyDiyEntryService.ACTION_GATT_CONNECTED.equals(action))
			{

			} else if (KeyDiyEntryService.ACTION_GATT_DISCONNECTED.equals(action))
			{
				// Clearing the flag stops BlockSendTask from writing; the Timer itself keeps
				// running until resetUpdate or onDestroy.
				updating = false;
			} else if (KeyDiyEntryService.ACTION_GATT_SERVICES_DISCOVERED.equals(action))
			{
				
			} else if (KeyDiyEntryService.ACTION_NOTIFY_SUCCESS_OAD.equals(action))
			{

		 
				System.out.println("oad 通知开启成功");
		 
				// One zero byte is written first, then, only if that write succeeded, one byte of
				// value 1; if either write fails the toast is shown.
				byte data[] = new byte[1];
			 
				if (controlCharacteristic != null)
				{
					controlCharacteristic.setValue(data);
					boolean status = false;
					status = app.getService().writeCharacteristicNow(controlCharacteristic);
					if (status)
					{
						byte[] buffer = new byte[1];
						buffer[0] = (byte) 1;
						controlCharacteristic.setValue(buffer);
						status = app.getService().writeCharacteristicNow(controlCharacteristic);
					}
					if (!status)
					{
						ToastUtils.show(FwUpdateActivity.this, "Failed to get target info");
					}
				}
			} else if (KeyDiyEntryService.ACTION_CHARACTERISTIC_CHANGED.equals(action))
			{

			} else if (KeyDiyEntryService.ACTION_CHANGED_OAD.equals(action))
			{ 
				byte buffer[] = intent
						.getByteArrayExtra(KeyDiyEntryService.EXTRA_DATA);
				// Report layout: bytes 0-1 give the version and bytes 2-3 the length, so the
				// buffer must hold at least 4 bytes. The version's low bit picks the slot: 0x0003
				// gives 'B', 0x0002 gives 'A'.
				newImage.version = CommonUtil.buildUint16(buffer[1], buffer[0]);
				newImage.imageType = ((newImage.version & 0x01) == 1) ? 'B'
						: 'A';
				newImage.length = CommonUtil.buildUint16(buffer[3],
						buffer[2]);
				// Before a transfer ends, each report only refreshes the baseline. Afterwards only
				// a change of type posts success, so a report of the old type leaves the timeout
				// to report failure.
				if (!awaitingVersionChange)
				{
					lastImageType = newImage.imageType;
				} else
				{
					if (newImage.imageType != lastImageType)
					{
						lastImageType = newImage.imageType;
						handler.sendEmptyMessage(6);
					}
				}

			} else if (KeyDiyEntryService.ACTION_KEEP_LONG_CONNECT.equals(action))
			{
				// Repeats the characteristic lookup from initView, so this broadcast refreshes
				// both characteristics and enables notifications again.
				if(app.getService()!=null)
				{
					service = app.getService().getServiceByUuid(
							KeiDiyConst.uuidOad);
					
					if (service != null)
					{
						controlCharacteristic = service
								.getCharacteristic(UUID
										.fromString(KeiDiyConst.readCharacteristicUuid));
						blockCharacteristic = service
								.getCharacteristic(UUID
										.fromString(KeiDiyConst.writeCharacteristicUuid));
						if ((controlCharacteristic == null || blockCharacteristic == null))
						{
							
							ToastUtils.show(FwUpdateActivity.this, getResources()
									.getString(R.string.oad_not_available));
						} else
						{
							// Block packets use write without response so the Timer can push
							// several per tick.
							blockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							
							if (app !=null && app.isConnected())
							{
								if (controlCharacteristic!=null)
								{
									app.getService().enableNotification(
											controlCharacteristic,
											true);
								}
							}
						}
					}
					else
					{
						ToastUtils.show(FwUpdateActivity.this, getResources()
								.getString(R.string.oad_not_available));
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags( // 保持屏幕高亮
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingforoad);

		// initView also registers gattReceiver, which onDestroy unregisters.
		initView();
		if (app != null) {
			app.addActivity(this);
		}

	}

	private void initView() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Strings from the launching intent; message 7 chooses between the two URLs by slot.
			currentVersion = extras.getString("current_version");
			newVersion = extras.getString("newFirmwareVersion");
			forcible = extras.getString("forcible");
			urlImageA = extras.getString("newURL_Image_A");
			urlImageB = extras.getString("newURL_Image_B");

		}

		backButton = (ImageView) findViewById(R.id.backid);
		selectButton = (Button) findViewById(R.id.select_fw_file);
		currentVersionText = (TextView) findViewById(R.id.current_firversion);
		newVersionText = (TextView) findViewById(R.id.new_firversion);
		statusText = (TextView) findViewById(R.id.tw_info);
		progressBar = (HorizontalProgressBarWithNumber) findViewById(R.id.updateprogress);

		backButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);
		currentVersionText.setText(currentVersion + "");
		newVersionText.setText(newVersion + "");
		// Registered before the GATT lookup below, so the receiver is in place when that lookup
		// enables notifications.
		registerReceiver(gattReceiver, buildIntentFilter());
		if (app!=null&&app.isConnected()) {
			if(app.getService()!=null)
			{
				service = app.getService().getServiceByUuid(
						KeiDiyConst.uuidOad);
				
				if (service != null)
				{
					controlCharacteristic = service
							.getCharacteristic(UUID
									.fromString(KeiDiyConst.readCharacteristicUuid));
					blockCharacteristic = service
							.getCharacteristic(UUID
									.fromString(KeiDiyConst.writeCharacteristicUuid));
					if ((controlCharacteristic == null || blockCharacteristic == null))
					{
						ToastUtils.show(FwUpdateActivity.this, getResources()
								.getString(R.string.oad_not_available));
					} else
					{
						blockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						
						if (app!=null && app.isConnected())
						{
							if (controlCharacteristic!=null)
							{
								app.getService().enableNotification(
										controlCharacteristic,
										true);
							}
						} else
						{
							ToastUtils.show(FwUpdateActivity.this, getResources()
									.getString(R.string.not_connected));
						}
					}
				}
				else
				{
					ToastUtils.show(FwUpdateActivity.this, getResources()
							.getString(R.string.oad_not_available));
				}
			}

			

		} else {
			ToastUtils.show(FwUpdateActivity.this, getResources().getString(
					R.string.not_connected));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			if (updating) {
				// 升级过程中
				ToastUtils.show(FwUpdateActivity.this, this.getResources()
						.getString(R.string.prog_ogoing));
			}
			else
			{
				 setResult(RESULT_CANCELED, new Intent());		                        
				 finish();
				 overridePendingTransition(R.anim.activity_back,
						 R.anim.activity_finish);
			}
			
			
			break;
		case R.id.select_fw_file:
			// newImage.imageType stays null until the device has sent an image report, so nothing
			// starts before that; while updating, the same button cancels.
			if (service != null && newImage.imageType != null) {
				if (updating) {
					resetUpdate();
				} else {
					handler.sendEmptyMessage(7);
				}
			} else {
				ToastUtils.show(FwUpdateActivity.this, getResources().getString(
						R.string.oad_not_available));
				return;
			}
			break;
		}
	}

	private void startUpdate() {
		awaitingVersionChange = false;
		updating = true;
		updateButtonText();
		// Send the image header: version, length and image id
		byte[] params = new byte[HEADER_SIZE + 8];
		params[0] = CommonUtil.loUint16(currentImage.version);
		params[1] = CommonUtil.hiUint16(currentImage.version);
		params[2] = CommonUtil.loUint16(currentImage.length);
		params[3] = CommonUtil.hiUint16(currentImage.length);		
		System.arraycopy(currentImage.imageId, 0, params, 4, 4);
		if (controlCharacteristic != null) {
			controlCharacteristic.setValue(params);
			if(app!=null&&app.getService()!=null)
			{
				app.getService().writeCharacteristic(
						controlCharacteristic);
			}
			
			
		}

		// Restarts the block index and offset at zero so the first packet carries index 0.
		transferState.reset();

		// Cancels any earlier Timer so two send tasks never run at once.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		sendTask = new BlockSendTask();
		// The first tick runs at once; scheduleAtFixedRate keeps the 110 ms cadence even when a
		// tick runs late.
		timer.scheduleAtFixedRate(sendTask, 0, TIMER_PERIOD_MS);
	}

	/**
	 * Stops sending and returns the UI to idle. It serves as the button's cancel and also runs
	 * after sending ends. A cancelled Timer cannot be reused, so startUpdate always creates a new
	 * one.
	 */
	private void resetUpdate() {
		blockCount = 0;
		remainderBytes = 0;
		imageLength = 0;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (sendTask != null) {
			sendTask.cancel();
			sendTask = null;
		}
		updating = false;
		statusText.setText("N/A");
		progressBar.setProgress(0);
		updateButtonText();

	}

	/**
	 * Called up to three times per tick on the Timer's thread, sending one packet per call. Full
	 * blocks go first, then one short remainder packet; finishing posts message 4 and clears
	 * updating, which ends the tick loop.
	 */
	private void sendNextBlock() {
		boolean status = false;
		if (transferState.blockIndex < blockCount) {

			packetBuffer[0] = CommonUtil.loUint16(transferState.blockIndex);
			packetBuffer[1] = CommonUtil.hiUint16(transferState.blockIndex);
			System.arraycopy(imageBuffer, transferState.offset, packetBuffer, 2,
					BLOCK_SIZE);
			if (blockCharacteristic != null) {
				blockCharacteristic.setValue(packetBuffer);
				status = app.getService().writeCharacteristicNow(
						blockCharacteristic);
			}

			// Only a successful write advances. A failure clears updating, so sending stops at
			// this block. Progress example: blockIndex 31 of 62 gives 31*100/62 = 50.
			if (status) {
				transferState.blockIndex++;
				transferState.offset += BLOCK_SIZE;
				if (blockCount != 0) {
					progressBar.setProgress(transferState.blockIndex * 100
							/ blockCount);
				}
			} else {
				updating = false;
			}
		} else if (remainderBytes > 0) {
			Log.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>0");
			packetBuffer[0] = CommonUtil.loUint16(transferState.blockIndex);
			packetBuffer[1] = CommonUtil.hiUint16(transferState.blockIndex);
			System.arraycopy(imageBuffer, imageLength - remainderBytes,
					packetBuffer, 2, remainderBytes);
			if (blockCharacteristic != null) {
				blockCharacteristic.setValue(packetBuffer);
				status = app.getService().writeCharacteristicNow(
						blockCharacteristic);
			}
			if (status) {

				progressBar.setProgress(100);
				handler.sendEmptyMessage(4);
				updating = false;

			}
		} else {
			Log.i(TAG, "========================0");
			updating = false;
			progressBar.setProgress(100);
			handler.sendEmptyMessage(4);
		}

	}

	/**
	 * Runs on a new thread and saves the response body to Keydiy_img.bin in the app files
	 * directory, replacing any earlier file. It posts 8 on success, or 11 on an HTTP or I/O
	 * failure, including a non-200 status.
	 */
	private void downloadFirmware(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				int fileSize = 0;
				int current = 0;
				OutputStream output = null;
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);

				try {
					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() != 200) {
						throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
					}
					HttpEntity entity = response.getEntity();
					fileSize = (int) entity.getContentLength();
					InputStream is = entity.getContent();
					if (is != null) {
						File file = new File(getFilesDir(), "Keydiy_img.bin");
						output = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int ch = 0;
						while ((ch = is.read(buffer)) != -1) {
							output.write(buffer, 0, ch);
							current += ch;
						}
					}
					output.flush();
					if (output != null) {
						output.close();
					}

					// Posted only after the file is closed, so loadImage reads the complete file.
					handler.sendEmptyMessage(8);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(11);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(11);
				} finally {
					try {
						if (output != null) {
							output.close();
						}
					} catch (IOException ignored) {
					}
				}
			}
		}).start();
	}

	/**
	 * Reads the file, or an asset when inAssets is true, into imageBuffer with one read call
	 * capped at 256 KB. It then parses the header: version at bytes 4-5, length at 6-7, image id
	 * at 8-11, and the slot from the version's low bit as in the device report.
	 */
	private boolean loadImage(String filename, boolean inAssets) {
		InputStream stream = null;
		try {
			// Load the image
			if (inAssets) {
				stream = getAssets().open(filename);
			} else {
				File targetFile = new File(filename);
				stream = new FileInputStream(targetFile);
			}
			imageLength = stream.read(imageBuffer, 0, imageBuffer.length);
		} catch (IOException ioe) {
			System.out.println("File open failed: " + filename + "\n");
			// Message 9 shows the failure; the caller also gets false.
			handler.sendEmptyMessage(9);
			return false;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ignored) {
			}
		}
		// Fill out currentImage with info from image file
		currentImage.version = CommonUtil.buildUint16(imageBuffer[5], imageBuffer[4]);
		currentImage.length = CommonUtil.buildUint16(imageBuffer[7], imageBuffer[6]);
		currentImage.imageType = (currentImage.version & 0x01) == 1 ? 'B' : 'A';
											
		System.arraycopy(imageBuffer, HEADER_SIZE+4, currentImage.imageId, 0, 4);
		// Example: a 1000-byte file gives 62 blocks and 8 remainder bytes. An empty file makes
		// read return -1, giving 0 blocks and a remainder of -1.
		blockCount = imageLength / BLOCK_SIZE;
		remainderBytes = imageLength % BLOCK_SIZE;
		Log.i(TAG, "ota_explode_number:" + blockCount + ",leave:"
				+ remainderBytes);
		return true;
	}

	/**
	 * Runs on the Timer's thread and re-checks updating before each send, so a failure or finish
	 * partway through a tick stops the rest.
	 */
	private class BlockSendTask extends TimerTask {
		@Override
		public void run() {

			if (updating) {
				int i = 0;
				while (i < BLOCKS_PER_TICK && updating) {
					sendNextBlock();
					i++;
				}
			}
		}
	}

	/**
	 * Progress of one transfer: the byte offset into imageBuffer and the index of the next block.
	 * A short index holds all 16384 blocks of a full 256 KB image.
	 */
	private class TransferState {
		int offset = 0;
		short blockIndex = 0;
		short totalBlocks = 0;
		int spare = 0;

		void reset() {
			offset = 0;
			blockIndex = 0;
			spare = 0;
			// totalBlocks is the header length divided by 4; sendNextBlock stops on blockCount,
			// not on this value.
			totalBlocks = (short) (currentImage.length / 4);
		}

	}

	/**
	 * Header fields of an image; imageType stays null until set, which onClick uses to tell
	 * whether the device has reported.
	 */
	private class FirmwareInfo {
		short version;
		short length;
		Character imageType;
		byte[] imageId = new byte[4];
		}
	
	

	/**
	 * The text follows updating, since the same button starts and cancels.
	 */
	private void updateButtonText() {
		if (updating) {
			selectButton.setText(getResources().getString(R.string.cancel));
		} else {
			selectButton.setText(getResources().getString(
					R.string.select_fw_file));
		}
	}

	/**
	 * Actions gattReceiver handles; connect, services-discovered and characteristic-changed are
	 * registered but do nothing there.
	 */
	private IntentFilter buildIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(KeyDiyEntryService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(KeyDiyEntryService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(KeyDiyEntryService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(KeyDiyEntryService.ACTION_NOTIFY_SUCCESS_OAD);
		intentFilter.addAction(KeyDiyEntryService.ACTION_CHARACTERISTIC_CHANGED);
		intentFilter.addAction(KeyDiyEntryService.ACTION_CHANGED_OAD);
		intentFilter.addAction(KeyDiyEntryService.ACTION_KEEP_LONG_CONNECT);

		return intentFilter;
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
	public void onBackPressed() {
		// Back is refused while downloading or sending.
		if (updating) {
			// 升级过程中
			ToastUtils.show(FwUpdateActivity.this, this.getResources()
					.getString(R.string.prog_ogoing));
		}
		else
		{
			super.onBackPressed();
			setResult(RESULT_CANCELED, new Intent());		                        
            finish();
            overridePendingTransition(R.anim.activity_back,
                    R.anim.activity_finish);
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cleared before cancelling so a tick already running sends no more packets.
		updating = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (sendTask != null) {
			sendTask.cancel();
			sendTask = null;
		}
		// May already have been unregistered by the success dialog, in which case the exception is
		// ignored.
		try {
			unregisterReceiver(gattReceiver);
		} catch (Exception ignore) {
		}
		if(handler!=null)
		{
			// Drops a pending timeout so message 10 is not posted after the activity is gone.
			handler.removeCallbacks(resetRunnable);
		}
		
		if(app!=null)
		app.removeActivity(this);
	}
}
