/*
 * Lets the user choose, separately for unlock and lock, between a default sound and a short voice
 * recording, and turn the sound on or off. A touch listener on the hold-to-record button drives
 * capture. Pressing starts a MediaRecorder that writes into the chosen directory, releasing
 * finishes the take, and a cancelled gesture deletes its file. A background thread samples
 * amplitude every 200 ms and stops the take at four seconds. The thread and the touch listener
 * reach the UI through one Handler, which also staggers three indicator lights and resizes a
 * volume bar. The button does nothing until a "recording" sheet item sets recordDir, and finished
 * takes are written to settings and can be played back.
 */
package com.torrorix.keydiyentry.activity;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.util.Constants2;
import com.torrorix.keydiyentry.util.ToastUtils;
import com.torrorix.keydiyentry.view.ActionSheetDialog;
import com.torrorix.keydiyentry.view.ActionSheetDialog.OnSheetItemClickListener;
import com.torrorix.keydiyentry.view.ActionSheetDialog.SheetItemColor;
import com.torrorix.keydiyentry.view.SwitchButton;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingForRecordActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Handler codes that reveal the three indicator lights; codes 3, 4 and 5 are used as bare
	 * numbers for hiding the lights, stopping at the time limit and updating the volume bar.
	 */
	private static final int msgShowLight1 = 0;
	private static final int msgShowLight2 = 1;
	private static final int msgShowLight3 = 2;
	/**
	 * Longest take in milliseconds, checked by the polling thread to stop the take and by
	 * finishRecording to choose the "too long" message.
	 */
	private static final int maxRecordMillis = 4000;
	private ImageView backView = null;
	private SwitchButton voiceSwitch = null;
	private RelativeLayout unlockSoundLayout = null;
	private RelativeLayout lockSoundLayout = null;
	private TextView unlockSoundTypeText = null;
	private TextView lockSoundTypeText = null;
	private Button keepHoldRecordButton = null;
	private Button auditionButton = null;

	/**
	 * Directory for the next take. It stays null until a "recording" sheet item sets it to the
	 * unlock or lock directory, and while it is null the touch listener ignores every event.
	 */
	private String recordDir = null;
	/**
	 * Full path of the latest take, rebuilt on every press; cancelRecording deletes it,
	 * finishRecording stores it in settings and the audition button plays it.
	 */
	private String recordPath = null;
	private MediaPlayer player = null;

	private TextView recordHelpText = null;

	// 0: idle/cancelled, 1: recording, 2: finished
	private int recordState = 0;
	private ImageView recordLight1 = null;
	private ImageView recordLight2 = null;
	private ImageView recordLight3 = null;
	private RelativeLayout recordLayout = null;
	private ImageView volumeView = null;
	private Animation animLight1;
	private Animation animLight2;
	private Animation animLight3;

	private MediaRecorder recorder;
	/**
	 * True from startMediaRecorder until stopMediaRecorder; the release and cancel branches only
	 * touch the recorder while it is set.
	 */
	private boolean isRecording = false;
	/**
	 * Set by startRecording and compared against maxRecordMillis from both the polling thread and
	 * finishRecording.
	 */
	private long recordStartTime;
	/**
	 * Last amplitude sampled by the polling thread and read by the handler's case 5.
	 */
	private double volume;
	/**
	 * Pixel heights for one step of the volume bar and for its top, computed from dp in initView.
	 */
	private int unitVolumeHeight;
	private int maxVolumeHeight;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case msgShowLight1:
				// Each light is shown only while still recording, so delayed light messages that
				// arrive after a release or cancel do nothing.
				if (recordState == 1) {
					recordLight1.setVisibility(View.VISIBLE);
					animLight1 = AnimationUtils.loadAnimation(
							SettingForRecordActivity.this, R.anim.voice_anim);
					recordLight1.setAnimation(animLight1);
					animLight1.startNow();
				}
				break;
			case msgShowLight2:
				if (recordState == 1) {
					recordLight2.setVisibility(View.VISIBLE);
					animLight2 = AnimationUtils.loadAnimation(
							SettingForRecordActivity.this, R.anim.voice_anim);
					recordLight2.setAnimation(animLight2);
					animLight2.startNow();
				}
				break;
			case msgShowLight3:
				if (recordState == 1) {
					recordLight3.setVisibility(View.VISIBLE);
					animLight3 = AnimationUtils.loadAnimation(
							SettingForRecordActivity.this, R.anim.voice_anim);
					recordLight3.setAnimation(animLight3);
					animLight3.startNow();
				}
				break;
			case 3:
				// The null checks skip a light whose animation has never been loaded.
				if (animLight1 != null) {
					recordLight1.clearAnimation();
					animLight1.cancel();
					recordLight1.setVisibility(View.GONE);
				}
				if (animLight2 != null) {
					recordLight2.clearAnimation();
					animLight2.cancel();
					recordLight2.setVisibility(View.GONE);
				}
				if (animLight3 != null) {
					recordLight3.clearAnimation();
					animLight3.cancel();
					recordLight3.setVisibility(View.GONE);
				}
				break;
			case 4:
				// The state check makes the time-limit stop run once. Afterwards recordState is 2,
				// so repeated 4 messages and the later finger release do not stop the recorder
				// again.
				if (recordState == 1) {
					recordState = 2;
					stopLightAnimations();
					finishRecording();
				}
				break;
			case 5:
				// map the recorder's amplitude to the height of the volume bar
				ViewGroup.LayoutParams params = volumeView.getLayoutParams();
				// Steps roughly double up to 3200 and then widen in fixed bands. For example, an
				// amplitude of 600 falls in the 400–800 band and gives 3 × unitVolumeHeight, and
				// anything above 28000 gives maxVolumeHeight.
				if (volume < 200.0) {
					params.height = unitVolumeHeight;
				} else if (volume > 200.0 && volume < 400.0) {
					params.height = 2 * unitVolumeHeight;
				} else if (volume > 400.0 && volume < 800.0) {
					params.height = 3 * unitVolumeHeight;
				} else if (volume > 800.0 && volume < 1600.0) {
					params.height = 4 * unitVolumeHeight;
				} else if (volume > 1600.0 && volume < 3200.0) {
					params.height = 5 * unitVolumeHeight;
				} else if (volume > 3200.0 && volume < 5000.0) {
					params.height = 6 * unitVolumeHeight;
				} else if (volume > 5000.0 && volume < 7000.0) {
					params.height = 7 * unitVolumeHeight;
				} else if (volume > 7000.0 && volume < 10000.0) {
					params.height = 8 * unitVolumeHeight;
				} else if (volume > 10000.0 && volume < 14000.0) {
					params.height = 9 * unitVolumeHeight;
				} else if (volume > 14000.0 && volume < 17000.0) {
					params.height = 10 * unitVolumeHeight;
				} else if (volume > 17000.0 && volume < 20000.0) {
					params.height = 11 * unitVolumeHeight;
				} else if (volume > 20000.0 && volume < 24000.0) {
					params.height = 12 * unitVolumeHeight;
				} else if (volume > 24000.0 && volume < 28000.0) {
					params.height = 13 * unitVolumeHeight;
				} else if (volume > 28000.0) {
					params.height = maxVolumeHeight;
				}
				volumeView.setLayoutParams(params);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingforrecord);
		initView();
		// Registers with the application's activity list; onDestroy removes it again.
		if (app != null) {
			app.addActivity(this);
		}
	}

	private void initView() {
		backView = (ImageView) findViewById(R.id.backid);
		voiceSwitch = (SwitchButton) findViewById(R.id.switchbt_voice);
		unlockSoundLayout = (RelativeLayout) findViewById(R.id.unlock_sound_rl);
		lockSoundLayout = (RelativeLayout) findViewById(R.id.lock_sound_rl);
		unlockSoundTypeText = (TextView) findViewById(R.id.unlock_sound_type_tv);
		lockSoundTypeText = (TextView) findViewById(R.id.lock_sound_type_rl);
		keepHoldRecordButton = (Button) findViewById(R.id.keep_hold_recode_btn);
		auditionButton = (Button) findViewById(R.id.audition_btn);
		recordHelpText = (TextView) findViewById(R.id.record_help);
		recordLight1 = (ImageView) findViewById(R.id.voice_recordinglight_1);
		recordLight2 = (ImageView) findViewById(R.id.voice_recordinglight_2);
		recordLight3 = (ImageView) findViewById(R.id.voice_recordinglight_3);
		recordLayout = (RelativeLayout) findViewById(R.id.voice_record_layout);
		volumeView = (ImageView) findViewById(R.id.voice_recording_volume);
		backView.setOnClickListener(this);
		voiceSwitch.setOnCheckedChangeListener(this);
		unlockSoundLayout.setOnClickListener(this);
		lockSoundLayout.setOnClickListener(this);
		keepHoldRecordButton.setOnClickListener(this);
		auditionButton.setOnClickListener(this);
		// applyDimension converts dp to pixels and the cast truncates. On a display with density
		// 2.0, 4.5 dp becomes 9 px and 65 dp becomes 130 px.
		unitVolumeHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4.5f, getResources()
						.getDisplayMetrics());
		maxVolumeHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 65f, getResources()
						.getDisplayMetrics());
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {// 判断sd卡是否存在
			// Each directory is created one level at a time with mkdir, the app folder first.
			File dirPath = new File(Environment.getExternalStorageDirectory()
					+ "/KeyDiyEntry/");
			if (!dirPath.exists()) {
				dirPath.mkdir();
			}
			File dirPathUnlock = new File(Constants2.unlockDirPath);
			if (!dirPathUnlock.exists()) {
				dirPathUnlock.mkdir();
			}
			File dirPathLock = new File(Constants2.lockDirPath);
			if (!dirPathLock.exists()) {
				dirPathLock.mkdir();
			}
		} else {
			ToastUtils.show(SettingForRecordActivity.this, getResources()
					.getString(R.string.sd_error));
			// finish only takes effect after onCreate returns, so the rest of initView still runs.
			finish();
		}
		// The recording touch listener is attached only when settings exists.
		if (settings != null) {
			if (settings.isOpenCloseSound()) {
				voiceSwitch.setChecked(true);
			} else {
				voiceSwitch.setChecked(false);
			}
			if (settings.getMyUnlockSoundType() == 1) {
				unlockSoundTypeText.setText(getResources().getString(
						R.string.default_sound));
			} else {
				unlockSoundTypeText.setText(getResources().getString(
						R.string.recording));
			}
			if (settings.getMyLockSoundType() == 1) {
				lockSoundTypeText.setText(getResources().getString(
						R.string.default_sound));
			} else {
				lockSoundTypeText.setText(getResources().getString(
						R.string.recording));
			}
			keepHoldRecordButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (recordDir != null) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// State goes to 1 before the lights and the polling thread start,
							// because both check it.
							recordState = 1;
							recordLayout.setVisibility(View.VISIBLE);
							// The file name is the press time from formatTime plus an .mp3 suffix,
							// so two presses within the same second produce the same path.
							recordPath = recordDir
									+ "/"
									+ (formatTime(System.currentTimeMillis()))
									+ (".mp3");
							startLightAnimations();
							startRecording();
							// poll the volume while recording and stop once the time limit is reached
							new Thread(new Runnable() {
								@Override
								public void run() {
									while (recordState == 1) {
										// After four seconds the thread posts message 4 without
										// sleeping until the handler moves the state to 2.
										if (System.currentTimeMillis()
												- recordStartTime >= maxRecordMillis) {
											handler.sendEmptyMessage(4);
											continue;
										}
										try {
											Thread.sleep(200);
											// Rechecked after the sleep so no sample is taken once
											// the press has ended.
											if (recordState == 1) {
												volume = getAmplitude();
												handler.sendEmptyMessage(5);
											}
										} catch (Exception e) {
										}
									}
								}
							}).start();
							break;
						case MotionEvent.ACTION_CANCEL:
							// A cancel arrives when the gesture is taken from the button, for
							// example by a parent view; the take is stopped and its file deleted.
							recordState = 0;
							if (isRecording) {
								stopLightAnimations();
								cancelRecording();
							}
							break;
						case MotionEvent.ACTION_UP:
							// Setting state 2 ends the polling loop and blocks any light messages
							// still queued.
							recordState = 2;
							if (isRecording) {
								stopLightAnimations();
								finishRecording();
							}
							// Collapses the volume bar that case 5 had been resizing.
							ViewGroup.LayoutParams params = volumeView.getLayoutParams();
							params.height = 0;
							volumeView.setLayoutParams(params);
							break;
						default:
							break;
						}
					}
					// Returning false lets the button also run its normal click handling for these
					// events.
					return false;
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backid:
			finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			break;
		case R.id.audition_btn:
			// Plays the last take from its path; nothing happens before a take path exists.
			if (recordDir != null && recordPath != null) {
				try {
					player = new MediaPlayer();
					player.setDataSource(recordPath);
					player.prepare();
					player.setLooping(false);
					player.start();
				} catch (Exception e) {
					// When setup fails, the player is released and nulled, so no completion
					// listener is attached.
					if (player != null) {
						player.release();
						player = null;
					}
				}
				if (player != null) {
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Releases the player once playback ends.
							mp.reset();
							mp.release();
						}
					});
				}
			}
			break;
		case R.id.unlock_sound_rl:
			new ActionSheetDialog(SettingForRecordActivity.this).builder().setCancelable(true)
					.setCanceledOnTouchOutside(true)
					.setTitle(getResources().getString(R.string.unlock_sound_type))
					.addSheetItem(getResources().getString(R.string.default_sound),
							SheetItemColor.Blue,
							new OnSheetItemClickListener() {
								@Override
								public void onSheetItemClick(int which) {
									// Choosing default stores type 1 and hides every recording
									// control; choosing recording changes no setting until a take
									// finishes.
									if (settings != null) {
										settings.setMyUnlockSoundType(1);
									}
									auditionButton.setVisibility(View.GONE);
									keepHoldRecordButton
											.setVisibility(View.GONE);
									recordHelpText.setVisibility(View.GONE);
									recordLayout.setVisibility(View.GONE);
									unlockSoundTypeText.setText(getResources()
											.getString(R.string.default_sound));
								}
							})
					.addSheetItem(getResources().getString(R.string.recording),
							SheetItemColor.Blue,
							new OnSheetItemClickListener() {
								@Override
								public void onSheetItemClick(int which) {
									// finishRecording compares this value by equality to decide
									// which side's settings to update.
									recordDir = Constants2.unlockDirPath;
									keepHoldRecordButton
											.setVisibility(View.VISIBLE);
									auditionButton.setVisibility(View.GONE);
									recordHelpText.setVisibility(View.VISIBLE);
									recordLayout.setVisibility(View.GONE);
								}
							}).show();
			break;
		case R.id.lock_sound_rl:
			new ActionSheetDialog(SettingForRecordActivity.this).builder().setCancelable(true)
					.setCanceledOnTouchOutside(true)
					.setTitle(getResources().getString(R.string.lock_sound_type))
					.addSheetItem(getResources().getString(R.string.default_sound),
							SheetItemColor.Blue,
							new OnSheetItemClickListener() {
								@Override
								public void onSheetItemClick(int which) {
									if (settings != null) {
										settings.setMyLockSoundType(1);
									}
									lockSoundTypeText.setText(getResources()
											.getString(R.string.default_sound));
									keepHoldRecordButton
											.setVisibility(View.GONE);
									auditionButton.setVisibility(View.GONE);
									recordHelpText.setVisibility(View.GONE);
									recordLayout.setVisibility(View.GONE);
								}
							})
					.addSheetItem(getResources().getString(R.string.recording),
							SheetItemColor.Blue,
							new OnSheetItemClickListener() {
								@Override
								public void onSheetItemClick(int which) {
									recordDir = Constants2.lockDirPath;
									keepHoldRecordButton
											.setVisibility(View.VISIBLE);
									auditionButton.setVisibility(View.GONE);
									recordHelpText.setVisibility(View.VISIBLE);
									recordLayout.setVisibility(View.GONE);
								}
							}).show();
			break;
		default:
			break;
		}
	}

	// 开关点击
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.switchbt_voice:
			// Mirrors the switch state into settings on every change.
			if (voiceSwitch.isChecked()) {
				settings.setOpenCloseSound(true);
			} else {
				settings.setOpenCloseSound(false);
			}
			break;
		default:
			break;
		}
	}

	private void startRecording() {
		// The start time is taken before the recorder is prepared, so the four-second limit
		// includes setup time.
		recordStartTime = System.currentTimeMillis();
		startMediaRecorder();
	}

	private void finishRecording() {
		boolean recorded = stopMediaRecorder();
		// A recording that could not be stopped (its start failed, or it was too short) is not
		// kept. One stopped by the time limit gets the "too long" message. One released earlier
		// gets the normal finish message.
		if (!recorded) {
			ToastUtils.show(SettingForRecordActivity.this,
					getResources().getString(R.string.record_start_error));
		} else if (System.currentTimeMillis() - recordStartTime >= maxRecordMillis) {
			ToastUtils.show(SettingForRecordActivity.this,
					getResources().getString(R.string.time_too_long));
		} else {
			ToastUtils.show(SettingForRecordActivity.this,
					getResources().getString(R.string.finish_recording));
		}
		// The record controls are hidden in every case, and playback is offered only when the take
		// was kept.
		keepHoldRecordButton.setVisibility(View.GONE);
		auditionButton.setVisibility(recorded ? View.VISIBLE : View.GONE);
		recordHelpText.setVisibility(View.GONE);
		recordLayout.setVisibility(View.GONE);
		// Sound type 2 plus the file path marks the recorded sound for whichever side recordDir
		// selects.
		if (recorded && recordDir != null) {
			if (recordDir.equals(Constants2.unlockDirPath)) {
				if (settings != null) {
					settings.setMyUnlockSoundType(2);
					settings.setMyUnlockSoundName(recordPath);
				}
				unlockSoundTypeText.setText(getResources().getString(
						R.string.recording));
			} else if (recordDir.equals(Constants2.lockDirPath)) {
				if (settings != null) {
					settings.setMyLockSoundType(2);
					settings.setMyLockSoundName(recordPath);
				}
				lockSoundTypeText.setText(getResources().getString(
						R.string.recording));
			}
		}
	}

	private void cancelRecording() {
		// The stop result is ignored, and the file at recordPath is deleted even if the take never
		// started.
		stopMediaRecorder();
		ToastUtils.show(SettingForRecordActivity.this,
				getResources().getString(R.string.cancel_recording));
		File audioFile = new File(recordPath);
		audioFile.delete();
	}

	private void startMediaRecorder() {
		System.out.println("PATH_FILENAME:" + recordPath);
		if (recordPath == null) {
			return;
		}
		// The flag is set before prepare, so it stays true if prepare or start throws. The later
		// stop then throws, and finishRecording reports failure.
		isRecording = true;
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// Audio is AMR narrowband in the platform's default container.
		recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(recordPath);
		try {
			recorder.prepare();
			recorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			ToastUtils.show(SettingForRecordActivity.this,
					getResources().getString(R.string.record_start_error));
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtils.show(SettingForRecordActivity.this,
					getResources().getString(R.string.record_start_error));
		}
	}

	private boolean stopMediaRecorder() {
		// The flag is cleared first. Returns false when stopping throws; the recorder is released
		// either way.
		isRecording = false;
		try {
			if (recorder != null) {
				recorder.stop();
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
		}
		return true;
	}

	public double getAmplitude() {
		if (recorder != null) {
			// getMaxAmplitude returns the peak since its previous call, so each 200 ms sample
			// covers only the interval since the last one; without a recorder the result is 0.
			return recorder.getMaxAmplitude();
		}
		return 0;
	}

	/**
	 * 开始动画
	 */
	private void startLightAnimations() {
		// Lights appear 0, 1 and 2 seconds after the press, and each message rechecks recordState
		// when it runs.
		handler.sendEmptyMessageDelayed(msgShowLight1, 0);
		handler.sendEmptyMessageDelayed(msgShowLight2, 1 * 1000);
		handler.sendEmptyMessageDelayed(msgShowLight3, 2 * 1000);
	}

	/**
	 * 停止动画
	 */
	private void stopLightAnimations() {
		// Hiding is queued through the handler behind light messages already due. Later delayed
		// ones are skipped by their own recordState check.
		handler.sendEmptyMessage(3);
	}

	private String formatTime(long timestamp) {
		Date date = new Date(timestamp);
		String str = "123";
		try {
			// Hyphens replace colons so the formatted time can be used directly in a file name.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd hh-mm-ss", Locale.getDefault());
			str = dateFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the screen to the analytics agent, paired with the call in onPause.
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
		finish();
		// Applies the same closing transition as the back icon in onClick.
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Drops pending light, stop and volume messages so none reach the views after
			// destruction.
			handler.removeMessages(msgShowLight1);
			handler.removeMessages(msgShowLight2);
			handler.removeMessages(msgShowLight3);
			handler.removeMessages(3);
			handler.removeMessages(4);
			handler.removeMessages(5);
		}
		try {
			if (player != null) {
				player.release();
				player = null;
			}
		} catch (Exception e) {

		}
		if (app != null) {
			app.removeActivity(this);
		}
	}
}
