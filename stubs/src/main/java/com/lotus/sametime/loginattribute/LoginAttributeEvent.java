/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.loginattribute;

/** The result of a login attribute request. */
public class LoginAttributeEvent {
	private final int id, reason, requestId, status;

	public LoginAttributeEvent(int id, int reason, int requestId, int status) {
		this.id = id;
		this.reason = reason;
		this.requestId = requestId;
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public int getReason() {
		return reason;
	}

	public int getRequestId() {
		return requestId;
	}

	public int getStatus() {
		return status;
	}
}
