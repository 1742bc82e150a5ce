/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.core.types;

/** A user as logged in once. */
public class STUserInstance extends STUser {
	private final STLoginId loginId;
	private final short loginType;

	public STUserInstance(STId id, STLoginId loginId, short loginType, String displayName) {
		super(id, id.getId(), displayName, displayName, "", false);
		this.loginId = loginId;
		this.loginType = loginType;
	}

	public STLoginId getLoginId() {
		return loginId;
	}

	public short getLoginType() {
		return loginType;
	}
}
