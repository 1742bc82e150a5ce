/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.community;

public interface CommunityService {
	boolean isLoggedIn();

	Login getLogin();
}
