/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.chat.invitation;

import com.lotus.sametime.core.types.STUser;

public class Invitation {
	private final String inviteMessage;
	private final int type;
	private final boolean autoJoin;
	private final STUser inviter;
	private final MeetingInfo meetingInfo;

	public Invitation(String inviteMessage, int type, boolean autoJoin, STUser inviter, MeetingInfo meetingInfo) {
		this.inviteMessage = inviteMessage;
		this.type = type;
		this.autoJoin = autoJoin;
		this.inviter = inviter;
		this.meetingInfo = meetingInfo;
	}

	public String getInviteMessage() {
		return inviteMessage;
	}

	public int getType() {
		return type;
	}

	public boolean isAutoJoin() {
		return autoJoin;
	}

	public STUser getInviter() {
		return inviter;
	}

	public MeetingInfo getMeetingInfo() {
		return meetingInfo;
	}
}
