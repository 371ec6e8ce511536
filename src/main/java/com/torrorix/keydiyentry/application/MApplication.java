package com.torrorix.keydiyentry.application;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.torrorix.keydiyentry.service.KeyDiyEntryService;

import java.util.ArrayList;
import java.util.List;

/** Starts and binds the BLE service, and holds the link's state and the open activities. */
public class MApplication extends Application {
	/**
	 * Starts the BLE service and binds to it once at app start, then acts as the shared store for
	 * link state and for the list of open activities. The link state is the service handle,
	 * connected flag, device, passwords and device name. The service handle arrives asynchronously
	 * through the ServiceConnection, so getService returns null until binding completes and after
	 * a disconnect or release. release undoes the binding and clears every field, and exitApp
	 * finishes each registered activity.
	 */
	private KeyDiyEntryService service;
	/**
	 * Holds bindService's result, so release unbinds only a binding that succeeded, and only once.
	 */
	private boolean bound;
	private boolean connected;
	private BluetoothDevice device;
	/** The paired device's password (mode 2). */
	private String password;
	/** The password typed for a new pairing (mode 1). */
	private String inputPassword;
	private String deviceName;
	private boolean pairedListChanged;
	private final List<Activity> activities = new ArrayList<Activity>();

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast works only because the service runs in this process and hands back its
			// local binder; initialize runs again on each reconnection.
			service = ((KeyDiyEntryService.LocalBinder) binder).getService();
			service.initialize();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service's process dies; Android keeps the binding and may call
			// onServiceConnected again.
			service = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(StorageUtils.getOwnCacheDirectory(this, "Android/data/com.torrorix.keydiy"),
						null, new HashCodeFileNameGenerator()))
				.build());
		Intent intent = new Intent(this, KeyDiyEntryService.class);
		// Starting the service before binding keeps it alive after the last unbind, until
		// stopService.
		startService(intent);
		bound = bindService(intent, connection, BIND_AUTO_CREATE);
	}

	public KeyDiyEntryService getService() {
		return service;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getInputPassword() {
		return inputPassword;
	}

	public void setInputPassword(String inputPassword) {
		this.inputPassword = inputPassword;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setPairedListChanged(boolean pairedListChanged) {
		this.pairedListChanged = pairedListChanged;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** Finishes every open activity. */
	public void exitApp() {
		// Looping over a copy means removeActivity calls made while activities finish cannot
		// change the list being iterated.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		// The list is emptied at once, without waiting for each activity to unregister itself.
		activities.clear();
	}

	/** Unbinds the service (so stopService can end it) and forgets the link's state. */
	public void release() {
		if (bound) {
			unbindService(connection);
			bound = false;
		}
		service = null;
		connected = false;
		device = null;
		password = null;
		inputPassword = null;
		deviceName = null;
		pairedListChanged = false;
	}
}
