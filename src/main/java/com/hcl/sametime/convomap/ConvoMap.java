/*
 * Keeps a client-side copy of the server's conversation map, reached over a Sametime channel
 * opened to service type 125. After construction, `init()` opens the channel, and `channelOpened`
 * reads the server protocol version. `startUpdates()` then asks for a full update on the shared
 * timer. Each GET_UPDATE_RESP goes through `onGetUpdateResponse`, which merges JSON change and
 * remove ops into `innerMap`, fires UPDATE or REMOVE events with copies of the touched items, and,
 * while auto update is on, schedules the next poll. Feature requests such as tags, members and
 * reactions are checked against the server version before they are written.
 */
package com.hcl.sametime.convomap;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.lotus.sametime.community.Channel;
import com.lotus.sametime.community.ChannelEvent;
import com.lotus.sametime.community.ChannelListener;
import com.lotus.sametime.community.ChannelService;
import com.lotus.sametime.community.ChannelServiceListener;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.community.Login;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STLoginId;
import com.lotus.sametime.core.types.STUserInstance;
import com.lotus.sametime.core.util.NdrInputStream;
import com.lotus.sametime.core.util.NdrOutputStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ConvoMap class. Used to read the Sametime conversation map
 */
@SuppressFBWarnings(value = { "EI_EXPOSE_REP", "EI_EXPOSE_REP2", "IS2_INCONSISTENT_SYNC" })
public class ConvoMap implements ChannelServiceListener, ChannelListener {
	/** The log. */
	private static final Logger logger = Logger.getLogger(ConvoMap.class.getName());

	/** JSON anchor. */
	static final String JSON_UPDATE = "update";

	/** JSON anchor. */
	static final String FULL_UPDATE = "fullUpdate";

	/** JSON anchor. */
	static final String FINAL_PARTITION = "final";

	/** JSON anchor. */
	private static final String JSON_UPDATE_VALUE = "value";

	/** JSON anchor. */
	private static final String JSON_UPDATE_VALUE_UID = "uid";

	/** JSON anchor. */
	private static final String JSON_UPDATE_VALUE_TYPE = "type";

	/** JSON anchor. */
	private static final String JSON_UPDATE_VALUE_TIME = "time";

	/** JSON anchor. */
	private static final String JSON_UPDATE_VALUE_SID = "sid";

	/** JSON anchor. */
	private static final String JSON_UPDATE_VALUE_MSG = "msg";

	/** JSON anchor. */
	private static final String JSON_UPDATE_VALUE_WITH = "with";

	/** JSON anchor. */
	private static final String JSON_UPDATE_VALUE_NAME = "name";

	/** JSON anchor. */
	private static final String JSON_UPDATE_VALUE_DISPLAY_NAME = "displayName";

	/** JSON anchor. */
	private static final String JSON_UPDATE_VALUE_TOKEN = "tok";

	/** JSON anchor. */
	private static final String JSON_UPDATE_VALUE_SEQ = "seqn";

	/** JSON suffix for most recent message data. */
	public static final String KEY_MESSAGE = ".msg";

	/** JSON suffix for unread count. */
	public static final String KEY_UNREAD_COUNT = ".unrd";

	/** JSON suffix for reactions. */
	public static final String KEY_REACTION = ".rctn";

	/** JSON suffix for tags. */
	public static final String KEY_TAGS = ".tags";
	
	/** JSON suffix for read. */
	public static final String KEY_READ = ".read";

	/** JSON suffix for lastRead. */
	public static final String KEY_LAST = ".lastRead";

	/** Convo Map SA number. */
	public static final int CONVO_MAP_SA = 125; // 125 = 0x7D

	/** Message number for text messages. */
	static final short TEXT_MESSAGE = 0x0001;

	/** Message number for requesting an update. */
	static final short GET_UPDATE_REQ = 0x0002;

	/** Message number for requesting a full update. */
	static final short GET_FULL_UPDATE_REQ = 0x0003;

	/** Message number for a response to a GET_UPDATE_REQ or GET_FULL_UPDATE_REQ. */
	static final short GET_UPDATE_RESP = 0x0004;

	/** Message number for request for removal of an item in update map. */
	static final short REMOVE_REQ = 0x0005;

	/** Message number for marking a conversation read. */
	static final short MARK_READ_REQ = 0x0006;

	/** Message number for member list request. */
	static final short GET_MEMBERS_REQ = 0x0007;

	/** Message number for member list response. */
	static final short GET_MEMBERS_RESP = 0x0008;

	/** Message number for addition of members. */
	static final short INVITE_MEMBERS_REQ = 0x0009;

	/** Message number for response to invitation of members. */
	static final short INVITE_MEMBERS_RESP = 0x000A;

	/** Message number for updating a single tag. */
	static final short UPDATE_TAG_REQ = 0x000B;

	/** Message number for removing a single tag. */
	static final short REMOVE_TAG_REQ = 0x000C;

	/** Message number for removing members. */
	static final short REMOVE_MEMBERS_REQ = 0x000D;

	/** Message number for clearing a reaction. */
	static final short CLEAR_REACTION_REQ = 0x000E;

	/** The comm svc. */
	private final CommunityService commSvc;

	/** The channel svc. */
	private final ChannelService channelSvc;

	/** the channel obtained. */
	private Channel channel = null;

	/** the inner map. */
	private Map<String, ConvoItem> innerMap = new ConcurrentHashMap<>();

	/** if considered initialized. */
	protected boolean isInitialized = false;

	/** the server convo map protocol version. */
	protected short serverConvoMapProtocolVersion = -1;

	/** the client convo map protocol version. */
	protected short clientConvoMapProtocolVersion = 7;

	/** to auto update or not. */
	private volatile boolean autoUpdate = false;

	/** the listeners. */
	protected CopyOnWriteArraySet<ConvoMapListener> listeners = new CopyOnWriteArraySet<>();

	/** Empty update to protect against memory re-allocations. */
	private final ConvoMapEvent EMPTY_UPDATE;

	/** Empty set. */
	private final Set<ConvoItem> EMPTY_SET = new HashSet<>(0);
	
	/** the update delay. */
	private static final long UPDATE_DELAY_MS = 200L;

	/** Flag if coalescing of update partitions. */
	private static final boolean COALESCE_PARTITIONS = Boolean.parseBoolean(System.getProperty("convoMapCoalescePartitions", "true"));

	/**
	 * the timer.
	 */
	private final ScheduledExecutorService timer;
	
	/**
	 * Queue of partitions, coalesced.
	 */
	private Queue<JSONObject> queueOfPartitions = new ConcurrentLinkedQueue<JSONObject>();
	
	/**
	 * is it a full update (can be null).
	 */
	private Boolean isFullUpdate = null;

	/**
	 * the st session.
	 */
	private final STSession stSession;

	/**
	 * filter first full empty update.
	 */
	private boolean filterFirstFullEmpty = false;

	/**
	 * Constructor of the ConvoMAp with the ScheduledExecutorService.
	 * @param session the Sametime session (required)
	 * @param executorService the ScheduledExecutorService (optional)
	 *
	 */
	public ConvoMap(STSession session, ScheduledExecutorService executorService) {
		// `EMPTY_SET` is already assigned here because field initializers run before the
		// constructor body. This one event marks itself as a full update and is reused for every
		// response without content, so `filterFirstFullEmpty` can swallow it too.
		EMPTY_UPDATE = new ConvoMapEvent(ConvoMapEvent.Type.UPDATE, this, EMPTY_SET, Boolean.valueOf(true));
		this.stSession = session;
		if (executorService == null) {
			// The fallback is a single-thread scheduler, so the delayed requests from `getUpdate`
			// and `getFullUpdate` run one at a time, in the order they come due.
			timer = Executors.newSingleThreadScheduledExecutor();
		} else {
			timer = executorService;
		}
		// The same component is looked up twice and cast to two interfaces, `ChannelService` here
		// and `CommunityService` below. The listener is registered before any channel exists.
		channelSvc = (ChannelService) session.getCompApi("com.lotus.sametime.community.STBase");
		channelSvc.addChannelServiceListener(this);
		commSvc = (CommunityService) session.getCompApi("com.lotus.sametime.community.STBase");
		// Nothing from the login is stored; the branch only logs who is bound, or warns that the
		// session is not logged in.
		if (commSvc.isLoggedIn()) {
			Login login = commSvc.getLogin();
			STUserInstance instance = login.getMyUserInstance();
			String userId = instance.getId().getId();
			STLoginId loginId = instance.getLoginId();
			short loginType = instance.getLoginType();
			String displayName = instance.getDisplayName();
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("BIND: userId[" + userId + "] loginId[" + loginId + "] loginType[" + loginType
					+ "] displayName[" + displayName + "]");
			}
		} else {
			logger.warning("STSession not logged in");
		}
	}

	/**
	 * Constructor of the ConvoMap.
	 * @param session the Sametime session (required)
	 */
	public ConvoMap(STSession session) {
		this(session, null);
	}

	/**
	 * Gets the connected Sametime session.
	 *
	 * @return the sametime session
	 */
	public STSession getStSession() {
		return stSession;
	}

	/**
	 * Initialization of the ConvoMap.
	 * @throws IOException in case of problems
	 */
	public void init() throws IOException {
		// The service type is sent together with the client protocol version, currently 7. The
		// server's own version comes back later in the open data that `channelOpened` reads.
		int serviceType = CONVO_MAP_SA;
		int protocolType = 0x51;
		int protocolVersion = clientConvoMapProtocolVersion;
		EncLevel encLevel = EncLevel.ENC_LEVEL_NONE;
		byte[] data = null;
		STId toId = null;

		// `open()` only starts the handshake. The outcome arrives in `channelOpened` or
		// `channelOpenFailed`, and until then `isInitialized` stays false and the server version
		// stays -1.
		channel = channelSvc.createChannel(serviceType, protocolType, protocolVersion, encLevel, data, toId);
		channel.addChannelListener(this);
		channel.open();
	}

	/**
	 * Shutdown of the ConvoMap.
	 * */
	public void shutdown() {
		// Closing with reason 0 and no data. `channelClosed` also clears `isInitialized` and fires
		// INIT_STATUS when the close is reported. Setting the flag here as well makes polls that
		// are already scheduled skip their send right away.
		if (channel != null) {
			channel.close(0, null);
		}
		isInitialized = false;
	}

	/**
	 * If channel is initialized.
	 *
	 * @return true, if is initialized
	 */
	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Start update checking routine.
	 */
	public synchronized void startUpdates() {
		// A restart while updates are already running and the map holds data throws the local map
		// away and asks for a full resync. The flag hides the empty full update that may answer
		// it, so listeners do not take the resync for "no conversations".
		if (autoUpdate && !innerMap.isEmpty()) {
			// silences the next full empty update.
			filterFirstFullEmpty = true;
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("filterFirstFullEmpty=true");
			}
			innerMap.clear();
			// have no current knowledge of the convo map.  Re-start with full update.
			getFullUpdate();
		} else {
			// This must be called after `channelOpened`. The request is dropped unless
			// `isInitialized` is true when the 200 ms delay ends, and polling only continues from
			// responses, so an early call starts nothing.
			autoUpdate = true;
			getFullUpdate();
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("startUpdates");
		}
	}

	/**
	 * Checks if is started.
	 *
	 * @return true, if is started
	 */
	public synchronized boolean isStarted() {
		return autoUpdate;
	}

	/**
	 * Stop update checking routine.
	 */
	public synchronized void stopUpdates() {
		autoUpdate = false;
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("stopUpdates");
		}
	}

	/**
	 * Add a ConvoMapListener.
	 * @param listener the listener to be added to the ConvoMap
	 */
	public void addListener(ConvoMapListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove a ConvoMapListener.
	 * @param listener the listener to be removed from the ConvoMap
	 */
	public void removeListener(ConvoMapListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Gets the conversation.
	 *
	 * @param uid the uid
	 * @return the conversation
	 */
	public ConvoItem getConversation(String uid) {
		return innerMap.get(uid);
	}

	/**
	 * Retrieve all conversations sorted.
	 * @return the array of current conversations (could be empty)
	 */
	public ConvoItem[] getConversations() {
		// one snapshot, as the channel thread may add or remove items meanwhile
		ConvoItem[] array = innerMap.values().toArray(new ConvoItem[0]);

		if (array.length > 0) {
			// sorted by the natural order of ConvoItem
			Arrays.sort(array);
		}

		return array;
	}

	/**
	 * Requires.
	 *
	 * @param feature the feature
	 * @param ver the ver
	 * @throws UnsupportedOperationException the unsupported operation exception
	 */
	private void requires(final String feature, final int ver) throws UnsupportedOperationException {
		// Before the channel opens the version is -1, so every feature check throws. With a v5
		// server, `removeMembers` (needs 5) goes through while `clearReaction` (needs 7) throws
		// before any bytes are sent.
		if (getServerVersion() < ver) {
			throw new UnsupportedOperationException("Server convomapSA is v[" + getServerVersion() + "] feature["
				+ feature + "] requires v[" + ver + "]");
		}
	}

	/**
	 * Do tag.
	 *
	 * @param operation the operation
	 * @param convoId the convo id
	 * @param tagName the tag name
	 */
	private void doTag(short operation, String convoId, String tagName) {
		// Tagging needs server v4. `addTag` and `removeTag` share this body and differ only in the
		// message number.
		requires("tagging", 4);

		// The payload is two NDR UTF strings, conversation id then tag name. An IOException is
		// only logged, so callers get no signal that the request was not sent.
		try (NdrOutputStream ndr = new NdrOutputStream()) {
			ndr.writeUTF(convoId);
			ndr.writeUTF(tagName);
			channel.sendMsg(operation, ndr.toByteArray(), false);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Error in doTag:" + e.getMessage(), e);
		}
	}

	/**
	 * Adds the tag.
	 *
	 * @param convoId the convo id
	 * @param tagName the tag name
	 * @throws UnsupportedOperationException the unsupported operation exception
	 */
	public void addTag(String convoId, String tagName) throws UnsupportedOperationException {
		doTag(UPDATE_TAG_REQ, convoId, tagName);
	}

	/**
	 * Removes the tag.
	 *
	 * @param convoId the convo id
	 * @param tagName the tag name
	 * @throws UnsupportedOperationException the unsupported operation exception
	 */
	public void removeTag(String convoId, String tagName) throws UnsupportedOperationException {
		doTag(REMOVE_TAG_REQ, convoId, tagName);
	}

	/**
	 * return a list of members in a group conversation.
	 * Place = key
	 * @param placeId is Convo With
	 * @throws UnsupportedOperationException the unsupported operation exception
	 */
	public void getMembers(final String placeId) throws UnsupportedOperationException {
		// This variant sends no request id. `onGetMembersResponse` then finds fewer than 4
		// trailing bytes and reports -1.
		requires("getMembers", 2);
		try (NdrOutputStream ndr = new NdrOutputStream()) {
			ndr.writeUTF(placeId);
			channel.sendMsg(GET_MEMBERS_REQ, ndr.toByteArray(), false);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Error in getMembers:" + e.getMessage(), e);
		}
	}

	/**
	 * return a list of members in a group conversation.
	 * Place = key
	 * @param placeId is Convo With
	 * @param requestId to correlate the request with the response.
	 * @throws UnsupportedOperationException the unsupported operation exception
	 */
	public void getMembers(final String placeId, final int requestId) throws UnsupportedOperationException {
		requires("getMembers", 2);
		try (NdrOutputStream ndr = new NdrOutputStream()) {
			ndr.writeUTF(placeId);
			// The request id follows the place id so the MEMBERS event can be matched to this
			// call.
			ndr.writeInt(requestId);
			channel.sendMsg(GET_MEMBERS_REQ, ndr.toByteArray(), false);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Error in getMembers:" + e.getMessage(), e);
		}
	}

	/**
	 * Invite members.
	 *
	 * @param placeId the place id
	 * @param topicName the topic name
	 * @param userIds the user ids
	 * @throws UnsupportedOperationException the unsupported operation exception
	 */
	public void inviteMembers(String placeId, String topicName, String[] userIds)
		throws UnsupportedOperationException {
		// The layout is place id, topic, a short count, then one UTF string per user. A null or
		// empty array still writes a count of 0, so the shape is always the same.
		requires("inviteMembers", 2);
		try (NdrOutputStream ndr = new NdrOutputStream()) {
			ndr.writeUTF(placeId);
			ndr.writeUTF(topicName);
			short userCount = 0;

			if (userIds != null && userIds.length > 0) {
				// if something to write, write the count and the names.
				userCount = (short) userIds.length;
				ndr.writeShort(userCount);
				for (String userId : userIds) {
					ndr.writeUTF(userId);
				}
			} else {
				ndr.writeShort(0);
			}

			channel.sendMsg(INVITE_MEMBERS_REQ, ndr.toByteArray(), false);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Error in inviteMembers:" + e.getMessage(), e);
		}
	}

	/**
	 * Removes the members.
	 *
	 * @param placeId the place id
	 * @param userIds the user ids
	 * @throws UnsupportedOperationException the unsupported operation exception
	 */
	public void removeMembers(String placeId, String[] userIds)
		throws UnsupportedOperationException {
		// Same layout as `inviteMembers` minus the topic, and it needs server v5.
		requires("removeMembers", 5);
		try (NdrOutputStream ndr = new NdrOutputStream()) {
			ndr.writeUTF(placeId);
			short userCount = 0;

			if (userIds != null && userIds.length > 0) {
				// if something to write, write the count and the names.
				userCount = (short) userIds.length;
				ndr.writeShort(userCount);
				for (String userId : userIds) {
					ndr.writeUTF(userId);
				}
			} else {
				ndr.writeShort(0);
			}

			channel.sendMsg(REMOVE_MEMBERS_REQ, ndr.toByteArray(), false);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Error in removeMembers:" + e.getMessage(), e);
		}
	}

	/**
	 * Requests removal of the conversation on the server side.
	 *
	 * @param convoWith the convo with
	 */
	public void remove(String convoWith) {
		// The key is sent as raw UTF-8 bytes rather than an NDR string, with no version check.
		// `innerMap` is not touched here; entries leave it only when an update response carries a
		// remove op for the key.
		channel.sendMsg(REMOVE_REQ, convoWith.getBytes(StandardCharsets.UTF_8), false);
	}

	/**
	 * Requests removal of the conversation on the server side.
	 *
	 * @param convoItem the conversation to remove
	 */
	public void remove(ConvoItem convoItem) {
		remove(convoItem.getConvoWith());
	}

	/**
	 * Reset unread count marks it on the server side
	 * but does not remove from the latest here.
	 *
	 * @param convoWith the convo with
	 */
	public void markRead(String convoWith) {
		// The unread count stays in the local item until a later update reports it. The null
		// checks only log, and the send happens only when both the channel and the key are
		// present.
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("resetUnreadCount - for convoId[" + convoWith + "]");
		}

		if (channel == null) {
			logger.warning("markRead - ERROR - channel is NULL");
		}

		if (convoWith == null) {
			logger.warning("markRead - ERROR - convoWith is NULL");
		}

		if (channel != null && convoWith != null) {
			channel.sendMsg(MARK_READ_REQ, convoWith.getBytes(StandardCharsets.UTF_8), false);
		}

		if (!innerMap.containsKey(convoWith)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("resetUnreadCount - sent MarkRead: inner map does not contain [" + convoWith + "]");
			}
		}
	}

	/**
	 * Clear reaction on the server side.
	 *
	 * @param convoWith conversation key
	 */
	public void clearReaction(String convoWith) {
		// The version check runs before the null checks, so an old server throws even for a null
		// key. Otherwise this mirrors `markRead` with CLEAR_REACTION_REQ.
		requires("clearReaction", 7);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("resetClearReaction - for convoId[" + convoWith + "]");
		}

		if (channel == null) {
			logger.warning("clearReaction - ERROR - channel is NULL");
		}

		if (convoWith == null) {
			logger.warning("clearReaction - ERROR - convoWith is NULL");
		}

		if (channel != null && convoWith != null) {
			channel.sendMsg(CLEAR_REACTION_REQ, convoWith.getBytes(StandardCharsets.UTF_8), false);
		}

		if (!innerMap.containsKey(convoWith)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("resetClearReaction - sent ClearReaction: inner map does not contain [" + convoWith + "]");
			}
		}
	}

	/**
	 * Gets the update.
	 *
	 * Sends a GET_UPDATE_REQ to the connected server.
	 */
	protected void getUpdate() {
		// The 200 ms delay spaces out the polls. Initialization is checked when the task runs, not
		// when it is scheduled, so a channel closed meanwhile drops the request and the polling
		// loop ends. The returned channel is not used by any caller shown here.
		timer.schedule(new Callable<Channel>() {
			@Override
			public Channel call() throws Exception {
				if (isInitialized()) {
					// request partial update (from within the delta session)
					channel.sendMsg(GET_UPDATE_REQ, null, false);
				} else {
					logger.finest("Can not request PARTIAL_UPDATE isInitialized: false");
				}
				return channel;
			}
		}, UPDATE_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Gets the full update.
	 *
	 * Sends a GET_FULL_UPDATE_REQ to the connected server.
	 */
	protected void getFullUpdate() {
		// Same as `getUpdate` but asks for the whole map. The server answers with the same
		// GET_UPDATE_RESP that `onGetUpdateResponse` handles.
		timer.schedule(new Callable<Channel>() {
			@Override
			public Channel call() throws Exception {
				if (isInitialized()) {
					// request full update.
					channel.sendMsg(GET_FULL_UPDATE_REQ, null, false);
				} else {
					logger.finest("Can not request FULL_UPDATE isInitialized: false");
				}
				return channel;
			}
		}, UPDATE_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Fire event.
	 *
	 * @param e the e
	 */
	private void fireEventConvoMapEvent(ConvoMapEvent e) {
		// Dispatch happens on the caller's thread, the channel thread for responses, one listener
		// after another in the copy-on-write set's order.
		ConvoMapEvent.Type t = e.getType();
		for (ConvoMapListener l : listeners) {
			switch (t) {
				case INIT_STATUS:
					// report if it is started
					l.initStatus(e);
					break;
				case UPDATE:
					// report if content
					if (e.getUpdateSet().isEmpty()) {
						// an empty update along a full with no updates
						if (filterFirstFullEmpty && e.isFullUpdate()) {
							// The filter fires once and returns from the whole method, so none of
							// the remaining listeners see that event. With no listeners
							// registered, the loop never runs and the flag stays set.
							filterFirstFullEmpty = false;
							if (logger.isLoggable(Level.FINE)) {
								logger.fine("FILTERED FIRST FULL-EMPTY");
							}
							return;
						}
						// empty updates only go to adapters that accept them
						if (l instanceof ConvoMapAdapter) {
							// Only adapters that opt in receive empty updates; plain
							// `ConvoMapListener` implementations never do.
							ConvoMapAdapter convoAdapter = (ConvoMapAdapter) l;
							if (convoAdapter.acceptsEmptyUpdates()) {
								l.onConvoMapUpdate(e);
							}
						}
					} else {
						l.onConvoMapUpdate(e);
					}
					break;
				case REMOVE:
					l.onConvoRemoved(e);
					break;
				case MEMBERS:
					l.onMembersResponse(e);
					break;
				case TAGS:
					l.onConvoMapUpdate(e);
					break;
				case READ:
					// users have read the conversation
					l.onConvoMapUpdate(e);
					break;
				default:
			}
		}
	}

	/**
	 * Channel received.
	 *
	 * @param event The channel event
	 * @see com.lotus.sametime.community.ChannelListener#channelReceived(com.lotus.sametime.community.ChannelEvent)
	 */
	@Override
	public void channelReceived(final ChannelEvent event) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("channelReceived[" + EventParser.parseChannelEvent(event) + "]");
		}
	}

	/**
	 * Channel opened.
	 *
	 * @param event The channel event
	 * @see com.lotus.sametime.community.ChannelListener#channelOpened(com.lotus.sametime.community.ChannelEvent)
	 */
	@Override
	public void channelOpened(final ChannelEvent event) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("channelOpened[" + EventParser.parseChannelEvent(event) + "]");
		}

		// The flag is set before the version is read, so delayed requests that fire now can
		// already be sent.
		isInitialized = true;

		// set value from protocol version
		try {
			byte[] bytes = event.getData();
			// The open data starts with the server's protocol version as a short. No data, or data
			// that cannot be read, counts as version 1, which fails every `requires` check since
			// the lowest feature needs 2.
			if (bytes != null && bytes.length > 0) {
				NdrInputStream is = new NdrInputStream(bytes);
				serverConvoMapProtocolVersion = is.readShort();
				is.close();
			} else {
				serverConvoMapProtocolVersion = 1;
			}
		} catch (Throwable t) {
			logger.log(Level.WARNING, "Error in channelOpened:" + t.getMessage(), t);
			serverConvoMapProtocolVersion = 1;
		}

		// take the channel from the event if none was created
		if (channel == null) {
			// This covers a channel that opened without `init` having stored one. `init` assigns
			// the field itself.
			channel = event.getChannel();
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("channelOpened serverProtocolVersion[" + serverConvoMapProtocolVersion + "]");
		}
		// The INIT_STATUS event carries `isInitialized` and the event reason. Its type selects
		// `initStatus` on every listener.
		fireEventConvoMapEvent(new ConvoMapEvent(ConvoMapEvent.Type.INIT_STATUS, this, isInitialized, event.getReason()));
	}

	/**
	 * Channel open failed.
	 *
	 * @param event The channel event
	 * @see com.lotus.sametime.community.ChannelListener#channelOpenFailed(com.lotus.sametime.community.ChannelEvent)
	 */
	@Override
	public void channelOpenFailed(final ChannelEvent event) {
		logger.warning("channelOpenFailed[" + EventParser.parseChannelEvent(event) + "]");
		// Failure leaves `channel` set, and `shutdown` will still call `close` on it.
		isInitialized = false;
		fireEventConvoMapEvent(new ConvoMapEvent(ConvoMapEvent.Type.INIT_STATUS, this, isInitialized, event.getReason()));
	}

	/**
	 * Channel closed.
	 *
	 * @param event The channel event
	 * @see com.lotus.sametime.community.ChannelListener#channelClosed(com.lotus.sametime.community.ChannelEvent)
	 */
	@Override
	public void channelClosed(final ChannelEvent event) {
		logger.finest("channelClosed[" + EventParser.parseChannelEvent(event) + "]");
		isInitialized = false;
		fireEventConvoMapEvent(new ConvoMapEvent(ConvoMapEvent.Type.INIT_STATUS, this, isInitialized, event.getReason()));
	}

	/**
	 * j to s.
	 *
	 * @param jo the jo
	 * @param key the key
	 * @return the string
	 */
	private String jtos(JSONObject jo, String key) {
		// A missing key becomes "". A value that is present but not a string fails the cast with a
		// ClassCastException.
		String returnString = (String) jo.get(key);
		if (returnString == null)
			returnString = "";
		return returnString;
	}

	/**
	 * On get update response.
	 *
	 * @param event the event
	 */
	private void onGetUpdateResponse(ChannelEvent event) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("onGetUpdateResponse");
		}

		try {
			// The payload is one NDR UTF string holding a JSON object: an "update" array of {op,
			// key, value} entries, plus optional "final" and "fullUpdate" booleans.
			byte[] data = event.getData();

			if (data != null && data.length > 0) {
				NdrInputStream ndr = new NdrInputStream(data);
				String jsonString = ndr.readUTF();
				ndr.close();

				if (!jsonString.isEmpty()) {
					// at least a no update, present but complete
					HashSet<ConvoItem> removeHashSet = null;
					HashSet<ConvoItem> updateHashSet = null;
					Map<String, ConvoItem> tempCloneMap = null;

					boolean hashSetChanged = false;
					JSONObject completeJsonUpdate = JSONObject.parse(jsonString);

					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("CLIENT UPDATE: size[" + jsonString.getBytes("UTF8").length + "]");
						logger.finest("CLIENT UPDATE: jsonString[" + jsonString + "]");
						logger.finest(
							"CLIENT UPDATE: jsonObj[" + completeJsonUpdate.toJSONString() + "]");
					}

					// the array of updates
					JSONArray mostRecentArray = (JSONArray) completeJsonUpdate.get(ConvoMap.JSON_UPDATE);

					// The full update (version 3+)
					Boolean finalPartition = (Boolean) completeJsonUpdate.get(ConvoMap.FINAL_PARTITION);
					// The full-update flag is kept in a field, not a local, because it must
					// survive across partitions until the final one is reported.
					Boolean fullUpdate = (Boolean) completeJsonUpdate.get(ConvoMap.FULL_UPDATE);
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("finalPartition[" + finalPartition + "] fullUpdate[" + fullUpdate + "]");
					}

					// set full update boolean if given
					if (fullUpdate != null) {
						isFullUpdate = fullUpdate;
					} else {
						// Servers from v3 send the flag on full updates, so its absence means
						// partial. For older servers the field is left as it was, possibly null.
						if (getServerVersion() >= 3) {
							isFullUpdate = Boolean.FALSE;
						}
					}

					if (COALESCE_PARTITIONS && finalPartition != null) {
						// A non-final partition is stored whole, and the method returns without
						// firing anything. The `finally` block still runs on that return, so the
						// next poll is scheduled.
						if (finalPartition == false) {
							// queue partition and return
							queueOfPartitions.add(completeJsonUpdate);
							return;
						} else {
							// coalesce partitions to the most recent array
							final JSONArray orderedArrayOfPartitions = new JSONArray();
							// The queued partitions are concatenated in arrival order and the
							// final partition's ops go last, so later ops for the same key
							// overwrite earlier ones. When "final" is absent, or coalescing is
							// turned off by the system property, each response is applied on its
							// own.
							queueOfPartitions.forEach(obj -> {
								JSONArray tempArray = (JSONArray) obj.get(ConvoMap.JSON_UPDATE);
								orderedArrayOfPartitions.addAll(tempArray);
							});
							// append most recent
							orderedArrayOfPartitions.addAll(mostRecentArray);
							// have the complete update
							mostRecentArray = orderedArrayOfPartitions;
							// clear queue of partitions
							queueOfPartitions.clear();
						}
					}

					// Keys are a map key followed by a suffix, for example "abc.unrd" updates the
					// item stored under "abc". Ops other than "remove" and "change" are skipped
					// without a log.
					for (Object obj : mostRecentArray) {
						JSONObject jsonObj = (JSONObject) obj;
						String op = (String) jsonObj.get("op");
						String key = (String) jsonObj.get("key");

						if (op.equals("remove")) {
							if (removeHashSet == null) {
								removeHashSet = new HashSet<>();
							}

							// Only a removed ".msg" key drops the whole conversation. For
							// "abc.msg" the trailing 4 characters are cut, leaving "abc". Removes
							// of other suffixes change nothing.
							if (key.endsWith(KEY_MESSAGE)) {
								String mapKey = key.substring(0, key.length() - KEY_MESSAGE.length());
								ConvoItem removed = innerMap.remove(mapKey);
								// report only if an item was removed.
								if (removed != null) {
									removeHashSet.add(removed);
								}
							}
						} else if (op.equals("change")) {
							// `tempCloneMap` holds each touched item as it was before this
							// response changed it, and `deepCopy` later compares against it to
							// mark which fields changed.
							if (tempCloneMap == null) {
								tempCloneMap = new ConcurrentHashMap<String, ConvoItem>();
							}
							if (updateHashSet == null) {
								updateHashSet = new HashSet<>();
							}

							if (key.endsWith(KEY_TAGS)) {
								// The live item in `innerMap` is modified in place, so
								// `getConversation` already returns the new values before the
								// event fires. The clone taken just before lets the item be
								// reported only if this op really changed it.
								ConvoItem convoItem = entryFromKey(tempCloneMap, key, KEY_TAGS);
								ConvoItem clone = new ConvoItem(convoItem);
								JSONArray jsonArray = (JSONArray) jsonObj.get(JSON_UPDATE_VALUE);
								List<String> list = jsonArray.toJavaList(String.class);
								convoItem.setTags(list);
								if (!convoItem.equals(clone)) {
									updateHashSet.add(convoItem);
									if (convoItem.isEmpty() && logger.isLoggable(Level.FINE)) {
										logger.fine("ERROR ConvoMap change A: TAGS key[" + key + "] suffix[" + KEY_TAGS + "]");
									}
								}
							} else if (key.endsWith(KEY_READ)) {
								ConvoItem convoItem = entryFromKey(tempCloneMap, key, KEY_READ);
								ConvoItem clone = new ConvoItem(convoItem);
								JSONArray jsonArray = (JSONArray) jsonObj.get(JSON_UPDATE_VALUE);
								List<String> list = jsonArray.toJavaList(String.class);
								convoItem.setRead(list);
								if (!convoItem.equals(clone)) {
									updateHashSet.add(convoItem);
									if (convoItem.isEmpty() && logger.isLoggable(Level.FINE)) {
										logger.fine("ERROR ConvoMap change A: TAGS key[" + key + "] suffix[" + KEY_READ + "]");
									}
								}
							} else if (key.endsWith(KEY_LAST)) {
								ConvoItem convoItem = entryFromKey(tempCloneMap, key, KEY_LAST);
								ConvoItem clone = new ConvoItem(convoItem);
								String last = jsonObj.getString(JSON_UPDATE_VALUE);
								convoItem.setLastRead(last);
								if (!convoItem.equals(clone)) {
									updateHashSet.add(convoItem);
									if (convoItem.isEmpty() && logger.isLoggable(Level.FINE)) {
										logger.fine("ERROR ConvoMap change A: Last key[" + key + "] suffix[" + KEY_LAST + "]");
									}
								}
							} else if (key.endsWith(KEY_UNREAD_COUNT)) {
								ConvoItem convoItem = entryFromKey(tempCloneMap, key, KEY_UNREAD_COUNT);
								String longStr = (String) jsonObj.get(JSON_UPDATE_VALUE);
								// The count arrives as a decimal string, so "3" becomes 3L. Unlike
								// the other fields, the item is added to the update set even when
								// the count did not change.
								Long unreadCount = Long.parseLong(longStr);
								convoItem.setUnreadCount(unreadCount);
								updateHashSet.add(convoItem);
								if (convoItem.isEmpty() && logger.isLoggable(Level.FINE)) {
									logger
										.fine("ERROR ConvoMap change B: TAGS key[" + key + "] suffix[" + KEY_UNREAD_COUNT + "]");
								}
							} else if (key.endsWith(KEY_REACTION)) {
								ConvoItem convoItem = entryFromKey(tempCloneMap, key, KEY_REACTION);
								ConvoItem clone = new ConvoItem(convoItem);
								// A missing value clears the reaction to "" instead of leaving the
								// old one.
								String reaction = (String) jsonObj.getOrDefault(JSON_UPDATE_VALUE, "");
								convoItem.setReaction(reaction);
								if (!convoItem.equals(clone)) {
									updateHashSet.add(convoItem);
									if (convoItem.isEmpty() && logger.isLoggable(Level.FINE)) {
										logger.fine("ERROR ConvoMap change C: TAGS key[" + key + "] suffix[" + KEY_REACTION + "]");
									}
								}
							} else if (key.endsWith(KEY_MESSAGE)) {
								ConvoItem convoItem = entryFromKey(tempCloneMap, key, KEY_MESSAGE);
								ConvoItem clone = new ConvoItem(convoItem);
								// Each field of the message object goes through `jtos`, so a
								// missing field becomes "". `time` must be a JSON integer for the
								// Long cast. `type` must match a `ConvoItem.Type` constant name
								// exactly, or `valueOf` throws. `seqn` may be a number or a
								// numeric string, because it is read through `toString()`.
								JSONObject jo = (JSONObject) jsonObj.get(JSON_UPDATE_VALUE);
								convoItem.setConvoWith(jtos(jo, JSON_UPDATE_VALUE_WITH));
								convoItem.setMessage(jtos(jo, JSON_UPDATE_VALUE_MSG));
								convoItem.setSessionId(jtos(jo, JSON_UPDATE_VALUE_SID));
								convoItem.setTime((Long) jo.get(JSON_UPDATE_VALUE_TIME));
								String typeStr = jtos(jo, JSON_UPDATE_VALUE_TYPE);
								convoItem.setType(ConvoItem.Type.valueOf(typeStr));
								convoItem.setUid(jtos(jo, JSON_UPDATE_VALUE_UID));
								convoItem.setName(jtos(jo, JSON_UPDATE_VALUE_NAME));
								convoItem.setDisplayName(jtos(jo, JSON_UPDATE_VALUE_DISPLAY_NAME));
								convoItem.setToken(jtos(jo, JSON_UPDATE_VALUE_TOKEN));
								convoItem.setSeqNum(Long.parseLong(jo.get(JSON_UPDATE_VALUE_SEQ).toString()));
								if (!convoItem.equals(clone)) {
									hashSetChanged = updateHashSet.add(convoItem);
									if (convoItem.isEmpty()) {
										logger
											.warning("ERROR ConvoMap change D: TAGS key[" + key + "] suffix[" + KEY_MESSAGE + "]");
									}
								}
							} else {
								logger.warning("unknown or unhandled key in JSON[" + key + "]");
							}
						}
					}

					// report only when change entries were present
					if (updateHashSet != null) {
						// Any response with at least one change op fires UPDATE, even if no field
						// changed. An empty set then goes through the empty-update rules in
						// `fireEventConvoMapEvent`. Listeners get copies, not the live items.
						fireEventConvoMapEvent(new ConvoMapEvent(ConvoMapEvent.Type.UPDATE, this, deepCopy(tempCloneMap, updateHashSet), isFullUpdate));
						// clear the full update flag per every reported update
						isFullUpdate = null;
					}

					// `tempCloneMap` is null when the response had only remove ops, and `deepCopy`
					// then copies without change marks.
					if (removeHashSet != null) {
						fireEventConvoMapEvent(new ConvoMapEvent(ConvoMapEvent.Type.REMOVE, this, deepCopy(tempCloneMap, removeHashSet),
							Boolean.valueOf(false)));
					}
				} else {
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("Got data, converted to string but it's null or empty [" + jsonString + "]");
					}
					// Both the empty-string and no-data cases report the shared `EMPTY_UPDATE`,
					// which says full update even after a partial request.
					fireEventConvoMapEvent(EMPTY_UPDATE);
				}
			} else {
				// this branch occurs when there are no updates.
				fireEventConvoMapEvent(EMPTY_UPDATE);
			}
		} catch (IOException e) {
			// Only IOException is caught here. Other runtime exceptions from parsing skip the
			// events that follow, but the `finally` block still schedules the next poll.
			logger.log(Level.WARNING, "WARNING - last updated was not json [" + e.getMessage() + "]", e);
		} finally {
			// keep polling while auto update is on
			if (autoUpdate) {
				// This is the only place that re-arms polling. Each handled response schedules
				// exactly one more GET_UPDATE_REQ 200 ms later.
				getUpdate();
			}
		}
	}

	/**
	 * On get members response.
	 *
	 * @param event the event
	 */
	private void onGetMembersResponse(ChannelEvent event) {
		byte[] data = event.getData();
		if (data != null && data.length > 0) {
			try (NdrInputStream ndr = new NdrInputStream(data)) {
				JSONArray members = null;
				String placeId = ndr.readUTF();

				// From v7 each member comes as its own JSON object string after an int count.
				// Older servers send the whole list as one JSON array string.
				if (getServerVersion() >= 7) {
					int size = ndr.readInt();
					members = new JSONArray();
					for (int i = 0; i < size; i++) {
						String jsonString = ndr.readUTF();
						JSONObject jsonObject = JSONObject.parse(jsonString);
						members.add(jsonObject);
					}
				} else {
					String jsonString = ndr.readUTF();
					members = JSONArray.parse(jsonString);
				}

				int requestId = -1;
				// The request id is optional at the end of the payload. It is read only if 4 bytes
				// remain, and is otherwise -1, matching the one-argument `getMembers`.
				if (ndr.available() >= 4) {
					requestId = ndr.readInt();
				}

				if (logger.isLoggable(Level.FINE)) {
					logger.fine("GET MEMBERS RESPONSE: ");
				}
				ConvoMapEvent e = new ConvoMapEvent(ConvoMapEvent.Type.MEMBERS, this, members, requestId);
				// The place id travels as the event context so listeners can tell which
				// conversation the member list belongs to.
				e.setContext(placeId);
				fireEventConvoMapEvent(e);
			} catch (IOException e) {
				logger.log(Level.WARNING, "WARNING - onGetMembersResponse [" + e.getMessage() + "]", e);
			}
		} else {
			logger.warning("Got member response but no data");
		}
	}

	/**
	 * Records on the new clone which parts changed compared with the original clone.
	 *
	 * @param origClone the original clone
	 * @param newClone the new clone
	 */
	private void computeUpdateVector(ConvoItem origClone, ConvoItem newClone) {
		// Items with no snapshot get no change marks; this happens to every item when
		// `tempCloneMap` holds no entry for its `convoWith`.
		if (Objects.isNull(origClone) || Objects.isNull(newClone)) {
			return;
		}

		// Any change to the message fields is detected through the sequence number alone. For
		// example, a snapshot with seqNum 7 against a copy with seqNum 8 adds ".msg", while a new
		// message text under the same seqNum adds no mark.
		if (!origClone.getSeqNum().equals(newClone.getSeqNum())) {
			newClone.addChange(KEY_MESSAGE);
		}

		if (origClone.getUnreadCount() != newClone.getUnreadCount()) {
			newClone.addChange(KEY_UNREAD_COUNT);
		}

		if (!origClone.getReaction().equals(newClone.getReaction())) {
			newClone.addChange(KEY_REACTION);
		}

		if (!origClone.getTags().equals(newClone.getTags())) {
			newClone.addChange(KEY_TAGS);
		}

		if (!origClone.getRead().equals(newClone.getRead())) {
			newClone.addChange(KEY_READ);
		}

		if (!origClone.getLastRead().equals(newClone.getLastRead())) {
			newClone.addChange(KEY_LAST);
		}
	}

	/**
	 * Deep copy.
	 *
	 * @param tempCloneMap the temp clone map
	 * @param set the set
	 * @return the sets the
	 */
	private Set<ConvoItem> deepCopy(Map<String, ConvoItem> tempCloneMap, Set<ConvoItem> set) {
		// The TreeSet orders the copies by `ConvoItem`'s natural order, and items that compare as
		// equal keep only the first one.
		TreeSet<ConvoItem> returnSet = new TreeSet<>();

		for (ConvoItem liveItem : set) {
			// always clone starting point
			ConvoItem newClone = new ConvoItem(liveItem);

			if (tempCloneMap != null) {
				// The snapshot is looked up by the item's `convoWith`. It is found only when that
				// equals the map key taken from the JSON, which `entryFromKey` used to store it.
				ConvoItem origClone = tempCloneMap.get(liveItem.getConvoWith());
				computeUpdateVector(origClone, newClone);
			}

			returnSet.add(newClone);
		}

		return returnSet;
	}

	/**
	 * Gets or creates the live convo item for a key and keeps a clone of its original state.
	 *
	 * @param tempCloneMap the temp clone map
	 * @param fullJsonKey the full json key
	 * @param suffix the suffix
	 * @return the convo item
	 */
	private ConvoItem entryFromKey(Map<String, ConvoItem> tempCloneMap, String fullJsonKey, String suffix) {
		// `replace` removes every occurrence of the suffix, not just the trailing one, so
		// "a.tags.b.tags" becomes "a.b".
		final String mapKey = fullJsonKey.replace(suffix, "");
		// A change for an unknown key creates an empty item in `innerMap`. That is why the callers
		// log when an item is still empty after the op.
		final ConvoItem convoItem = innerMap.computeIfAbsent(mapKey, k -> new ConvoItem());
		// keep only the first clone taken during this update
		tempCloneMap.computeIfAbsent(mapKey, k -> new ConvoItem(convoItem));
		return convoItem;
	}

	/**
	 * Channel msg received.
	 *
	 * @param event The channel event
	 * @see com.lotus.sametime.community.ChannelListener#channelMsgReceived(com.lotus.sametime.community.ChannelEvent)
	 */
	@Override
	public void channelMsgReceived(final ChannelEvent event) {
		// Only update and member responses are handled. Other message types, including
		// INVITE_MEMBERS_RESP, are ignored.
		switch (event.getMessageType()) {
			case GET_UPDATE_RESP:
				// handle events from the server for partial or full updates.  Both return "update".
				onGetUpdateResponse(event);
				break;
			case GET_MEMBERS_RESP:
				onGetMembersResponse(event);
				break;
			default:
				break;
		}
	}

	/**
	 * Gets the server version.
	 *
	 * @return the server version
	 */
	public int getServerVersion() {
		// This is -1 until `channelOpened` runs, and 1 when the server sent no version, which is
		// what the `requires` checks compare against.
		return serverConvoMapProtocolVersion;
	}
}
