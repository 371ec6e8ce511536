// Stands in for the car's key module, a BLE device, under Robolectric: it advertises, accepts the GATT
// connection, offers its key service and OAD service, and answers what the app writes by the app's protocol,
// from its own state (password, paired phones, door, battery, auto lock, firmware version, image type).
package com.torrorix.keydiyentry.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.torrorix.keydiyentry.util.AesUtil;
import com.torrorix.keydiyentry.util.Constants2;
import com.torrorix.keydiyentry.util.KeiDiyConst;
import com.torrorix.keydiyentry.util.PacketBuilder;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class KeyModule {
	/** The name SettingForBleActivity's scan callback looks for. */
	public static final String NAME = "Keydiy Entry";
	private static final UUID KEY_SERVICE = UUID.fromString(Constants2.serviceUuid);
	private static final UUID NOTIFY = UUID.fromString(Constants2.notifyCharUuid);
	private static final UUID WRITE = UUID.fromString(Constants2.writeCharUuid);
	private static final UUID CCCD = UUID.fromString(Constants2.descriptorUuid);
	private static final UUID OAD = UUID.fromString(KeiDiyConst.uuidOad);
	private static final UUID IDENTIFY = UUID.fromString(KeiDiyConst.readCharacteristicUuid);
	private static final UUID BLOCK = UUID.fromString(KeiDiyConst.writeCharacteristicUuid);
	private static final PacketBuilder BUILDER = new PacketBuilder();
	private static final byte CHALLENGE = BUILDER.buildChallengePacket()[0];
	private static final byte[] PAIRED_CHECK = BUILDER.buildPairedCheckCommand();
	private static final byte PASSWORD = BUILDER.buildPasswordPacket("")[0];
	private static final byte DATA = BUILDER.buildDataPacket(new byte[0])[0];
	private static final byte KEYS = PacketBuilder.unlockFrame[0];
	private static final int SLOTS = 4, RECORD = 50, ID = 16;
	/** A key press travels to the car before the module reports it; a held button repeats at this pace. */
	private static final long KEY_DELAY_MS = 300, IDENTIFY_MS = 100, REBOOT_MS = 1000, PAIRING_WINDOW_MS = 30000;
	/** A phone that gives a wrong password or fails the 0x57 challenge is dropped after this. */
	private static final long DROP_MS = 1000;

	private final String mac;
	private final BluetoothDevice device;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final SecureRandom random = new SecureRandom();
	private final List<byte[]> frames = new ArrayList<>();
	private final Map<Integer, Integer> refusals = new HashMap<>();
	private final byte[][] ids = new byte[SLOTS][], names = new byte[SLOTS][];
	private String password, version = "2.1.3.0", aesKey = "KEY_PLACEHOLDER_";
	private int limit = SLOTS, door = 2;
	private final byte[] autoLock = { 100, 0, 0, 0, 0, 0, 0, 0, 0 };
	/** The running image's header: version (bit 0: 0 = image A, 1 = B), length in 4-byte words, id. */
	private byte[] image = { 0x10, 0x00, 0x00, 0x02, 'K', 'D', 'I', 'Y' };
	private boolean powered = true, oad = true;
	private long pairingUntil;
	private Link link;

	/** One GATT connection and how far the app has got on it. */
	private static class Link {
		BluetoothGatt gatt;
		BluetoothGattCallback app;
		final Map<UUID, BluetoothGattCharacteristic> notifiers = new HashMap<>();
		final Set<UUID> enabled = new HashSet<>();
		boolean pairing, challenged, checked, passwordOk, verified;
		byte[] phone, name, challenge, header;
		int nextBlock;
	}

	private KeyModule(String mac, String password) {
		this.mac = mac;
		this.password = password;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
	}

	/** Places the module at mac with its password, and gives the phone Bluetooth LE, turned on. */
	public static KeyModule install(String mac, String password) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isEnabled()) {
			shadowOf(adapter).setEnabled(true);
		}
		final KeyModule module = new KeyModule(mac, password);
		shadowOf(module.device).setName(NAME);
		shadowOf(module.device).setGattConnectionInterceptor(module::accept);
		return module;
	}

	/** Reports the module to every running LE scan (a linked module does not advertise). */
	public void advertise() {
		synchronized (this) {
			if (!powered || link != null) {
				return;
			}
		}
		byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[13 + 2 + name.length];
		byte[] head = { 2, 0x01, 0x06, 9, (byte) 0xff };
		System.arraycopy(head, 0, record, 0, head.length);
		String[] parts = mac.split(":");
		for (int i = 0; i < 6; i++) {
			record[5 + i] = (byte) Integer.parseInt(parts[i], 16);
		}
		// record[11] and [12]: the status bytes, 0
		record[13] = (byte) (name.length + 1);
		record[14] = 0x09;
		System.arraycopy(name, 0, record, 15, name.length);
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, record);
		}
	}

	private synchronized void accept(BluetoothGatt gatt) {
		if (!powered) {
			return;
		}
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		final Link l = new Link();
		l.gatt = gatt;
		l.app = shadow.getGattCallback();
		BluetoothGattService key = new BluetoothGattService(KEY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		key.addCharacteristic(notifier(l, shadow, NOTIFY, 0));
		key.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadow.addDiscoverableService(key);
		if (oad) {
			BluetoothGattService update = new BluetoothGattService(OAD, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			update.addCharacteristic(notifier(l, shadow, IDENTIFY, BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
			update.addCharacteristic(new BluetoothGattCharacteristic(BLOCK, BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			shadow.addDiscoverableService(update);
		}
		shadow.setGattCallback(new Wrapper(l));
		link = l;
		main.post(new Runnable() {
			public void run() {
				if (link == l) {
					shadow.notifyConnection(mac);
				}
			}
		});
	}

	private static BluetoothGattCharacteristic notifier(Link l, ShadowBluetoothGatt shadow, UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY
				| properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		shadow.allowCharacteristicNotification(c);
		l.notifiers.put(uuid, c);
		return c;
	}

	/** Forwards every callback to the app's and shows the module what the app writes. */
	private class Wrapper extends BluetoothGattCallback {
		private final Link l;

		Wrapper(Link l) {
			this.l = l;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				synchronized (KeyModule.this) {
					if (link == l) {
						link = null;
					}
				}
			}
			l.app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			l.app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			l.app.onCharacteristicRead(gatt, c, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			byte[] value = c.getValue();
			if (value != null) {
				receive(l, c.getUuid(), value.clone());
			}
			l.app.onCharacteristicWrite(gatt, c, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			if (CCCD.equals(d.getUuid()) && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				synchronized (KeyModule.this) {
					l.enabled.add(d.getCharacteristic().getUuid());
				}
			}
			l.app.onDescriptorWrite(gatt, d, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			l.app.onReadRemoteRssi(gatt, rssi, status);
		}
	}

	private synchronized void receive(final Link l, UUID uuid, byte[] d) {
		if (l != link || d.length == 0) {
			return;
		}
		if (IDENTIFY.equals(uuid)) {
			identify(l, d);
			return;
		}
		if (BLOCK.equals(uuid)) {
			block(l, d);
			return;
		}
		frames.add(d);
		int command = d[0] & 0xff;
		Integer refusal = refusals.remove(command);
		if (refusal != null) {
			send(l, command, refusal);
		} else if (d[0] == CHALLENGE && d.length == ID + 1) {
			l.pairing = true;
			l.challenged = inPairing();
			byte[] reply = new byte[ID + 1];
			reply[0] = CHALLENGE;
			if (l.challenged) {
				System.arraycopy(AesUtil.encryptBytes(Arrays.copyOfRange(d, 1, ID + 1), aesKey), 0, reply, 1, ID);
			} else {
				reply[1] = (byte) 0xee;
			}
			emit(l, NOTIFY, reply, 0);
		} else if (Arrays.equals(d, PAIRED_CHECK)) {
			l.pairing = false;
			l.checked = count() > 0 && !inPairing();
			if (count() > 0 && inPairing()) {
				send(l, 0x5c);
			} else {
				send(l, PAIRED_CHECK[0], l.checked ? 1 : 0);
			}
		} else if (d[0] == PASSWORD && (l.pairing ? l.challenged : l.checked)) {
			l.passwordOk = Arrays.equals(d, BUILDER.buildPasswordPacket(password));
			send(l, PASSWORD, l.passwordOk ? 1 : 0);
			if (!l.passwordOk) {
				drop(l);
			}
		} else if (command == 0x5a && l.passwordOk && d.length > ID) {
			byte[] phone = Arrays.copyOfRange(d, 1, ID + 1);
			int slot = slotOf(phone);
			if (l.pairing) {
				boolean full = slot < 0 && count() >= Math.min(limit, SLOTS);
				l.phone = full ? null : phone;
				send(l, 0x5a, slot >= 0 ? 1 : full ? 2 : 0);
			} else if (slot < 0) {
				send(l, 0x5a, 0);
			} else {
				l.phone = phone;
				send(l, 0x5a, 1);
				l.challenge = new byte[ID];
				random.nextBytes(l.challenge);
				byte[] challenge = new byte[ID + 1];
				challenge[0] = 0x57;
				System.arraycopy(l.challenge, 0, challenge, 1, ID);
				emit(l, NOTIFY, challenge, 0);
			}
		} else if (d[0] == DATA) {
			name(l, d);
		} else if (command == 0x57 && l.challenge != null && d.length > ID) {
			l.verified = Arrays.equals(Arrays.copyOfRange(d, 1, ID + 1), AesUtil.encryptBytes(l.challenge, aesKey));
			if (!l.verified) {
				drop(l);
			}
		} else if (command == 102 && d.length >= 2) {
			if (d[1] != (byte) 0xec) {
				send(l, 102, 0xee);
			} else if (l.passwordOk) {
				Arrays.fill(ids, null);
				Arrays.fill(names, null);
				send(l, 102, 1);
			} else {
				send(l, 102, 0xa2);
			}
		} else if (l.verified) {
			command(l, command, d);
		}
	}

	/** The phone's name in 0x52 chunks (offset, total, data) while pairing; the last one stores the phone. */
	private void name(Link l, byte[] d) {
		if (!l.pairing || l.phone == null || d.length < 3) {
			send(l, DATA, 0);
			return;
		}
		int offset = d[1] & 0xff, total = d[2] & 0xff, length = Math.min(d.length - 3, total - offset);
		if (l.name == null || l.name.length != total) {
			l.name = new byte[total];
		}
		System.arraycopy(d, 3, l.name, offset, length);
		if (offset + length >= total) {
			store(l.phone, Arrays.copyOf(l.name, Math.min(total, RECORD - ID)));
			pairingUntil = 0;
			send(l, DATA, 1);
		}
	}

	private void drop(final Link l) {
		main.postDelayed(new Runnable() {
			public void run() {
				if (link == l) {
					disconnect();
				}
			}
		}, DROP_MS);
	}

	/** Commands of a checked phone. */
	private void command(Link l, int command, byte[] d) {
		if (d[0] == KEYS) {
			int key = Arrays.equals(d, PacketBuilder.unlockFrame) ? 1
					: Arrays.equals(d, PacketBuilder.lockFrame) || Arrays.equals(d, PacketBuilder.lockWindowsFrame) ? 2
					: Arrays.equals(d, PacketBuilder.panicFrame) ? 3
					: Arrays.equals(d, PacketBuilder.trunkAfterKeyFrame) || Arrays.equals(d, PacketBuilder.trunkHoldFrame)
							|| Arrays.equals(d, PacketBuilder.trunkTwiceFrame) ? 4 : 0;
			if (key == 1 || key == 2) {
				door = key;
			}
			if (key > 0) {
				emit(l, NOTIFY, new byte[] { KEYS, (byte) key }, KEY_DELAY_MS);
			}
		} else if (command == 0x5e) {
			String[] v = version.split("\\.");
			send(l, 0x5e, Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]));
		} else if (command == 0x54 && d.length >= 2) {
			int slot = d[1] - 1;
			if (slot < 0 || slot >= SLOTS || ids[slot] == null) {
				send(l, 0x54, 0, 0);
				return;
			}
			byte[] record = new byte[ID + names[slot].length];
			System.arraycopy(ids[slot], 0, record, 0, ID);
			System.arraycopy(names[slot], 0, record, ID, names[slot].length);
			for (int offset = 0; offset < record.length; offset += 17) {
				byte[] chunk = new byte[20];
				chunk[0] = 0x54;
				chunk[1] = (byte) offset;
				chunk[2] = (byte) record.length;
				System.arraycopy(record, offset, chunk, 3, Math.min(17, record.length - offset));
				emit(l, NOTIFY, chunk, 0);
			}
		} else if (command == 0x56 && d.length > ID) {
			int slot = slotOf(Arrays.copyOfRange(d, 1, ID + 1));
			if (slot >= 0) {
				ids[slot] = null;
				names[slot] = null;
			}
			send(l, 0x56, slot >= 0 ? 1 : 0);
		} else if (command == 0x51) {
			if (d.length >= 7) {
				password = new String(d, 1, 6, StandardCharsets.US_ASCII);
			}
			send(l, 0x51, d.length >= 7 ? 1 : 0);
		} else if (command == 0x5f) {
			pairingUntil = SystemClock.uptimeMillis() + PAIRING_WINDOW_MS;
			send(l, 0x5c);
		} else if (command == 100) {
			emit(l, NOTIFY, autoLock.clone(), 0);
		} else if (command == 97) {
			if (d.length >= autoLock.length) {
				System.arraycopy(d, 1, autoLock, 1, autoLock.length - 1);
			}
			send(l, 97, d.length >= autoLock.length ? 1 : 0);
		}
	}

	/** OAD image identify: a 1-byte request is answered with the running image's header; a header of the other image starts an update. */
	private void identify(Link l, byte[] d) {
		if (d.length >= image.length && (d[0] & 1) != (image[0] & 1)) {
			l.header = Arrays.copyOf(d, image.length);
			l.nextBlock = 0;
		} else {
			emit(l, IDENTIFY, image.clone(), IDENTIFY_MS);
		}
	}

	/** OAD image block: 2-byte index + 16 bytes; after the whole image the module restarts into it and reports its header. */
	private void block(final Link l, byte[] d) {
		if (l.header == null || d.length < 18 || ((d[0] & 0xff) | (d[1] & 0xff) << 8) != l.nextBlock) {
			return;
		}
		l.nextBlock++;
		if (l.nextBlock * 4 >= ((l.header[2] & 0xff) | (l.header[3] & 0xff) << 8)) {
			final byte[] header = l.header;
			l.header = null;
			main.postDelayed(new Runnable() {
				public void run() {
					synchronized (KeyModule.this) {
						image = header;
					}
					emit(l, IDENTIFY, header.clone(), 0);
				}
			}, REBOOT_MS);
		}
	}

	private void send(Link l, int... bytes) {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		emit(l, NOTIFY, data, 0);
	}

	/** Notifies on the main looper, if the link still stands and the app enabled the characteristic's notifications. */
	private void emit(final Link l, final UUID uuid, final byte[] data, long delay) {
		main.postDelayed(new Runnable() {
			public void run() {
				synchronized (KeyModule.this) {
					if (l != link || !l.enabled.contains(uuid)) {
						return;
					}
				}
				BluetoothGattCharacteristic c = l.notifiers.get(uuid);
				c.setValue(data);
				l.app.onCharacteristicChanged(l.gatt, c);
			}
		}, delay);
	}

	/** Into the phone's slot, else the first free one. */
	private void store(byte[] phone, byte[] name) {
		int slot = slotOf(phone);
		slot = slot >= 0 ? slot : slotOf(null);
		ids[slot] = phone;
		names[slot] = name;
	}

	private int slotOf(byte[] phone) {
		for (int i = 0; i < SLOTS; i++) {
			if (Arrays.equals(ids[i], phone)) {
				return i;
			}
		}
		return -1;
	}

	private int count() {
		int n = 0;
		for (byte[] id : ids) {
			n += id == null ? 0 : 1;
		}
		return n;
	}

	/** A module with no phone, or after a phone's 0x5f, accepts pairing. */
	public synchronized boolean inPairing() {
		return count() == 0 || SystemClock.uptimeMillis() < pairingUntil;
	}

	/** The link is lost. */
	public void disconnect() {
		Link l;
		synchronized (this) {
			l = link;
			link = null;
		}
		if (l != null) {
			shadowOf(l.gatt).notifyDisconnection(mac);
		}
	}

	public void powerOff() {
		synchronized (this) {
			powered = false;
		}
		disconnect();
	}

	public synchronized void powerOn() {
		powered = true;
	}

	/** The frames the app wrote to the key service, in order. */
	public synchronized List<byte[]> received() {
		return new ArrayList<>(frames);
	}

	/** The car reports its doors (1 open, 2 locked), as after its own key. */
	public synchronized void reportDoor(int state) {
		door = state;
		if (link != null && link.verified) {
			send(link, KEYS, state);
		}
	}

	/** Sends a frame of its own, as a module may send late or out of turn. */
	public synchronized void report(int... frame) {
		if (link != null) {
			send(link, frame);
		}
	}

	public synchronized void reportBattery(int level) {
		if (link != null && link.verified) {
			send(link, 0x5d, level);
		}
	}

	public synchronized int door() {
		return door;
	}

	public synchronized String password() {
		return password;
	}

	/** Adds a paired phone: its id (at most 16 ASCII characters) and name. */
	public synchronized void addPhone(String id, String name) {
		store(Arrays.copyOf(id.getBytes(StandardCharsets.US_ASCII), ID),
				Arrays.copyOf(name.getBytes(StandardCharsets.UTF_16BE), Math.min(name.length() * 2, RECORD - ID)));
	}

	/** The paired phones' names, decoded as SettingForKeyDiysActivity does. */
	public synchronized List<String> phoneNames() {
		List<String> list = new ArrayList<>();
		for (byte[] name : names) {
			if (name != null) {
				list.add(new String(name, StandardCharsets.UTF_16));
			}
		}
		return list;
	}

	/** Deletes every paired phone on the module itself. */
	public synchronized void forgetPhones() {
		Arrays.fill(ids, null);
		Arrays.fill(names, null);
	}

	/** How many phones the module pairs before answering full. */
	public synchronized void setLimit(int limit) {
		this.limit = limit;
	}

	/** The next frame starting with command is answered by command, code and not acted on. */
	public synchronized void refuse(int command, int code) {
		refusals.put(command, code);
	}

	/** The status the 100 query reports: 100, on (0/1), kind (0 lock, 1 lock and raise windows), 6 more bytes. */
	public synchronized byte[] autoLock() {
		return autoLock.clone();
	}

	/** Also sets the 6 more bytes, from the first, as many as given. */
	public synchronized void setAutoLock(int on, int kind, int... more) {
		autoLock[1] = (byte) on;
		autoLock[2] = (byte) kind;
		for (int i = 0; i < more.length; i++) {
			autoLock[3 + i] = (byte) more[i];
		}
	}

	/** A module with another AES key fails the app's check. */
	public synchronized void setKey(String key) {
		aesKey = key;
	}

	public synchronized void setVersion(String version) {
		this.version = version;
	}

	/** Whether the next connections find the OAD service. */
	public synchronized void setOad(boolean oad) {
		this.oad = oad;
	}

	public synchronized char imageType() {
		return (image[0] & 1) == 1 ? 'B' : 'A';
	}

	/** Whether the phone linked now answered the module's 0x57 challenge. */
	public synchronized boolean verified() {
		return link != null && link.verified;
	}
}
