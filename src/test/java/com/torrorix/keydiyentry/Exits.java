package com.torrorix.keydiyentry;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** Runs an action that ends with System.exit, catching the exit so that a test can see what came before it. */
final class Exits {
	static List<Integer> caught(Runnable action) {
		final List<Integer> exits = new ArrayList<>();
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit");
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			// System.exit reached
		} finally {
			System.setSecurityManager(before);
		}
		return exits;
	}
}
