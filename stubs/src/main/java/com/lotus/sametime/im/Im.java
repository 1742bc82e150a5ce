/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.im;

import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.core.types.STUserInstance;
import com.lotus.sametime.core.types.STUserStatus;

/** An instant message session with a partner. */
public class Im {
	private final int type;
	private final String sessionId;
	private final boolean open;
	private final EncLevel encLevel;
	private final STUserInstance partner;
	private final STUser toUser;
	private final STUserStatus acceptingSideStatus;

	public Im(int type, String sessionId, boolean open, EncLevel encLevel, STUserInstance partner, STUser toUser,
		STUserStatus acceptingSideStatus) {
		this.type = type;
		this.sessionId = sessionId;
		this.open = open;
		this.encLevel = encLevel;
		this.partner = partner;
		this.toUser = toUser;
		this.acceptingSideStatus = acceptingSideStatus;
	}

	public int getType() {
		return type;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isOpen() {
		return open;
	}

	public EncLevel getEncLevel() {
		return encLevel;
	}

	public STUserInstance getPartnerDetails() {
		return partner;
	}

	public STUser getPartner() {
		return partner;
	}

	public STUser getToUser() {
		return toUser;
	}

	/** The partner's status when it accepted, or null. */
	public STUserStatus getAcceptingSideStatus() {
		return acceptingSideStatus;
	}
}
