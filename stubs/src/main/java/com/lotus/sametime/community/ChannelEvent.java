/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.community;

public class ChannelEvent {
	private final Channel channel;
	private final short messageType;
	private final int reason;
	private final byte[] data;

	public ChannelEvent(Channel channel, short messageType, int reason, byte[] data) {
		this.channel = channel;
		this.messageType = messageType;
		this.reason = reason;
		this.data = data;
	}

	public Channel getChannel() {
		return channel;
	}

	public short getMessageType() {
		return messageType;
	}

	public int getReason() {
		return reason;
	}

	public byte[] getData() {
		return data;
	}
}
