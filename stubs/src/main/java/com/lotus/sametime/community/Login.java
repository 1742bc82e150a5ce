/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.community;

import com.lotus.sametime.core.types.STUserInstance;

public class Login {
	private final STUserInstance myUserInstance;

	public Login(STUserInstance myUserInstance) {
		this.myUserInstance = myUserInstance;
	}

	public STUserInstance getMyUserInstance() {
		return myUserInstance;
	}
}
