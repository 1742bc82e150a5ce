/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.core.types;

public class STUserStatus {
	private final short statusType;
	private final String statusDescription;

	public STUserStatus(short statusType, String statusDescription) {
		this.statusType = statusType;
		this.statusDescription = statusDescription;
	}

	public short getStatusType() {
		return statusType;
	}

	public String getStatusDescription() {
		return statusDescription;
	}
}
