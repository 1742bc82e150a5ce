/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.community;

import com.lotus.sametime.core.types.STId;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel to a service of the stand-in server. Replies reach the listeners on the calling thread.
 */
public class Channel {
	private final STBase base;
	private final int serviceType, protocolType, protocolVersion;
	private final STId toId;
	private final CopyOnWriteArrayList<ChannelListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean open = false;

	Channel(STBase base, int serviceType, int protocolType, int protocolVersion, STId toId) {
		this.base = base;
		this.serviceType = serviceType;
		this.protocolType = protocolType;
		this.protocolVersion = protocolVersion;
		this.toId = toId;
	}

	public void addChannelListener(ChannelListener listener) {
		listeners.add(listener);
	}

	/** Opens the channel: channelOpened with the service's open data, or channelOpenFailed with the reason. */
	public void open() {
		int reason = base.getServer().openFailure(base, serviceType);
		if (reason != 0) {
			ChannelEvent event = new ChannelEvent(this, (short) 0, reason, null);
			listeners.forEach(l -> l.channelOpenFailed(event));
			return;
		}
		open = true;
		ChannelEvent event = new ChannelEvent(this, (short) 0, 0, base.getServer().openData());
		listeners.forEach(l -> l.channelOpened(event));
	}

	public void close(int reason, byte[] data) {
		open = false;
		ChannelEvent event = new ChannelEvent(this, (short) 0, reason, data);
		listeners.forEach(l -> l.channelClosed(event));
	}

	/** Hands the message to the service; its reply, if any, goes to channelMsgReceived. */
	public void sendMsg(short messageType, byte[] data, boolean encrypted) {
		if (!open) {
			return;
		}
		try {
			ChannelEvent reply = base.getServer().handle(this,
				base.getLogin().getMyUserInstance().getId().getId(), messageType, data);
			if (reply != null) {
				listeners.forEach(l -> l.channelMsgReceived(reply));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getServiceType() {
		return serviceType;
	}

	public int getProtocolType() {
		return protocolType;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	/** The remote end the channel was created toward (null: the server's service). */
	public STId getRemoteInfo() {
		return toId;
	}
}
