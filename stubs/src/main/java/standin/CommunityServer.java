/* Stand-in for the community server, which can't be had here: an in-process server with the
 * conversation-map service, keeping real state per user. Sign-in is a plain stand-in. */
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.lotus.sametime.community.Channel;
import com.lotus.sametime.community.ChannelEvent;
import com.lotus.sametime.community.Login;
import com.lotus.sametime.community.STBase;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STLoginId;
import com.lotus.sametime.core.types.STUserInstance;
import com.lotus.sametime.core.util.NdrInputStream;
import com.lotus.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The server. Its own entry points: {@link #login}, {@link #session}, {@link #send}, {@link #react} and
 * the settings.
 */
public class CommunityServer {
	/** Reason of a failed open when the session is not logged in. */
	public static final int NOT_LOGGED_IN = 0x80000001;

	/** Reason of a failed open when the server runs without the service. */
	public static final int NO_SERVICE = 0x80000002;

	private static final int CONVO_MAP_SERVICE = 0x7D;

	private static final String[] PARTS = { ".msg", ".unrd", ".rctn", ".tags", ".read", ".lastRead" };

	private volatile int version = 7;
	private volatile int partSize = 100;
	private volatile boolean serviceRunning = true;
	private final Map<String, String> displayNames = new HashMap<>();
	private final Map<String, UserState> users = new HashMap<>();
	private final Map<String, Place> places = new HashMap<>();

	/** One user's conversation map: entries by key, each a map from part (PARTS) to its value. */
	private static final class UserState {
		final Map<String, JSONObject> entries = new LinkedHashMap<>();
		/** "key.part" changed since the last reply. */
		final Set<String> dirty = new LinkedHashSet<>();
		/** The parts of a full update not handed out yet. */
		final Deque<byte[]> pendingParts = new ArrayDeque<>();
	}

	/** A place for group chats. */
	private static final class Place {
		String topic = "";
		final Set<String> members = new LinkedHashSet<>();
	}

	/** Sets the service's protocol version, sent as the channel's open data (default 7). */
	public void setVersion(int version) {
		this.version = version;
	}

	/** Sets how many operations a full update holds before it goes out in parts (default 100). */
	public void setPartSize(int partSize) {
		this.partSize = partSize;
	}

	/** Runs the server with or without the conversation-map service (default with). */
	public void setServiceRunning(boolean serviceRunning) {
		this.serviceRunning = serviceRunning;
	}

	/** Logs a user in; no password is checked. */
	public synchronized STSession login(String userId, String displayName) {
		displayNames.put(userId, displayName);
		STUserInstance me = new STUserInstance(new STId(userId), new STLoginId(UUID.randomUUID().toString()),
			(short) 0x1000, displayName);
		return new STSession(new STBase(this, new Login(me)));
	}

	/** A session that is not logged in. */
	public STSession session() {
		return new STSession(new STBase(this, null));
	}

	/** The reason a channel to the service fails to open, or 0. */
	public int openFailure(STBase base, int serviceType) {
		if (!base.isLoggedIn()) {
			return NOT_LOGGED_IN;
		}
		return serviceRunning && serviceType == CONVO_MAP_SERVICE ? 0 : NO_SERVICE;
	}

	/** The channel's open data: the service's version. */
	public byte[] openData() {
		try (NdrOutputStream out = new NdrOutputStream()) {
			out.writeShort(version);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A message from a user to a user or a place. */
	public synchronized void send(String from, String to, String text) {
		Place place = places.get(to);
		String uid = UUID.randomUUID().toString();
		long time = System.currentTimeMillis();
		String sid = place != null ? to : from.compareTo(to) < 0 ? from + ":" + to : to + ":" + from;
		for (Map.Entry<String, String> target : participants(from, to).entrySet()) {
			UserState state = state(target.getKey());
			String key = target.getValue();
			JSONObject entry = state.entries.get(key);
			if (entry == null) {
				entry = new JSONObject();
				entry.put(".msg", null);
				entry.put(".unrd", "0");
				entry.put(".rctn", "");
				entry.put(".tags", new JSONArray());
				entry.put(".read", new JSONArray());
				entry.put(".lastRead", "");
				state.entries.put(key, entry);
			}
			JSONObject old = entry.getJSONObject(".msg");
			JSONObject msg = JSONObject.of("uid", uid, "type", place == null ? "IM" : "PLACE", "time", time, "sid",
				sid, "msg", text);
			msg.put("with", key);
			msg.put("name", from);
			msg.put("displayName", place == null ? displayName(key) : place.topic);
			msg.put("tok", old == null ? UUID.randomUUID().toString() : old.getString("tok"));
			msg.put("seqn", old == null ? 1L : old.getLongValue("seqn") + 1);
			set(state, key, ".msg", msg);
			if (!target.getKey().equals(from)) {
				set(state, key, ".unrd", Long.toString(Long.parseLong(entry.getString(".unrd")) + 1));
			}
		}
	}

	/** A reaction of a user in its conversation with a user or a place. */
	public synchronized void react(String from, String to, String reaction) {
		for (Map.Entry<String, String> target : participants(from, to).entrySet()) {
			set(state(target.getKey()), target.getValue(), ".rctn", reaction);
		}
	}

	/** Handles a request of the user on the channel; returns the reply, or null. */
	public synchronized ChannelEvent handle(Channel channel, String user, short type, byte[] data)
		throws IOException {
		UserState state = state(user);
		String key = data == null ? null : new String(data, StandardCharsets.UTF_8);
		NdrInputStream in = new NdrInputStream(data == null ? new byte[0] : data);
		switch (type) {
			case 0x0002: // GET_UPDATE_REQ
			case 0x0003: // GET_FULL_UPDATE_REQ
				return new ChannelEvent(channel, (short) 0x0004, 0, update(state, type == 0x0003));
			case 0x0005: // REMOVE_REQ
				if (state.entries.remove(key) != null) {
					state.dirty.add(key + ".msg");
				}
				return null;
			case 0x0006: // MARK_READ_REQ
				markRead(user, key);
				return null;
			case 0x0007: // GET_MEMBERS_REQ
				return new ChannelEvent(channel, (short) 0x0008, 0, members(in));
			case 0x0009: { // INVITE_MEMBERS_REQ
				String placeId = in.readUTF();
				Place place = places.computeIfAbsent(placeId, k -> new Place());
				place.members.add(user);
				place.topic = in.readUTF();
				place.members.addAll(readIds(in));
				return null;
			}
			case 0x000D: { // REMOVE_MEMBERS_REQ
				Place place = places.get(in.readUTF());
				if (place != null) {
					place.members.removeAll(readIds(in));
				}
				return null;
			}
			case 0x000B: // UPDATE_TAG_REQ
			case 0x000C: { // REMOVE_TAG_REQ
				key = in.readUTF();
				String tag = in.readUTF();
				JSONObject entry = state.entries.get(key);
				if (entry != null) {
					JSONArray tags = entry.getJSONArray(".tags");
					tags.remove(tag);
					if (type == 0x000B) {
						tags.add(tag);
					}
					set(state, key, ".tags", tags);
				}
				return null;
			}
			case 0x000E: // CLEAR_REACTION_REQ
				set(state, key, ".rctn", "");
				return null;
			default:
				return null;
		}
	}

	private void markRead(String reader, String key) {
		set(state(reader), key, ".unrd", "0");
		for (Map.Entry<String, String> target : participants(reader, key).entrySet()) {
			UserState state = state(target.getKey());
			JSONObject entry = state.entries.get(target.getValue());
			if (entry != null) {
				JSONArray read = entry.getJSONArray(".read");
				if (!read.contains(reader)) {
					read.add(reader);
				}
				set(state, target.getValue(), ".read", read);
				set(state, target.getValue(), ".lastRead", entry.getJSONObject(".msg").getString("uid"));
			}
		}
	}

	/** The reply to an update request: what changed since the last reply, or everything in parts. */
	private byte[] update(UserState state, boolean full) {
		if (!full && !state.pendingParts.isEmpty()) {
			return state.pendingParts.poll();
		}
		List<String> keys = new ArrayList<>();
		if (full) {
			state.pendingParts.clear();
			for (String key : state.entries.keySet()) {
				for (String part : PARTS) {
					keys.add(key + part);
				}
			}
		} else {
			keys.addAll(state.dirty);
		}
		state.dirty.clear();
		JSONArray ops = new JSONArray();
		for (String fullKey : keys) {
			int dot = fullKey.lastIndexOf('.');
			JSONObject entry = state.entries.get(fullKey.substring(0, dot));
			String part = fullKey.substring(dot);
			if (entry != null) {
				ops.add(JSONObject.of("op", "change", "key", fullKey, "value", entry.get(part)));
			} else if (part.equals(".msg")) {
				ops.add(JSONObject.of("op", "remove", "key", fullKey));
			}
		}
		if (ops.isEmpty()) {
			return new byte[0];
		}
		if (!full || ops.size() <= partSize) {
			return updateData(ops, full, null);
		}
		for (int i = 0; i < ops.size(); i += partSize) {
			int end = Math.min(i + partSize, ops.size());
			state.pendingParts.add(updateData(ops.subList(i, end), true, end == ops.size()));
		}
		return state.pendingParts.poll();
	}

	private byte[] updateData(List<Object> ops, boolean full, Boolean finalPart) {
		JSONObject update = JSONObject.of("update", ops);
		if (version >= 3) {
			update.put("fullUpdate", full);
		}
		if (finalPart != null) {
			update.put("final", finalPart);
		}
		try (NdrOutputStream out = new NdrOutputStream()) {
			out.writeUTF(update.toJSONString());
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] members(NdrInputStream in) throws IOException {
		String placeId = in.readUTF();
		Place place = places.get(placeId);
		List<JSONObject> members = new ArrayList<>();
		for (String id : place == null ? new ArrayList<String>() : place.members) {
			members.add(JSONObject.of("id", id, "displayName", displayName(id)));
		}
		try (NdrOutputStream out = new NdrOutputStream()) {
			out.writeUTF(placeId);
			if (version >= 7) {
				out.writeInt(members.size());
				for (JSONObject member : members) {
					out.writeUTF(member.toJSONString());
				}
			} else {
				out.writeUTF(JSONArray.toJSONString(members));
			}
			if (in.available() >= 4) {
				out.writeInt(in.readInt());
			}
			return out.toByteArray();
		}
	}

	private static List<String> readIds(NdrInputStream in) throws IOException {
		List<String> ids = new ArrayList<>();
		for (int n = in.readShort(); n > 0; n--) {
			ids.add(in.readUTF());
		}
		return ids;
	}

	/** Each user that takes part in the conversation of from with to, and its key for it. */
	private Map<String, String> participants(String from, String to) {
		Map<String, String> targets = new LinkedHashMap<>();
		Place place = places.get(to);
		if (place != null) {
			place.members.forEach(member -> targets.put(member, to));
		} else {
			targets.put(from, to);
			targets.put(to, from);
		}
		return targets;
	}

	/** Sets a part of an existing entry and records the change. */
	private static void set(UserState state, String key, String part, Object value) {
		JSONObject entry = state.entries.get(key);
		if (entry != null) {
			entry.put(part, value);
			state.dirty.add(key + part);
		}
	}

	private UserState state(String user) {
		return users.computeIfAbsent(user, k -> new UserState());
	}

	private String displayName(String userId) {
		return displayNames.getOrDefault(userId, userId);
	}
}
