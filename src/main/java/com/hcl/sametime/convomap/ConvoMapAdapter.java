package com.hcl.sametime.convomap;

/**
 * No-op callbacks so subclasses override only the events they need; empty updates are declined by
 * default.
 */
public abstract class ConvoMapAdapter implements ConvoMapListener {
	@Override
	public void initStatus(ConvoMapEvent evt) {
	}

	@Override
	public void onConvoMapUpdate(ConvoMapEvent evt) {
	}

	@Override
	public void onConvoRemoved(ConvoMapEvent evt) {
	}

	@Override
	public void onMembersResponse(ConvoMapEvent evt) {
	}
	/**
	 * Override this in subclasses that are interested in an empty ConvoMapUpdate callback
	 * @return true if you want to receive NULL convoList during ConvoMapUpdate event.
	 */
	public boolean acceptsEmptyUpdates() {
		return false;
	}
}
