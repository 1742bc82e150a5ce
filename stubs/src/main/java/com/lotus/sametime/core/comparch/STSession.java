/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.core.comparch;

/**
 * A toolkit session; the stand-in server's login hands out its components.
 */
public class STSession {
	private final Object base;

	public STSession(Object base) {
		this.base = base;
	}

	/** The component of that name, or null. */
	public Object getCompApi(String name) {
		// Only the STBase name gives a component in this stub; every other name gives null,
		// whereas the toolkit returns whichever component the session loaded under that name.
		return "com.lotus.sametime.community.STBase".equals(name) ? base : null;
	}
}
