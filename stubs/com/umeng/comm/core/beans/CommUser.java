/* Stands in for the Umeng community SDK (a social feed service and its screens): a member. */
package com.umeng.comm.core.beans;

import java.io.Serializable;

public class CommUser implements Serializable {
	public String id;
	public String name;
	public String iconUrl;
	public String gender;

	public CommUser(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
