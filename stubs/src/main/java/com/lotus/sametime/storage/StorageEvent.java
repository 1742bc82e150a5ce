/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.storage;

import com.lotus.sametime.core.types.STUser;

import java.util.List;

/** The result of a storage request. */
public class StorageEvent {
	private final int id, requestId, requestResult;
	private final STUser user;
	private final List<Integer> failedAttrKeys;
	private final List<Object> unchangedList, attrList;
	private final int[] updatedKeys;

	public StorageEvent(int id, int requestId, int requestResult, STUser user, List<Object> attrList,
		int[] updatedKeys, List<Object> unchangedList, List<Integer> failedAttrKeys) {
		this.id = id;
		this.requestId = requestId;
		this.requestResult = requestResult;
		this.user = user;
		this.attrList = attrList;
		this.updatedKeys = updatedKeys;
		this.unchangedList = unchangedList;
		this.failedAttrKeys = failedAttrKeys;
	}

	public int getId() {
		return id;
	}

	public int getRequestId() {
		return requestId;
	}

	public int getRequestResult() {
		return requestResult;
	}

	public STUser getSTUser() {
		return user;
	}

	public List<Object> getAttrList() {
		return attrList;
	}

	public int[] getUpdatedKeys() {
		return updatedKeys;
	}

	public List<Object> getUnchangedList() {
		return unchangedList;
	}

	public List<Integer> getFailedAttrKeys() {
		return failedAttrKeys;
	}
}
