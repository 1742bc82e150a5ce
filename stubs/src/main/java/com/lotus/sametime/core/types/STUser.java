/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.core.types;

public class STUser {
	private final STId id;
	private final String name, displayName, nickName, desc;
	private final boolean externalUser;

	public STUser(STId id, String name, String displayName, String nickName, String desc, boolean externalUser) {
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		this.nickName = nickName;
		this.desc = desc;
		this.externalUser = externalUser;
	}

	public STId getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isExternalUser() {
		return externalUser;
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
