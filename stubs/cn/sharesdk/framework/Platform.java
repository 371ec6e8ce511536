// Stand-in for the ShareSDK sign-in/share service: a platform signs in the account that
// accounts.properties (beside this class on the classpath) configures under its name, as
// <name>.id, .name, .icon, .gender and any further response keys; with no <name>.id it reports an error.
package cn.sharesdk.framework;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

public abstract class Platform {

	public static final int ACTION_USER_INFOR = 8;

	private final String name;
	private PlatformActionListener listener;
	private HashMap<String, Object> account = new HashMap<String, Object>();

	protected Platform(String name) {
		this.name = name;
	}

	public boolean isValid() {
		return !account.isEmpty();
	}

	public void removeAccount() {
		account = new HashMap<String, Object>();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disable) {
	}

	public PlatformDb getDb() {
		return new PlatformDb(account);
	}

	/** Signs in this platform's configured account; user is null for one's own profile. */
	public void showUser(String user) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		try (InputStream in = Platform.class.getResourceAsStream("accounts.properties")) {
			Properties p = new Properties();
			if (in != null) {
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
			for (String key : p.stringPropertyNames()) {
				if (key.startsWith(name + ".")) {
					res.put(key.substring(name.length() + 1), p.getProperty(key));
				}
			}
		} catch (Exception e) {
			listener.onError(this, ACTION_USER_INFOR, e);
			return;
		}
		if (!res.containsKey("id")) {
			listener.onError(this, ACTION_USER_INFOR, new IllegalStateException("no account for " + name));
			return;
		}
		account = res;
		listener.onComplete(this, ACTION_USER_INFOR, res);
	}
}
