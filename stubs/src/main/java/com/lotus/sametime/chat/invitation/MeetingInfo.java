/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.chat.invitation;

public class MeetingInfo {
	private final String name, displayName, password, placeName;
	private final MeetingType type;
	private final boolean oneOnOne;

	public MeetingInfo(String name, String displayName, String password, String placeName, MeetingType type,
		boolean oneOnOne) {
		this.name = name;
		this.displayName = displayName;
		this.password = password;
		this.placeName = placeName;
		this.type = type;
		this.oneOnOne = oneOnOne;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPassword() {
		return password;
	}

	public String getPlaceName() {
		return placeName;
	}

	public MeetingType getType() {
		return type;
	}

	public boolean is1on1() {
		return oneOnOne;
	}
}
