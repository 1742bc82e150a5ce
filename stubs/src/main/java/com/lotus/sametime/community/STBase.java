/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.community;

import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.types.STId;

import standin.CommunityServer;

/**
 * The channel and community services of one session, bound to the stand-in server.
 */
public class STBase implements ChannelService, CommunityService {
	private final CommunityServer server;
	private final Login login;

	/**
	 * @param server the server the session is bound to
	 * @param login the login, or null when the session is not logged in
	 */
	public STBase(CommunityServer server, Login login) {
		this.server = server;
		this.login = login;
	}

	public CommunityServer getServer() {
		return server;
	}

	@Override
	public boolean isLoggedIn() {
		return login != null;
	}

	@Override
	public Login getLogin() {
		return login;
	}

	/** Nothing opens channels toward a client of the stand-in server. */
	@Override
	public void addChannelServiceListener(ChannelServiceListener listener) {
	}

	@Override
	public Channel createChannel(int serviceType, int protocolType, int protocolVersion, EncLevel encLevel,
		byte[] data, STId toId) {
		return new Channel(this, serviceType, protocolType, protocolVersion, toId);
	}
}
