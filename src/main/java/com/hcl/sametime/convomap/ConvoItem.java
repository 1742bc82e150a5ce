/*
 * Holds the state of one conversation: its key, its latest message with that message's time, uid
 * and sequence number, the unread count, reaction, tags and read state. It also keeps a set of the
 * parts that changed. The copy constructor gives an item with its own lists and no recorded
 * changes, so changes can be marked on a copy without touching the source. equals and hashCode
 * cover every data field but leave the changes out. compareTo sorts by time, newest first, and
 * breaks ties by key.
 */
package com.hcl.sametime.convomap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * ConvoItem class. One conversation of the conversation map, keyed by whom it is with
 * (the partner's user id, or the place id). Ordered newest first.
 */
public class ConvoItem implements Comparable<ConvoItem> {
	/**
	 * The kinds of conversation the server names in "type".
	 */
	public enum Type {
		/** a one-to-one chat. */
		IM,
		/** a group chat in a place. */
		PLACE
	}

	/** the key: whom the conversation is with. */
	private String convoWith = "";

	/** the most recent message. */
	private String message = "";

	/** the session id. */
	private String sessionId = "";

	/** the time of the most recent message in ms. */
	private long time = 0;

	/** the kind of conversation. */
	private Type type = null;

	/** the uid of the most recent message. */
	private String uid = "";

	/** the name. */
	private String name = "";

	/** the display name. */
	private String displayName = "";

	/** the token. */
	private String token = "";

	/** the sequence number of the most recent message. */
	private long seqNum = 0;

	/** the unread count. */
	private long unreadCount = 0;

	/** the reaction. */
	private String reaction = "";

	/** the tags. */
	private List<String> tags = new ArrayList<>();

	/** the users that read the conversation. */
	private List<String> read = new ArrayList<>();

	/** the uid of the last read message. */
	private String lastRead = "";

	/** the parts that changed (ConvoMap.KEY_*), recorded on the copies that events carry. */
	private final Set<String> changes = new LinkedHashSet<>();

	/**
	 * Constructor of an empty ConvoItem.
	 */
	public ConvoItem() {
	}

	/**
	 * Copy constructor; the recorded changes are not copied.
	 * @param other the item to copy
	 */
	public ConvoItem(ConvoItem other) {
		// Strings are shared, which is harmless because they are immutable. tags and read get
		// fresh ArrayLists, so editing either item's lists later never reaches the other. The
		// final changes set starts empty here and is not copied.
		convoWith = other.convoWith;
		message = other.message;
		sessionId = other.sessionId;
		time = other.time;
		type = other.type;
		uid = other.uid;
		name = other.name;
		displayName = other.displayName;
		token = other.token;
		seqNum = other.seqNum;
		unreadCount = other.unreadCount;
		reaction = other.reaction;
		// A copy keeps the order of the source's list.
		tags = new ArrayList<>(other.tags);
		read = new ArrayList<>(other.read);
		lastRead = other.lastRead;
	}

	/**
	 * The key. It is "" until set, and isEmpty reads that "" as no message applied yet.
	 */
	public String getConvoWith() {
		return convoWith;
	}

	/**
	 * None of the setters checks for null. equals, compareTo and isEmpty call methods on this and
	 * the other string fields, so they need non-null strings; a null here makes them throw
	 * NullPointerException.
	 */
	public void setConvoWith(String convoWith) {
		this.convoWith = convoWith;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Milliseconds. This is the first sort key in compareTo.
	 */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Null by default. equals compares the enum with ==, so a null type is allowed there.
	 */
	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * The primitive field is autoboxed on return, so the result is never null.
	 */
	public Long getSeqNum() {
		return seqNum;
	}

	public void setSeqNum(long seqNum) {
		this.seqNum = seqNum;
	}

	public long getUnreadCount() {
		return unreadCount;
	}

	/**
	 * The boxed argument is unboxed on assignment, so passing null throws NullPointerException.
	 */
	public void setUnreadCount(Long unreadCount) {
		this.unreadCount = unreadCount;
	}

	public String getReaction() {
		return reaction;
	}

	public void setReaction(String reaction) {
		this.reaction = reaction;
	}

	/**
	 * Returns the live list. Adding or removing tags changes this item's equals and hashCode, so
	 * don't edit it while the item sits in a hash-based collection.
	 */
	public List<String> getTags() {
		return tags;
	}

	/**
	 * Stores the caller's list itself, not a copy, so the caller's later edits show through. Only
	 * the copy constructor detaches the lists.
	 */
	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public List<String> getRead() {
		return read;
	}

	public void setRead(List<String> read) {
		this.read = read;
	}

	public String getLastRead() {
		return lastRead;
	}

	public void setLastRead(String lastRead) {
		this.lastRead = lastRead;
	}

	/**
	 * Checks if no message was applied yet.
	 *
	 * @return true, if empty
	 */
	public boolean isEmpty() {
		// Tests only convoWith. An item whose other fields are set but whose key is still ""
		// counts as empty.
		return convoWith.isEmpty();
	}

	/**
	 * Records a part that changed.
	 *
	 * @param change the part, one of ConvoMap.KEY_*
	 */
	public void addChange(String change) {
		// A part already recorded is ignored and keeps its first position. For example, adding
		// message, unread count, then message again leaves [message, unread count].
		changes.add(change);
	}

	/**
	 * Gets the parts that changed.
	 *
	 * @return the changes, in the order recorded
	 */
	public Set<String> getChanges() {
		// Returns the live set, in insertion order. Callers that add to it add to this item.
		return changes;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ConvoItem)) {
			return false;
		}
		ConvoItem o = (ConvoItem) obj;
		// Uses instanceof, so instances of a subclass can be equal. changes is left out, so two
		// items with the same data but different recorded changes are equal.
		return time == o.time && seqNum == o.seqNum && unreadCount == o.unreadCount && type == o.type
			&& convoWith.equals(o.convoWith) && message.equals(o.message) && sessionId.equals(o.sessionId)
			&& uid.equals(o.uid) && name.equals(o.name) && displayName.equals(o.displayName)
			&& token.equals(o.token) && reaction.equals(o.reaction) && tags.equals(o.tags)
			&& read.equals(o.read) && lastRead.equals(o.lastRead);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, which keeps equal items at equal hashes.
		return Objects.hash(convoWith, message, sessionId, time, type, uid, name, displayName, token, seqNum,
			unreadCount, reaction, tags, read, lastRead);
	}

	/**
	 * Natural order: newest first, then by key.
	 */
	@Override
	public int compareTo(ConvoItem o) {
		// The arguments are reversed to sort newest first. For this.time 100 and o.time 200,
		// Long.compare(200, 100) is positive, so this item sorts after o.
		int c = Long.compare(o.time, time);
		// Ties are broken by key in ascending order, so "bob" comes before "carol". The result is
		// 0 only for the same time and key, even when other fields differ, so a sorted set would
		// keep just one of two such items.
		return c != 0 ? c : convoWith.compareTo(o.convoWith);
	}

	@Override
	public String toString() {
		// Unlike equals, the output includes the recorded changes.
		return "ConvoItem: with[" + convoWith + "] type[" + type + "] msg[" + message + "] time[" + time
			+ "] seqNum[" + seqNum + "] unread[" + unreadCount + "] reaction[" + reaction + "] tags[" + tags
			+ "] read[" + read + "] lastRead[" + lastRead + "] changes[" + changes + "]";
	}
}
