/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.community;

import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.types.STId;

public interface ChannelService {
	void addChannelServiceListener(ChannelServiceListener listener);

	Channel createChannel(int serviceType, int protocolType, int protocolVersion, EncLevel encLevel, byte[] data,
		STId toId);
}
