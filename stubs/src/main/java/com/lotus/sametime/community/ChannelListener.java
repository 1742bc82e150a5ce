/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.community;

public interface ChannelListener {
	void channelOpened(ChannelEvent event);

	void channelOpenFailed(ChannelEvent event);

	void channelClosed(ChannelEvent event);

	void channelMsgReceived(ChannelEvent event);
}
