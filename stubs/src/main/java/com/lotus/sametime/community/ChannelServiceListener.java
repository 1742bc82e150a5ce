/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.community;

public interface ChannelServiceListener {
	/** A channel that the other side opened toward this client. */
	void channelReceived(ChannelEvent event);
}
