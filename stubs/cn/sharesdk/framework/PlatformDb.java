// Stand-in for the ShareSDK sign-in/share service: the signed-in account of a platform.
package cn.sharesdk.framework;

import java.util.Map;

public class PlatformDb {

	private final Map<String, Object> account;

	PlatformDb(Map<String, Object> account) {
		this.account = account;
	}

	private String get(String key) {
		Object v = account.get(key);
		return v == null ? null : v.toString();
	}

	public String getUserId() {
		return get("id");
	}

	public String getUserName() {
		return get("name");
	}

	public String getUserIcon() {
		return get("icon");
	}

	public String getUserGender() {
		return get("gender");
	}
}
