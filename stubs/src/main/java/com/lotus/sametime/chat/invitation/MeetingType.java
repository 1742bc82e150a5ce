/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.chat.invitation;

public class MeetingType {
	private final int value;

	public MeetingType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
