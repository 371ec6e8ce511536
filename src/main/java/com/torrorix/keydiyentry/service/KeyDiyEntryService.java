/*
 * Runs as a sticky foreground Android service that holds one BLE GATT link to a key module, drives
 * a byte-level handshake over one notify and one write characteristic, and turns the module's
 * replies into toasts, sounds, vibration and reconnects. Control runs connect, then service
 * discovery, then the notification descriptor write, then a first packet chosen by the static mode
 * (1 sends a challenge, 2 a paired-check command); after that every notification goes through
 * handleReceivedData, which branches on its first byte. Toasts and reconnects are routed as
 * numbered messages to ServiceHandler, built on the thread that created the service. Screen on/off
 * broadcasts and shake events feed the same unlock (16) and lock (17) messages, with the static
 * carOpened flag choosing between them.
 */
package com.torrorix.keydiyentry.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.activity.MainControlActivity;
import com.torrorix.keydiyentry.application.MApplication;
import com.torrorix.keydiyentry.shake.ShakeDetector;
import com.torrorix.keydiyentry.storage.AppPreferences;
import com.torrorix.keydiyentry.storage.CarPreferences;
import com.torrorix.keydiyentry.storage.DeviceDatabase;
import com.torrorix.keydiyentry.util.AesUtil;
import com.torrorix.keydiyentry.util.CommonUtil;
import com.torrorix.keydiyentry.util.Constants2;
import com.torrorix.keydiyentry.util.PacketBuilder;
import com.torrorix.keydiyentry.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class KeyDiyEntryService extends Service implements ShakeDetector.OnShakeListener
{
	private final static String TAG = "KeyDiyService";
	/**
	 * True only between scanLeDevice(true, ...) and the first stop, so scanStopTask calls
	 * stopLeScan only for a scan that is still running.
	 */
	private boolean scanning = false;
	
        /**
	 * Manages BLE connections to a GATT server
	 */
	public BluetoothGatt gatt = null;
	/**
	 * Handshake state shared by the callbacks and the handler: 1 sends a challenge after
	 * notifications are on and answers the pairing replies; 2 sends the paired-check command and
	 * is the only mode in which the periodic, screen-on and after-disconnect reconnects fire; 3 is
	 * set when a mode-2 check answers 0x5a/0x00; 0 is set by message 10.
	 */
	public static int mode = 0;		
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGattService keyService = null;
	private BluetoothGattCharacteristic writeChar = null;
	private BluetoothGattCharacteristic notifyChar = null;
	private PacketBuilder packetBuilder = null;				
	private MApplication app;	
	/**
	 * The last challenge packet sent in mode 1; the 0x5b reply is checked against its bytes 1..16,
	 * and that branch is skipped while this is null.
	 */
	private byte[] challenge = null;
	/**
	 * Name bytes, capped at 40, that PacketSendTask sends in 17-byte slices when they do not fit
	 * in one data packet.
	 */
	private byte[] pendingData = null;
	private Vibrator vibrator = null;	
	/**
	 * Index of the next full 17-byte slice of pendingData; reset by resetSendState and incremented
	 * after each full packet.
	 */
	private int packetIndex = 0;
	private Timer timer = null;	
	private TimerTask sendTask = null;	
	private Handler handler = new ServiceHandler(this);
	private AppPreferences userSettings = null;
	private DeviceDatabase deviceStore = null;	
	/**
	 * Partial wake lock taken when the screen turns off and released when it turns on. onCreate
	 * makes it non-reference-counted, so one release undoes any number of acquires.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private PowerManager powerManager = null;
	private ShakeDetector shakeDetector = null;
	/**
	 * Set by message 16 just before the unlock frame is sent; the next 0x55/0x01 reply clears it
	 * and counts toward unlockRetries.
	 */
	private boolean unlockPending = false;	
	/**
	 * Counts confirmed unlocks that followed a pending unlock since the last disconnect; message
	 * 13 resets it. Screen-on auto unlock (shake mode 4) runs only while it is 0 or 1, so after
	 * two confirmed unlocks it stops until the link drops.
	 */
	private static int unlockRetries = 0;
	/**
	 * Wall-clock times of the last screen on and off events, used to detect a quick on/off pair
	 * within 3000 ms; both go back to 0 on every lock or unlock reply, so a fresh pair is needed
	 * for the next trigger.
	 */
	private long screenOnTime = 0, screenOffTime = 0;

	public static final int STATE_DISCONNECTED = 0;
	public final static String ACTION_GATT_CONNECTED = "com.torrorix.keydiyentry.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.torrorix.keydiyentry.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.torrorix.keydiyentry.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.torrorix.keydiyentry.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.torrorix.keydiyentry.EXTRA_DATA";
	public final static String EXTRA_DATA2 = "com.torrorix.keydiyentry.EXTRA_DATA2";
	public static final String KEYDIY_PACKAGE_PREFIX = "com.write_false.keydiyentry";
	public static final String ACTION_NOTIFY_SUCCESS_OAD = "com.torrorix.keydiyentry._noti_success_oad";	
	public static final String ACTION_CHARACTERISTIC_CHANGED = "com.torrorix.keydiyentry.CharacteristicChanged";
	public static final String ACTION_CHANGED_OAD = "com.torrorix.keydiyentry.Changed.oad";
	/**
	 * Chosen by enableNotification from the characteristic's UUID. onDescriptorWrite reads it to
	 * decide between starting the key handshake and broadcasting ACTION_NOTIFY_SUCCESS_OAD.
	 */
	private static boolean oadNotifying = false;
	
	public static final String ACTION_GATT_ERROR = "com.torrorix.keydiyentry.gatt.error";
	public static final String ACTION_GATT_ERROR_OTHER = "com.torrorix.keydiyentry.gatt.errorother";	
	public static final String ACTION_KEEP_LONG_CONNECT = "com.torrorix.keydiyentry.keeplongconnect";
	/**
	 * Handshake-level flag, unlike app.isConnected(), which is set as soon as the GATT link is up;
	 * it becomes true only on message 1 (mode-2 check answered 0x5a/0x01) and false on disconnect.
	 * Messages 16 and 17 need both flags.
	 */
	public static boolean connected = false;
	/**
	 * Whether the last known door state is open; it picks lock (17) over unlock (16) for shake and
	 * screen gestures. onCreate restores it from the stored last open-door state, and the 0x55
	 * replies update it.
	 */
	private static boolean carOpened = false;
	private static boolean screenOn = true;
	/**
	 * Outgoing packet length: a 3-byte header (0x52, offset, total length) plus 17 payload bytes.
	 */
	private static final int PACKET_SIZE = 20;
	/**
	 * Split of pendingData for chunked sending. sentBytes holds the total length, not a running
	 * count; totalPackets = sentBytes / 17 and remainderBytes = sentBytes % 17. sending gates
	 * PacketSendTask so ticks after the last packet do nothing.
	 */
	private int totalPackets = 0; 
	private int remainderBytes = 0;
	private int sentBytes = 0;	
	private boolean sending = false;
	
	/**
	 * MAC that scanStopTask connects to once the 2-second scan window ends.
	 */
	private String pendingAddress;
	
	/**
	 * Cancels the 40-second reconnectTimeoutTask posted by message 10, so the message 14 reconnect
	 * attempt never happens.
	 */
	public void cancelReconnectTimeout() 
	{
		if (handler != null) 
		{
			try
			{
				handler.removeCallbacks(reconnectTimeoutTask);
			}
			catch (Exception e) 
			{
			}
		}
	}	
	
	/**
	 * Must succeed before scanning or connecting, because both use bluetoothAdapter. Below API 18
	 * there is no BluetoothManager, so the adapter is left null and false is returned.
	 */
	public boolean initialize() 
	{
		if (CommonUtil.getSdkVersion() >= 18) 
		{
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) 
			{
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		else 
		{
			bluetoothAdapter = null;
		}
		if (bluetoothAdapter == null) 
		{
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}
	
	/**
	 * Posted by scanLeDevice 2000 ms after a scan starts. It stops the scan if it is still running
	 * and then connects to pendingAddress. Because leScanCallback has an empty body, this connect
	 * happens whatever the scan found.
	 */
	private Runnable scanStopTask = new Runnable()
	{
        public void run() 
        {	
			if (scanning) 
			{
				scanning = false;
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
			connect(pendingAddress);
        }
    };
	
	/**
	 * Every call first cancels a pending scanStopTask, so starting again restarts the 2-second
	 * window and stopping skips the delayed connect. bluetoothAdapter is not null-checked here, so
	 * initialize must have succeeded.
	 */
	@SuppressWarnings("deprecation")
	public void scanLeDevice(boolean enable, String address) 
	{
		handler.removeCallbacks(scanStopTask);	
		if (enable) 
		{	
			pendingAddress = address;
			handler.postDelayed(scanStopTask, 2000);
			scanning = true;		
			bluetoothAdapter.startLeScan(leScanCallback);
		}
		else
		{
			scanning = false;			
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
	}
	
	private void broadcastAction(final String action) 
	{
		final Intent intent = new Intent(action);	
		sendBroadcast(intent);
	}
	
	/**
	 * Sends the characteristic's raw value as the EXTRA_DATA byte array; receivers get the bytes
	 * exactly as the module sent them.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) 
	{
		final Intent intent = new Intent(action);
		final byte[] data = characteristic.getValue();
		intent.putExtra(EXTRA_DATA, data);
		sendBroadcast(intent);
	}	

	/**
	 * Synchronized with close so one teardown and reconnect finishes before another starts. It
	 * returns true whenever the adapter and address are non-null, even when the address fails the
	 * format check or connectGatt throws, so true means only that an attempt was made.
	 */
	public synchronized boolean connect(final String address)
	{
		if (bluetoothAdapter == null || address == null) 
		{
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}		
		try {
			// Tears down any earlier GATT first, so the service holds at most one BluetoothGatt
			// and callbacks from an old link cannot reuse it.
			close();
			if (BluetoothAdapter.checkBluetoothAddress(address)) 
			{
				final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
				if (device == null) 
				{
					Log.w(TAG, "Device not found.  Unable to connect.");
					return false;
				}
				// autoConnect is false, so this is a direct connect attempt. The result arrives
				// later in gattCallback.onConnectionStateChange, and gatt is replaced before that
				// callback runs.
				gatt = device.connectGatt(this, false, gattCallback);
			} 
			else 
			{
				System.out.println("BluetoothAddress error");
			}
		} catch (IllegalArgumentException exception) 
		{
			System.out.println("mGattCallback is null");
		}					
		return true;
	}

	/**
	 * Two cases. With no GATT, it only makes app state agree: if the app still thinks it is
	 * connected, it clears that and broadcasts ACTION_GATT_DISCONNECTED, so the UI is updated
	 * after a link that dropped without a callback. With a GATT, it disconnects, waits 100 ms,
	 * then closes and nulls it.
	 */
	public synchronized void close() 
	{
		if (gatt == null) 
		{
			Log.e(TAG, "gatt is null");
			if (app.isConnected())
			{
				app.setConnected(false);
				Log.i(TAG, "Gatt 非正常断开，无法更新UI，强行将连接状态设为false");
				broadcastAction(ACTION_GATT_DISCONNECTED);				
			}
			return;
		}
		else
		{
			Log.i(TAG, "shutdownConnection");
			disconnect();
			try 
			{
				// Gives gatt.disconnect() a short head start before close() releases the client.
				Thread.sleep(100);
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}			
			if (gatt != null) 
			{
				try 
				{
					gatt.close();
					gatt = null;
				} 
				catch (Exception e) 
				{
					Log.e(TAG, "" + e.toString());
				}
			}
		}
	}
	
	/**
	 * Disconnects an existing connection or cancel a pending connection.
	 */
	public void disconnect() {
		if (bluetoothAdapter == null || gatt == null) 
		{
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		gatt.disconnect();
	}	
	
	/**
	 * Only the notifyChar UUID and the OTA read UUID change oadNotifying; any other characteristic
	 * leaves the flag as it was. A missing descriptor or any other failure is swallowed, so the
	 * handshake in onDescriptorWrite simply never starts.
	 */
	public void enableNotification(final BluetoothGattCharacteristic characteristic, boolean enable) 
	{		
		if (bluetoothAdapter == null || gatt == null) 
		{
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		try 
		{
			if (characteristic.getUuid().equals(UUID.fromString(Constants2.notifyCharUuid))) 
			{
				oadNotifying = false;
			}
			else if (characteristic.getUuid().equals(UUID.fromString(Constants2.otaReadUuid))) 
			{
				oadNotifying = true;
			}			
			gatt.setCharacteristicNotification(characteristic, enable);
			// Spaces the local notification setting from the descriptor write, whose result comes
			// back in onDescriptorWrite.
			Thread.sleep(20);			
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(Constants2.descriptorUuid));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);			
			gatt.writeDescriptor(descriptor);
		} 
		catch (Exception e) 
		{			
		}
	}
	

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) 
	{
		if (bluetoothAdapter == null || gatt == null) 
		{
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		gatt.readCharacteristic(characteristic);
	}

	/**
	 * Writes are fire-and-forget with WRITE_TYPE_NO_RESPONSE, and the boolean from
	 * writeCharacteristic is dropped; use writeCharacteristicNow when the caller needs it. The 25
	 * ms sleep runs on the caller's thread before every write, including GATT callback threads and
	 * the timer thread.
	 */
	public void writeCharacteristic(final BluetoothGattCharacteristic characteristic)
	{
		if (characteristic == null) 
		{
			return;
		}		
		try 
		{
			Thread.sleep(25);
		} catch (Exception e1) 
		{
			e1.printStackTrace();
		}
		// A null GATT here means the link is already gone, so close() is used only to clear a
		// stale connected flag and notify the UI.
		if (gatt == null) 
		{
			Log.e(TAG, "GATT is null");
			close();			
			return;
		}
		
		if(app.isConnected())
		{
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	/**
	 * Same write as writeCharacteristic, but it returns false at once for a null characteristic, a
	 * null GATT or a disconnected app, and otherwise returns whether the GATT accepted the write.
	 */
	public boolean writeCharacteristicNow(final BluetoothGattCharacteristic characteristic)
	{
		boolean result = false;
		if (characteristic == null) 
		{
			return result;
		}
		if (gatt == null) 
		{
			return result;
		}
		if (!app.isConnected())
		{
			return result;
		}
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		try 
		{
			Thread.sleep(25);
		} catch (Exception e1) 
		{
			e1.printStackTrace();
		}
		result = gatt.writeCharacteristic(characteristic);
		return result;
	}	
	
	/**
	 * Looks up the write characteristic from the key service on every call rather than using
	 * writeChar, so it works for the lock/unlock frames without waiting for onDescriptorWrite. It
	 * returns silently when the service or characteristic is absent. Being synchronized, timer
	 * packets and handler frames do not interleave their setValue/write pairs.
	 */
	public synchronized void sendData(byte[] data) 
	{
		final BluetoothGattService service = getKeyService();
		if (service == null) {
			return;
		}
		final BluetoothGattCharacteristic dataChar = service.getCharacteristic(UUID.fromString(Constants2.writeCharUuid));
		if (dataChar == null) {
			return;
		}		
		dataChar.setValue(data);
		writeCharacteristic(dataChar);	
	}
	
	/**
	 * Returns null when there is no GATT, when discovery has not found the service, or when
	 * parsing the UUID throws.
	 */
	public BluetoothGattService getKeyService() 
	{
		BluetoothGattService result = null;
		try 
		{
			if (gatt != null) 
			{
				result = gatt.getService(UUID.fromString(Constants2.serviceUuid));
			}			
		} 
		catch (Exception e) 
		{
		}
		return result;
	}
	
	public BluetoothGattService getServiceByUuid(String uuid) 
	{
		BluetoothGattService result = null;
		try 
		{
			if (gatt != null) 
			{
				result = gatt.getService(UUID.fromString(uuid));
			}			
		} 
		catch (Exception e) 
		{
		}
		return result;
	}		
	
	public void readRemoteRssi() 
	{
		if (gatt != null) 
		{
			gatt.readRemoteRssi();
		}
	}
	
	/**
	 * The scan callback ignores every result; scanning only adds the 2-second delay before
	 * scanStopTask connects.
	 */
	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() 
	{
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) 
		{
			
		}
	};	
		
	
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
		{			
			String intentAction;
			// Marks the app connected and broadcasts before discovery. The 100 ms pause comes
			// before discoverServices, and the service's current gatt field is used, so a link
			// replaced during the pause still gets discovery.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) 
			{
				intentAction = ACTION_GATT_CONNECTED;
				Log.i(TAG, "Connected to GATT.");
				app.setConnected(true);
				broadcastAction(intentAction);	
				try 
				{
					Thread.sleep(100);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				if (KeyDiyEntryService.this.gatt != null) 
				{
					KeyDiyEntryService.this.gatt.discoverServices();	
				}				
			} 
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
			{
				// Any transition to disconnected, with any status, lands here. The door state is
				// stored as 2 (closed) and message 13 tries a reconnect in mode 2.
				intentAction = ACTION_GATT_DISCONNECTED;
				Log.i(TAG, "disConnected to GATT.");
				connected = false;
				app.setConnected(false);
				broadcastAction(intentAction);
				
				if (userSettings != null) 
				{
					userSettings.setLastOpenDoorState(2);
				}
				handler.sendEmptyMessage(13);				
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) 
		{
			// After a 60 ms pause it caches keyService and notifyChar and enables notifications.
			// The handshake continues in onDescriptorWrite, not here.
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
				Log.i(TAG, "Discovered GATT services.");
				broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
				try 
				{
					Thread.sleep(60);
				} catch (Exception e) 
				{
				}				
				keyService = getServiceByUuid(Constants2.serviceUuid);
				if (keyService != null && keyService.getCharacteristics() != null) 
				{					
					notifyChar = keyService.getCharacteristic(UUID.fromString(Constants2.notifyCharUuid));
					if (notifyChar != null) 
					{	
						enableNotification(notifyChar, true);
					}
					
				}				
			} else 
			{
				Log.w(TAG, "onServicesDiscovered received: " + status);
				// Status 129 is reported to the user via message 11; other failure statuses are
				// only logged.
				if (status == 129) 
				{
					handler.sendEmptyMessage(11);
				}				
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
		{
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
			else
			{
				Log.w(TAG, "onCharacteristicRead,status:" + status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
		{				
			if (status != BluetoothGatt.GATT_SUCCESS) 
			{
				Log.w(TAG, "onCharacteristicWrite received: " + status);
				// Status 133 is reported to the user via message 15; other write failures are only
				// logged.
				if (status == 133) 
				{
					if (handler != null) 
					{
						handler.sendEmptyMessage(15);
					}
				}
			}
		}

		// Notify-channel data is handled in handleReceivedData first and then rebroadcast;
		// OTA-channel data is only rebroadcast. Any other UUID is ignored.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,	BluetoothGattCharacteristic characteristic) 
		{	
			if (UUID.fromString(Constants2.notifyCharUuid).equals(characteristic.getUuid())) 
			{
				handleReceivedData(characteristic.getValue());
				broadcastUpdate(ACTION_CHARACTERISTIC_CHANGED, characteristic);
			}
			else if (UUID.fromString(Constants2.otaReadUuid).equals(characteristic.getUuid())) 
			{
				broadcastUpdate(ACTION_CHANGED_OAD, characteristic);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) 
		{
			// The first outbound handshake packet is sent here, because the module's replies can
			// only be seen once the descriptor write has succeeded. writeChar is cached here and
			// reused by handleReceivedData. In mode 0 or 3 nothing is sent.
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
				if (!oadNotifying) 
				{
					if (keyService != null) 
					{
						writeChar = keyService.getCharacteristic(UUID.fromString(Constants2.writeCharUuid));										
						// Mode 1 keeps the challenge packet so the 0x5b reply can be checked
						// against it.
						if (mode == 1) 
						{
							if (writeChar != null) 
							{
								challenge = packetBuilder.buildChallengePacket();		
								writeChar.setValue(challenge);
								writeCharacteristic(writeChar);				
							}
						} 
						else if (mode == 2) 
						{
							if (writeChar != null) 
							{								
								byte[] checkCommand = packetBuilder.buildPairedCheckCommand();
								writeChar.setValue(checkCommand);
								writeCharacteristic(writeChar);
							}
						}
					}						
				}
				else
				{
					broadcastAction(ACTION_NOTIFY_SUCCESS_OAD);
				}
			} 
			else 
			{
				Log.i(TAG, "onDescriptorWrite,status:" + status);
				if (status == 133) 
				{
					if (handler != null) 
					{
						handler.sendEmptyMessage(15);
					}
				}
			}
		}			
	};
	
	/**
	 * Returned from onBind so bound clients call the service's public methods directly in the same
	 * process.
	 */
	public class LocalBinder extends Binder 
	{
		public KeyDiyEntryService getService() 
		{
			return KeyDiyEntryService.this;
		}
	}

	public final IBinder binder = new LocalBinder();
	
	/**
	 * Initialisation order matters. Settings and the handler come before the stored door state and
	 * the saved MAC are read, and a non-null saved MAC selects mode 2 so the periodic check will
	 * reconnect.
	 */
	public void onCreate() 
	{
		super.onCreate();
		app = (MApplication) getApplicationContext();
		packetBuilder = new PacketBuilder();
		deviceStore = new DeviceDatabase(getApplicationContext());
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        userSettings = new AppPreferences(getApplicationContext(), "torrorix_keydiy_saveUser");
        
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);        
        // A partial lock keeps the CPU running, not the screen, while the screen is off.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "service_lock");
        wakeLock.setReferenceCounted(false);
        
        shakeDetector = new ShakeDetector(this, this);
        
        if (handler == null) 
        {
        	handler = new ServiceHandler(this);
		}        
        if (userSettings.getLastOpenDoorState() == 1) 
        {
        	carOpened = true;
		}
        else
        {
        	carOpened = false;
        }
        
        if ("".equals(userSettings.getManufacturer())) 
        {
        	String manu = CommonUtil.getManufacturer();
        	if (manu != null) 
        	{
        		userSettings.setManufacturer(manu);
			}
        }
        if (userSettings.getWantConnectMacAddr() != null) 
		{
			mode = 2;
		}
        
        // Any queued periodic check is removed before a new one is scheduled, so only one
        // message-0 chain runs; the first check fires after 10 s and then repeats every 33 s.
        if (handler.hasMessages(0)) 
        {
        	handler.removeMessages(0);
		}
		if (handler != null && (!handler.hasMessages(0))) 
		{
			handler.sendEmptyMessageDelayed(0, 10000);
		}
		
        // Screen on/off are only delivered to receivers registered at runtime, so the receiver is
        // registered here instead of in the manifest.
        registerReceiver(screenReceiver, createScreenFilter());        
        Intent notificationIntent = new Intent(this, MainControlActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pintent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notify = new Notification.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher) 
        .setTicker("KeyDiy Entry")
        .setContentTitle(getResources().getString(R.string.app_name))
        .setContentText(getResources().getString(R.string.running_inbg))
        .setContentIntent(pintent).build();
        // FLAG_NO_CLEAR keeps the notification from being swiped away; startForeground with id 1
        // keeps the service running in the background.
        notify.flags |= Notification.FLAG_NO_CLEAR;  
        startForeground(1, notify);
	}
	
	public int onStartCommand(Intent intent, final int flags, final int startId) 
	{
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	
	public IBinder onBind(Intent paramIntent) 
	{
		return binder;
	}	
	
	/**
	 * Cancels any earlier timer and task and always leaves a fresh Timer. A cancelled Timer cannot
	 * be scheduled again, so the new one is needed for scheduleAtFixedRate. It also zeroes
	 * sentBytes and packetIndex, so callers must set sentBytes afterwards.
	 */
	private void resetSendState() 
	{
		this.sentBytes = 0;
		this.packetIndex = 0;
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		if(sendTask != null)
		{
			sendTask.cancel();
			sendTask = null;
		}
		timer = new Timer();
	}	
	
	/**
	 * Runs on the timer thread every 20 ms. Each tick sends one full slice until packetIndex
	 * reaches totalPackets, then one remainder packet if any. On the tick after the last full
	 * slice it clears sending and asks message 9 to cancel the timer. Example: 40 bytes makes 2
	 * full packets and a 6-byte tail over three ticks; 34 bytes makes 2 full packets and then an
	 * empty finishing tick.
	 */
	private void sendNextPacket() 
	{
		if (this.packetIndex < totalPackets) 
		{ 
			sendData(buildPacket(1));
			packetIndex++; 
		} 
		else if (remainderBytes > 0) 
		{ 
			sendData(buildPacket(2)); 
			sending = false;
			handler.sendEmptyMessage(9);
		} 
		else 
		{
			sending = false;	
			handler.sendEmptyMessage(9);
		}
	}
	
	/**
	 * State 1 builds a full 20-byte packet, state 2 a remainderBytes + 3 byte tail; any other
	 * state returns null. Byte 1 is the payload's start offset and byte 2 the total length. For 40
	 * bytes the packets start 0x52,0,40 then 0x52,17,40 then 0x52,34,40, carrying bytes 34..39 in
	 * the 9-byte tail.
	 */
	private byte[] buildPacket(int state) 
	{
		byte[] packet = null;
		if (state == 1) 
		{
			packet = new byte[PACKET_SIZE];
			packet[0] = (byte) 0x52;
			packet[1] = (byte) (packetIndex * 17);
			packet[2] = (byte) sentBytes;
			System.arraycopy(pendingData, packetIndex * 17, packet, 3, 17);
		} 
		else if (state == 2) 
		{
			packet = new byte[remainderBytes + 3];
			packet[0] = (byte) 0x52;
			packet[1] = (byte) (sentBytes - remainderBytes);
			packet[2] = (byte) sentBytes;
			System.arraycopy(pendingData, sentBytes - remainderBytes, packet, 3, remainderBytes);
		}
		return packet;
	}
	
	/**
	 * Dispatches one notification on its first byte: 0x50 asks for the phone ID or reports a check
	 * failure, 0x52 reports the pairing result, 0xa1 asks for the password, 0x55 reports lock or
	 * unlock, 0x5a steers the pairing or check flow, 0x57 and 0x5b carry AES challenges, and 0x5c
	 * reports a mode error. Replies are written on writeChar, so they are dropped before
	 * onDescriptorWrite has cached it. Empty or null data is ignored.
	 */
	private void handleReceivedData(byte[] data) 
	{
		byte[] resultBytes;
		if (data != null && data.length > 0) 
		{			
			if (data[0] == (byte) 0x50) 
			{
				if (data.length >= 2) 
				{
					switch (mode) 
					{
					case 1:
						if (data[1] == (byte) 0x01) 
						{
							// The ID reply is 17 bytes: 0x5a then up to 15 ID characters, each
							// cast to one byte, with unused bytes left 0. Example: a 15-character
							// ID fills bytes 1..15 and byte 16 stays 0. The stored ID is
							// preferred, and a newly read one is stored only if it fits.
							resultBytes = new byte[17];
							resultBytes[0] = 0x5a;
							String imei;
							if (userSettings != null && userSettings.getPhoneImei() != null && userSettings.getPhoneImei().length() <= 15) 
							{
								imei = userSettings.getPhoneImei();
							}
							else
							{
								imei = CommonUtil.getDeviceId2(this);
								if (imei != null && imei.length() <= 15 && userSettings != null) 
								{
									userSettings.setPhoneImei(imei);
								}
							}
							// With no usable ID of at most 15 characters, nothing is sent and
							// message 12 tells the user.
							if (imei == null || (imei!= null && imei.length() > 15)) 
							{
								Log.i(TAG, "imei is null");
								handler.sendEmptyMessage(12);
								return;
							}
							for (int i = 0; i < imei.length(); i++) 
							{
								resultBytes[i + 1] = (byte) imei.charAt(i);
							}
							if (writeChar != null) 
							{
								writeChar.setValue(resultBytes);
								writeCharacteristic(writeChar);
							}
						} else if (data[1] == (byte) 0x00) 
						{
							// In mode 1 a 0x50/0x00 reply that equals 0x50 followed by 19 zero
							// bytes gives the out-of-pairing message 18; anything else gives the
							// password-error message 3.
							resultBytes = new byte[20];
							resultBytes[0] = 0x50;
							if (CommonUtil.arraysEqual(resultBytes, data)) 
							{
								handler.sendEmptyMessage(18);							
							}
							else
							{
								handler.sendEmptyMessage(3);
							}
						}
						break;
					case 2:
						if (data[1] == (byte) 0x01) 
						{							
							resultBytes = new byte[17];
							resultBytes[0] = 0x5a;
							String imei;
							if (userSettings != null && userSettings.getPhoneImei() != null && userSettings.getPhoneImei().length() <= 15) 
							{
								imei = userSettings.getPhoneImei();
							}
							else
							{
								imei = CommonUtil.getDeviceId2(this);
								if (imei != null && imei.length() <= 15 && userSettings != null) 
								{
									userSettings.setPhoneImei(imei);
								}
							}
							if (imei == null || (imei!= null && imei.length() > 15)) 
							{								
								handler.sendEmptyMessage(12);
								return;
							}
							for (int i = 0; i < imei.length(); i++) 
							{
								resultBytes[i + 1] = (byte) imei.charAt(i);
							}
							if (writeChar != null) 
							{
								writeChar.setValue(resultBytes);
								writeCharacteristic(writeChar);
							}
						}
						else if(data[1] == (byte) 0x00)
						{
							handler.sendEmptyMessage(3);
						}
						break;
					default:
						break;
					}
				}
			}				
			else if (data[0] == (byte) 0x52) 
			{
				// The pairing result: 0x00 shows failure; 0x01 gives message 7, which closes the
				// link and reconnects in mode 2.
				if(data.length >= 2)
				{
					switch(data[1]) 
					{
					case (byte) 0x00:
						handler.sendEmptyMessage(6);
						break;
					case (byte) 0x01:
						handler.sendEmptyMessage(7);
						break;
					default:
						break;
					}
				}
			}			
			else if (data[0] == (byte) 0xa1) 
			{
				if (data.length >= 2) 
				{
					switch (data[1]) 
					{
					case (byte) 0x00:
						handler.sendEmptyMessage(8);
						break;
					case (byte) 0x01:
						if (mode == 2) 
						{
							// The password comes from app state, falling back to the one stored
							// for the current device's address, and is sent only in mode 2.
							if (app.getPassword() == null && app.getDevice() != null) 
							{
								app.setPassword(deviceStore.getDevicePassword(app.getDevice().getAddress()));
							}
							if (writeChar != null) 
							{
								resultBytes = packetBuilder.buildPasswordPacket(app.getPassword());
								writeChar.setValue(resultBytes);
								writeCharacteristic(writeChar);								
							}
						}						
						break;
					default:
						break;
					}
				}
			}
			else if (data[0] == (byte) 0x55) 
			{
				// data[1] is read without a length check in this branch. Codes 0x01–0x04 vibrate
				// for 100 ms; only 0x01 (open) and 0x02 (closed) change state.
				switch (data[1]) 
				{
				case 0x01:
				case 0x02:
				case 0x03:
				case 0x04:
					if (vibrator != null) 
					{
						vibrator.vibrate(100);
					}	
					break;
				default:
					break;
				}
				
				switch (data[1]) 
				{
				case 0x01:							
					// The reply is counted toward unlockRetries only if this service sent the
					// unlock (unlockPending), and at most twice, taking it from 0 to 2.
					if (unlockRetries <= 1 && unlockPending) 
					{
						unlockPending = false;
						unlockRetries++;						
					}
					screenOnTime = screenOffTime = 0;
					carOpened = true;
					if (userSettings != null) 
					{
						userSettings.setLastOpenDoorState(1);
					}			
					
					if (userSettings!= null) 
					{
						// A sound plays only when enabled and the activity's press count is at
						// most 1, so repeated presses do not replay it. Type 1 plays the bundled
						// resource, type 2 a file path from settings, and any other type is
						// silent.
						if (userSettings.isOpenCloseSound() && MainControlActivity.getUnlockPressCount()<=1)
						{	
							if (userSettings.getMyUnlockSoundType() == 1) 
							{
								try 
								{
									if (mediaPlayer != null) 
									{
										mediaPlayer.release();
										mediaPlayer = null;
									}
									mediaPlayer = MediaPlayer.create(KeyDiyEntryService.this, R.raw.opencar);									
									mediaPlayer.setLooping(false);
									mediaPlayer.start();
								}
								catch (Exception e) 
								{
									if (mediaPlayer != null) 
									{
										mediaPlayer.release();
										mediaPlayer = null;
									}
								}
							}
							else if (userSettings.getMyUnlockSoundType() == 2) 
							{
								try 
								{
									if (mediaPlayer != null) 
									{
										mediaPlayer.release();
										mediaPlayer = null;
									}
									mediaPlayer = new MediaPlayer();
									mediaPlayer.setDataSource(userSettings.getMyUnlockSoundName());										
									mediaPlayer.prepare();
									mediaPlayer.setLooping(false);
									mediaPlayer.start();
								}
								catch (Exception e) 
								{
									if (mediaPlayer != null) 
									{
										mediaPlayer.release();
										mediaPlayer = null;
									}
									
									try 
									{
										mediaPlayer = MediaPlayer.create(KeyDiyEntryService.this, R.raw.opencar);										
										mediaPlayer.setLooping(false);
										mediaPlayer.start();
									}
									catch (Exception e2) 
									{	
									}
								}
							}
							
							// The listener resets and releases the player once it finishes
							// playing.
							if (mediaPlayer != null) 
							{
								mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
								{
									
									@Override
									public void onCompletion(MediaPlayer mp) 
									{
										Log.i(TAG, "onCompletion");
										if (mp != null) 
										{
											mp.reset();
											mp.release();
										}
									}
								});
							}
						}
					}					
					break;
					
				// Closed: carOpened becomes false and the door state is stored as 2. Sound follows
				// the same rules as unlock, using the lock press count and the lock sound
				// settings.
				case 0x02:									
					screenOnTime = screenOffTime = 0;
					carOpened = false;
					if (userSettings != null) 
					{
						userSettings.setLastOpenDoorState(2);
					}	
					
					if (userSettings != null) 
					{
						if (userSettings.isOpenCloseSound() && MainControlActivity.getLockPressCount()<=1) 
						{	
							if (userSettings.getMyLockSoundType() == 1) 
							{
								try 
								{
									if (mediaPlayer != null) 
									{
										mediaPlayer.release();
										mediaPlayer = null;
									}
									mediaPlayer = MediaPlayer.create(KeyDiyEntryService.this, R.raw.closedcar);									
									mediaPlayer.setLooping(false);
									mediaPlayer.start();
								} 
								catch (Exception e) 
								{
								}								
							}
							else if (userSettings.getMyLockSoundType() == 2) 
							{
								try 
								{
									if (mediaPlayer != null) 
									{
										mediaPlayer.release();
										mediaPlayer = null;
									}
									mediaPlayer = new MediaPlayer();
									mediaPlayer.setDataSource(userSettings.getMyLockSoundName());										
									mediaPlayer.prepare();
									mediaPlayer.setLooping(false);
									mediaPlayer.start();
								}
								catch (Exception e) 
								{
									if (mediaPlayer != null) 
									{
										mediaPlayer.release();
										mediaPlayer = null;
									}
									
									try 
									{
										mediaPlayer = MediaPlayer.create(KeyDiyEntryService.this, R.raw.closedcar);										
										mediaPlayer.setLooping(false);
										mediaPlayer.start();
									}
									catch (Exception e2) 
									{	
									}
								}
							}
							
							if (mediaPlayer != null) 
							{
								mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
								{	
									@Override
									public void onCompletion(MediaPlayer mp) 
									{
										if (mp != null) 
										{
											mp.reset();
											mp.release();
										}
									}
								});
							}							
						}
					}					
					break;
				
				default:
					break;
				}
			}
			else if (data[0] == (byte) 0x5a) 
			{
				// In mode 1, replies 0x00 and 0x01 both send the name; 0x02 reports that the
				// pairing limit is reached. In mode 2, 0x00 ends the check in mode 3 and clears
				// the saved MAC, and 0x01 means the link is ready (message 1).
				if (data.length >= 2) 
				{
				switch (mode) 
				{
				case 1:
					switch (data[1]) 
					{
					case (byte) 0x00:
						// The name is cut to its first 40 bytes. Up to 17 bytes go in one packet
						// from buildDataPacket; 18 to 40 bytes are sent in slices.
						byte[] nameBytes = packetBuilder.buildNameBytes();
						if (nameBytes.length <= 40) 
						{
							pendingData = nameBytes;
						}
						else
						{
							pendingData = new byte[40];
							System.arraycopy(nameBytes, 0, pendingData, 0, 40);
						}
						if (pendingData != null && pendingData.length <= 17) 
						{
							resultBytes = packetBuilder.buildDataPacket(pendingData);							
							if (writeChar != null) 
							{
								writeChar.setValue(resultBytes);
								writeCharacteristic(writeChar);								
							}
						}
						else if (pendingData != null && pendingData.length > 17) 
						{
							// resetSendState must run before sentBytes is set because it zeroes
							// it. Example: a 25-byte name gives totalPackets 1 and remainderBytes
							// 8. Slices are scheduled only while the link is up; otherwise sending
							// stays true with no timer running.
							resetSendState();
							sentBytes = pendingData.length;
							totalPackets = (sentBytes / 17);
							remainderBytes = sentBytes % 17;
							sending = true;
							if(app.isConnected())
							{
								if(sendTask == null)
								{	        	   	
									sendTask = new PacketSendTask();
								}			        	   
								timer.scheduleAtFixedRate(sendTask, 20, 20);
							}
						}
						break;
					case (byte) 0x01:
						byte[] nameBytes2 = packetBuilder.buildNameBytes();
						if (nameBytes2.length <= 40) 
						{
							pendingData = nameBytes2;
						}
						else
						{
							pendingData = new byte[40];
							System.arraycopy(nameBytes2, 0, pendingData, 0, 40);
						}
						if (pendingData != null && pendingData.length <= 17) 
						{
							resultBytes = packetBuilder.buildDataPacket(pendingData);							
							if (writeChar != null) 
							{
								writeChar.setValue(resultBytes);
								writeCharacteristic(writeChar);								
							}
						}
						else if (pendingData != null && pendingData.length > 17) 
						{
							resetSendState();
							sentBytes = pendingData.length;
							totalPackets = (sentBytes / 17);
							remainderBytes = sentBytes % 17;
							sending = true;
							if(app.isConnected())
							{
								if(sendTask == null)
								{	        	   	
									sendTask = new PacketSendTask();
								}			        	   
								timer.scheduleAtFixedRate(sendTask, 20, 20);
							}
						}						
						break;
					case (byte) 0x02:
						Log.i(TAG, ">=3");
						handler.sendEmptyMessage(4);
						break;
					default:
						break;
					}
					break;
				case 2:
					switch (data[1]) 
					{
					case (byte) 0x00:
						// Leaving mode 2 and clearing the saved MAC stops the periodic and
						// after-disconnect reconnects.
						mode = 3;
						userSettings.setWantConnectMacAddr(null);
						handler.sendEmptyMessage(5);
						break;
					case (byte) 0x01:
						Log.i(TAG, "Everything is ready");
						handler.sendEmptyMessage(1);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				}
			} 
			else if (data[0] == (byte) 0x57)
			{
				// The module's 16-byte challenge (bytes 1..16) is encrypted under the fixed key
				// string and returned behind a 0x57 prefix. Shorter packets are ignored.
				if (data.length > 16) 
				{
					byte[] moduleChallenge = new byte[16];
					System.arraycopy(data, 1, moduleChallenge, 0, 16);
					byte[] encryptBytes = new byte[moduleChallenge.length + 1];
					encryptBytes[0] = (byte)0x57;
					System.arraycopy(AesUtil.encryptBytes(moduleChallenge, "KEY_PLACEHOLDER_"), 0, encryptBytes, 1, moduleChallenge.length);
					if (writeChar != null) 
					{
						writeChar.setValue(encryptBytes);
						writeCharacteristic(writeChar);
					}
				}
			}
			else if (data[0] == (byte)0x5c) 
			{
				Log.i(TAG, "isre_pairing，30s内不再自动连接");
				handler.sendEmptyMessage(10);
			}
			else if (data[0] == (byte) 0x5b && challenge != null) 
			{
				byte[] challengeBytes = new byte[16];
				System.arraycopy(challenge, 1, challengeBytes, 0, 16);
				// the 16 response bytes start at index 1
				if (data.length >= 1 + challengeBytes.length) 
				{
					byte[] deviceChallenge = new byte[16];
					System.arraycopy(data, 1, deviceChallenge, 0, 16);
					boolean responseLegal = CommonUtil.arraysEqual(challengeBytes, AesUtil.decryptBytes(deviceChallenge,
							"KEY_PLACEHOLDER_"));
					boolean setoutInPair = false;					
					if (responseLegal) 
					{
						Log.i(TAG, "step 1");
						if (writeChar != null) 
						{
							resultBytes = packetBuilder.buildPasswordPacket(app.getInputPassword());
							writeChar.setValue(resultBytes);
							writeCharacteristic(writeChar);							
						}
					}
					else 
					{
						Log.i(TAG, "设备非法");
						// On a mismatch, 0xee in byte 1 shows the out-of-pairing message 18
						// instead of the illegal-device message 2.
						if (data[1] == (byte)0xee) 
						{
							setoutInPair = true;
						}
						if (setoutInPair) 
						{
							handler.sendEmptyMessage(18);
						}
						else
						{
							handler.sendEmptyMessage(2);
						}
					}
				}
			} 
		}
	}
	
	/**
	 * Runs the numbered messages on the service's handler thread. It keeps a WeakReference but
	 * reads the service through the service field captured at construction.
	 */
	private static class ServiceHandler extends Handler 
	{
		KeyDiyEntryService service = null;
		WeakReference<KeyDiyEntryService> serviceRef;

		public ServiceHandler(KeyDiyEntryService service) 
		{
			serviceRef = new WeakReference<KeyDiyEntryService>(service);
			this.service = serviceRef.get();
		}

		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
			// Periodic check, rescheduled every 33 s whatever happens. When the link is down in
			// mode 2 with a known device, it refreshes the device and the password from storage,
			// and scans only if Bluetooth is on; the connect follows 2 s later via scanStopTask.
			case 0:
				Log.i(TAG, "33s check");						
				if (!service.app.isConnected() && service.bluetoothAdapter != null && mode == 2) 
				{
					if (service.app.getDevice() != null) 
					{
						String mac = this.service.app.getDevice().getAddress();						
						if (mac != null) 
						{
							service.pendingAddress = mac;
							mode = 2;
							this.service.app.setDevice(this.service.bluetoothAdapter.getRemoteDevice(mac));
							if (this.service.app.getPassword() == null) 
							{
								String psd = this.service.deviceStore.getDevicePassword(mac);
								this.service.app.setPassword(psd);
							}
							if (this.service.bluetoothAdapter.isEnabled())
							{
								this.service.scanLeDevice(true, mac);
							}
						}
					}
				}
				this.service.handler.sendEmptyMessageDelayed(0, 33000);
				break;
			// Screen-on reconnect. Unlike message 0 it connects directly without scanning, and
			// when no device is set it rebuilds one from the saved MAC.
			case -1:
				Log.i(TAG, "screen on  check");
				if (!service.app.isConnected() && service.bluetoothAdapter != null && mode == 2) 
				{
					if (service.app.getDevice() == null) 
					{
						this.service.app.setDevice(this.service.bluetoothAdapter.getRemoteDevice(service.userSettings.getWantConnectMacAddr()));									
					}
					if (service.app.getDevice() != null) 
					{
						String mac = this.service.app.getDevice().getAddress();						
						if (mac != null) 
						{
							mode = 2;
							if (this.service.app.getPassword() == null) 
							{
								String psd = this.service.deviceStore.getDevicePassword(mac);
								this.service.app.setPassword(psd);
							}	
							if(this.service.bluetoothAdapter.isEnabled())
							{
								this.service.connect(mac);
							}
						}
					}					
				}				
				break;							
			// The handshake is complete. Setting connected enables messages 16 and 17. With shake
			// mode 5 the car is unlocked at once.
			case 1:				
				connected = true;
				ToastUtils.show(this.service.getApplicationContext(), this.service.getResources().getString(R.string.connected));
				this.service.broadcastAction(ACTION_KEEP_LONG_CONNECT);
				if (this.service.userSettings.isShake()) 
				{
					if (this.service.userSettings.getShakeMode() == 5)
					{						
						this.service.handler.sendEmptyMessage(16);
					}						
				}
				break;
			case 2:				
				ToastUtils.show(this.service.getApplicationContext(), this.service.getResources().getString(R.string.device_is_illegal));
				break;
			case 3:				
				if (CommonUtil.isAppInForeground(this.service)) 
				{
					ToastUtils.show(this.service.getApplicationContext(), this.service.getResources().getString(R.string.pwd_error));
				}				
				break;
			case 4:
				ToastUtils.show(this.service.getApplicationContext(), this.service.getResources().getString(R.string.pairs_reached_its_limit));
				break;
			case 5:				
				if (CommonUtil.isAppInForeground(this.service)) 		
				{
					ToastUtils.show(this.service.getApplicationContext(), this.service.getResources().getString(R.string.key_maybe_deleted));
				}
				break;
			case 6:
				ToastUtils.show(this.service.getApplicationContext(), this.service.getResources().getString(R.string.pair_failure));
				break;
			// After pairing succeeds, the link is closed and reopened in mode 2 with the MAC
			// saved, so the paired-check flow runs on the new connection.
			case 7:
				ToastUtils.show(this.service.getApplicationContext(), this.service.getResources().getString(R.string.pair_success));				
				this.service.close();
				if (this.service.app.getDevice() != null) 
				{
					mode = 2;					
					this.service.userSettings.setWantConnectMacAddr(this.service.app.getDevice().getAddress());					
					this.service.connect(this.service.app.getDevice().getAddress());
				}
				break;
			case 8:
				ToastUtils.show(this.service.getApplicationContext(), this.service.getResources().getString(R.string.device_is_illegal));
				break;
			// Stops chunked sending. The timer and task are nulled so resetSendState starts clean
			// next time.
			case 9:
				if(this.service.timer != null)
				{
					this.service.timer.cancel();
					this.service.timer = null;
				}
				if(this.service.sendTask != null)
				{
					this.service.sendTask.cancel();
					this.service.sendTask = null;
				}
				break;
				
			// Mode 0 pauses the mode-2 reconnect paths. Any earlier timeout is removed so only one
			// message 14 arrives, 40 s later.
			case 10:				
				ToastUtils.show(this.service.getApplicationContext(), this.service.getResources().getString(R.string.mode_error));
				mode = 0;
				this.service.close();
				if (this.service.handler != null) 
				{
					this.service.handler.removeCallbacks(this.service.reconnectTimeoutTask);
				}
				this.service.handler.postDelayed(this.service.reconnectTimeoutTask, 40000);
				break;
			case 11:
				ToastUtils.show(this.service.getApplicationContext(), this.service.getResources().getString(R.string.code_129));
				break;
			case 12:
				if (CommonUtil.isAppInForeground(this.service)) 
				{
					ToastUtils.show(this.service.getApplicationContext(), this.service.getResources().getString(R.string.imei_is_null));
				}				
				break;
			// Sent on every disconnect. It clears the unlock counter, stops shake sensing if
			// enabled, and reconnects straight away when mode 2 still has a device and Bluetooth
			// is on.
			case 13:
				unlockRetries = 0;
				if (this.service.userSettings.isShake()) 
				{
					this.service.stopSensor();
				}
				if (mode == 2 && (!this.service.app.isConnected()) && this.service.app.getDevice() != null) 
				{
					String mac = this.service.app.getDevice().getAddress();
					if (mac != null) 
					{						
						if (this.service.bluetoothAdapter.isEnabled()) 
						{
							Log.i(TAG, "connect after disconnect");
							this.service.connect(mac);
						}						
					}					
				}
				break;
			// Reconnects only if the current device's MAC matches the saved MAC ignoring case,
			// restoring mode 2. This is how a mode-0 pause ends.
			case 14:
				if (!this.service.app.isConnected() && this.service.app.getDevice() != null) 
				{
					String mac = this.service.app.getDevice().getAddress();
					if (mac != null) 
					{
						if (this.service.userSettings.getWantConnectMacAddr() != null && mac.equalsIgnoreCase(this.service.userSettings.getWantConnectMacAddr())) 
						{
							mode = 2;
							Log.i(TAG, "45s后重连");
							if (this.service.bluetoothAdapter.isEnabled()) 
							{
								service.connect(mac);
							}
						}
					}
				}
				break;
			case 15:
				ToastUtils.show(this.service, this.service.getResources().getString(R.string.code_133));	
				break;
			// Unlock on request; ignored unless both the link and the handshake are up.
			// unlockPending lets the confirming 0x55/0x01 reply count toward unlockRetries.
			case 16:
				if (this.service.app.isConnected() && connected) 
				{
					this.service.unlockPending = true;
					this.service.sendData(PacketBuilder.unlockFrame);
				}
				break;
			// Lock, with windows when this car's auto-lock-window setting is 1 and a plain lock
			// otherwise.
			case 17:
				if (this.service.app.isConnected() && connected) 
				{
					CarPreferences carPreferences = null;
					if (this.service.app.getDevice() != null && this.service.app.getDevice().getAddress() != null) 
					{
						carPreferences = new CarPreferences(this.service, this.service.app.getDevice().getAddress());
					}
					if (carPreferences.getAutoLockWindow() == 1) 
					{
						this.service.sendData(PacketBuilder.lockWindowsFrame);
					}
					else
					{
						this.service.sendData(PacketBuilder.lockFrame);
					}					
				}
				break;
			case 18:
				ToastUtils.show(this.service.getApplicationContext(), this.service.getResources().getString(R.string.device_is_outpairing));
				break;
			default:
				break;
			}
		}
	}	
	
	public void startSensor()
	{
		if (shakeDetector != null) 
		{
			shakeDetector.startListening();
		}
	}
	
	public void stopSensor()
	{
		if (shakeDetector != null) 
		{
			shakeDetector.stopListening();
		}
	}	
	
	/**
	 * Shake mode 1 allows one shake per sensing window: the sensor stops and its pending auto-stop
	 * is cancelled. Every shake toggles by door state: lock (17) when the car is open, unlock (16)
	 * otherwise.
	 */
	@Override
	public void onShake() 
	{
		if (userSettings.getShakeMode() == 1) 
		{
			stopSensor();
			handler.removeCallbacks(stopSensorTask);
		}
		if (carOpened) 
		{
			handler.sendEmptyMessage(17);
		}
		else
		{
			handler.sendEmptyMessage(16);				
		}
	}	
	
	/**
	 * Both branches cancel the pending sensor tasks first so timers from an earlier screen state
	 * cannot fire.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) 
			{
				Log.w(TAG, "ACTION_SCREEN_OFF");
				screenOn = false;
				screenOffTime = System.currentTimeMillis();
				if (handler != null) 
				{
					handler.removeCallbacks(startSensorTask);
					handler.removeCallbacks(stopSensorTask);
				}					
				
				if (userSettings != null) 
				{
					if (userSettings.isShake()) 
					{
						if (userSettings.getShakeMode() == 0) 
						{
							// Shake mode 0 treats a screen on followed by off within 3 s as a
							// gesture. Example: on at 1000 ms and off at 3500 ms gives 2500 ≤
							// 3000, so it toggles. screenOnTime being 0 means no on event since
							// the last lock or unlock.
							if (screenOnTime!= 0 && Math.abs(screenOffTime - screenOnTime) <= 3000)
							{
								if (carOpened) 
								{
									handler.sendEmptyMessage(17);
								}
								else
								{
									handler.sendEmptyMessage(16);				
								}
							}
						}
						else if(userSettings.getShakeMode() == 1)
						{
							stopSensor();
						}
					}
				}
				if (wakeLock != null) 
				{
					// Taken on every screen off; since it is not reference-counted, the single
					// release on screen on is enough.
					wakeLock.acquire();
				}				
			} 
			else if (Intent.ACTION_SCREEN_ON.equals(action)) 
			{
				Log.w(TAG, "ACTION_SCREEN_ON");
				if (handler != null) 
				{
					// Asks for a direct reconnect before the gesture handling below.
					handler.sendEmptyMessage(-1);				
				}
				screenOn = true;
				screenOnTime = System.currentTimeMillis();
				if (handler != null) 
				{
					handler.removeCallbacks(startSensorTask);
					handler.removeCallbacks(stopSensorTask);
				}
				
				if (userSettings != null) 
				{
					if (userSettings.isShake()) 
					{
						if (userSettings.getShakeMode() == 0) 
						{
							if (screenOffTime != 0 && Math.abs(screenOnTime - screenOffTime) <= 3000) 
							{
								if (carOpened) 
								{
									handler.sendEmptyMessage(17);
								}
								else
								{
									handler.sendEmptyMessage(16);				
								}
							}
						}
						else if(userSettings.getShakeMode() == 1)
						{							
							startSensor();
							// Shake mode 1 listens for only 2.5 s after the screen turns on.
							handler.postDelayed(stopSensorTask, 2500);
						}
						else if(userSettings.getShakeMode() == 4)
						{
							// Shake mode 4 unlocks on screen on, but only while fewer than two
							// confirmed unlocks have been counted since the last disconnect.
							if (unlockRetries <= 1) 
							{								
								if (handler != null) 
								{
									handler.sendEmptyMessage(16);
								}									
							}								
						}
					}
				}
				if (wakeLock != null) 
				{
					if (wakeLock.isHeld()) 
					{
						wakeLock.release();
					}
				}
			}
		}
	};
	
	/**
	 * Posted by message 10. After 40 s it sends message 14, which reconnects only to the saved
	 * MAC.
	 */
	private Runnable reconnectTimeoutTask = new Runnable()
	{
		public void run()
		{
			Log.i(TAG, "40s后");
			handler.sendEmptyMessage(14);
		}
	};	
	
	private Runnable startSensorTask = new Runnable()
	{
		public void run()
		{
			startSensor();
		}
	};
	
	private Runnable stopSensorTask = new Runnable()
	{
		public void run()
		{
			stopSensor();
			Log.i(TAG, "2.5s后，自动关闭sensor");
		}
	};	
	
	/**
	 * Priority 1000 asks for this receiver to be called before lower-priority ones.
	 */
	private IntentFilter createScreenFilter() 
	{
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.setPriority(1000);
		return filter;
	}
	
	private MediaPlayer mediaPlayer = null;
	
	/**
	 * Stops the periodic check, the sensor and the receiver and releases the wake lock, but keeps
	 * the GATT link and the foreground state. The receiver is unregistered inside a try, since
	 * unregistering one that is no longer registered throws IllegalArgumentException.
	 */
	public void releaseResources()
	{		
		if (handler != null) 
		{
			handler.removeMessages(0);	
			handler.removeCallbacks(stopSensorTask);
		}
		try 
		{
			stopSensor();			
		} 
		catch (Exception e) 
		{
		}
		try 
		{
			unregisterReceiver(screenReceiver);
		} 
		catch (Exception e) 
		{
		}		
		if (wakeLock!= null && wakeLock.isHeld()) 
		{
			wakeLock.release();
		}
	}
	
	/**
	 * Each tick does nothing once sending is false, so ticks that run after the last packet but
	 * before message 9 cancels the timer send nothing.
	 */
	private class PacketSendTask extends TimerTask
	{
		public void run()
		{	         
			if(sending)
			{	       	
				sendNextPacket();
			}			
         }  
	}
	
	/**
	 * Repeats the releaseResources steps, each of which tolerates a second run, then stops the
	 * timer and media player and closes the GATT last. close() runs with gatt possibly null, in
	 * which case it only clears the app's connected flag.
	 */
	public void onDestroy() 
	{
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		stopForeground(true);
		if (handler != null) 
		{
			handler.removeMessages(0);	
			handler.removeCallbacks(stopSensorTask);
		}
		try 
		{
			stopSensor();			
		} 
		catch (Exception e) 
		{
		}
		try 
		{
			unregisterReceiver(screenReceiver);
		} 
		catch (Exception e) 
		{
		}
		
		if (wakeLock!= null && wakeLock.isHeld()) 
		{
			wakeLock.release();
		}
		if (timer != null) 
		{
			timer.cancel();
		}
		if (mediaPlayer != null) 
		{
			mediaPlayer.release();
		}
		close();
	}		
}
