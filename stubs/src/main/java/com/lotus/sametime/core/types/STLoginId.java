/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.core.types;

/** The id of one login of a user. */
public class STLoginId extends STId {
	public STLoginId(String id) {
		super(id);
	}
}
