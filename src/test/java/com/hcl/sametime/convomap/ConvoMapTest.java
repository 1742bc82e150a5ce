package com.hcl.sametime.convomap;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.lotus.sametime.chat.invitation.Invitation;
import com.lotus.sametime.chat.invitation.MeetingInfo;
import com.lotus.sametime.chat.invitation.MeetingType;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STUserInstance;
import com.lotus.sametime.loginattribute.LoginAttributeEvent;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.CommunityServer;

class ConvoMapTest {
	private final CommunityServer server = new CommunityServer();
	/**
	 * Recorder(false) does not accept empty updates, so updates with an empty set never reach this
	 * queue.
	 */
	private final Recorder events = new Recorder(false);
	/**
	 * JUnit makes a new instance for each test, so each test has its own server, recorder and
	 * timer.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Set by connect or directly by a test. close handles only the last map assigned.
	 */
	private ConvoMap convoMap;

	/** Queues the events it gets. */
	static class Recorder extends ConvoMapAdapter {
		/**
		 * A blocking queue because events come from the map's threads while the test thread waits
		 * in poll.
		 */
		final BlockingQueue<ConvoMapEvent> queue = new LinkedBlockingQueue<>();
		final boolean empties;

		Recorder(boolean empties) {
			this.empties = empties;
		}

		@Override
		public void initStatus(ConvoMapEvent evt) {
			queue.add(evt);
		}

		@Override
		public void onConvoMapUpdate(ConvoMapEvent evt) {
			queue.add(evt);
		}

		@Override
		public void onConvoRemoved(ConvoMapEvent evt) {
			queue.add(evt);
		}

		@Override
		public void onMembersResponse(ConvoMapEvent evt) {
			queue.add(evt);
		}

		@Override
		public boolean acceptsEmptyUpdates() {
			return empties;
		}

		/**
		 * Events of other types are dropped. The five-second limit applies to each poll, so the
		 * whole wait grows as long as other events keep arriving.
		 */
		ConvoMapEvent next(ConvoMapEvent.Type type) throws InterruptedException {
			for (;;) {
				ConvoMapEvent e = queue.poll(5, TimeUnit.SECONDS);
				assertNotNull(e, "no " + type + " event");
				if (e.getType() == type) {
					return e;
				}
			}
		}

		/** Waits for an UPDATE item that matches. */
		ConvoItem until(Predicate<ConvoItem> match) throws InterruptedException {
			for (;;) {
				for (ConvoItem item : next(ConvoMapEvent.Type.UPDATE).getUpdateSet()) {
					if (match.test(item)) {
						return item;
					}
				}
			}
		}
	}

	/**
	 * The listener is added before init, so the INIT_STATUS event it sends is recorded.
	 */
	private ConvoMap connect(STSession session) throws IOException {
		convoMap = new ConvoMap(session, timer);
		convoMap.addListener(events);
		convoMap.init();
		return convoMap;
	}

	/** alice's map, started, with a message from bob in it. */
	private ConvoItem startedWithBob() throws Exception {
		server.login("bob", "Bob");
		connect(server.login("alice", "Alice")).startUpdates();
		server.send("bob", "alice", "hi");
		return events.until(i -> i.getConvoWith().equals("bob"));
	}

	@AfterEach
	void close() {
		// Null in tests that never connect, such as the EventParser test.
		if (convoMap != null) {
			convoMap.stopUpdates();
			convoMap.shutdown();
		}
		timer.shutdownNow();
	}

	@Test
	void connectsAndShutsDown() throws Exception {
		// The constructor without a timer. The test only checks opening and shutting down.
		convoMap = new ConvoMap(server.login("alice", "Alice"));
		convoMap.addListener(events);
		convoMap.init();
		assertTrue(events.next(ConvoMapEvent.Type.INIT_STATUS).isSuccess());
		assertEquals(7, convoMap.getServerVersion());
		convoMap.shutdown();
		// shutdown sends a second INIT_STATUS, with success false, and leaves the map
		// uninitialized.
		assertFalse(events.next(ConvoMapEvent.Type.INIT_STATUS).isSuccess());
		assertFalse(convoMap.isInitialized());
	}

	@Test
	void failedOpenReportsItsReason() throws Exception {
		// server.session() has no login, so opening fails with NOT_LOGGED_IN.
		connect(server.session());
		ConvoMapEvent e = events.next(ConvoMapEvent.Type.INIT_STATUS);
		assertFalse(e.isSuccess());
		assertEquals(CommunityServer.NOT_LOGGED_IN, e.getReason());
		// With the service stopped, a logged-in session fails with NO_SERVICE instead.
		server.setServiceRunning(false);
		connect(server.login("alice", "Alice"));
		assertEquals(CommunityServer.NO_SERVICE, events.next(ConvoMapEvent.Type.INIT_STATUS).getReason());
	}

	@Test
	void updatesNameTheChangedPartsAndKeepTheMapSorted() throws Exception {
		ConvoItem bob = startedWithBob();
		// A new message records the message first and then the unread count, in that order.
		assertEquals(asList(ConvoMap.KEY_MESSAGE, ConvoMap.KEY_UNREAD_COUNT), new ArrayList<>(bob.getChanges()));
		assertEquals("hi", bob.getMessage());
		assertEquals(1, bob.getUnreadCount());
		server.send("carol", "alice", "hello");
		ConvoMapEvent e = events.next(ConvoMapEvent.Type.UPDATE);
		assertFalse(e.isFullUpdate());
		// A partial update carries only the conversation that changed.
		assertEquals("carol", e.getUpdateSet().iterator().next().getConvoWith());
		ConvoItem[] all = convoMap.getConversations();
		// Newest first: carol's message came after bob's.
		assertEquals("carol", all[0].getConvoWith());
		assertEquals("bob", all[1].getConvoWith());
		assertEquals("hi", convoMap.getConversation("bob").getMessage());
		// 150 more senders bring the map to 152 conversations: bob, carol and user0 to user149.
		for (int n = 0; n < 150; n++) {
			server.send("user" + n, "alice", "hi");
		}
		// listed while the channel thread adds them
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			// Calls getConversations over and over while the additions go on, so listing during
			// concurrent updates must not throw and must reach 152 within five seconds.
			while (convoMap.getConversations().length < 152) {
				Thread.yield();
			}
		});
		convoMap.stopUpdates();
		assertFalse(convoMap.isStarted());
	}

	@Test
	void restartClearsTheMapAndSilencesTheFirstEmptyFullReply() throws Exception {
		Recorder accepting = new Recorder(true);
		startedWithBob();
		convoMap.addListener(accepting);
		// on the timer's thread, between two polls: the next poll's empty reply comes before the full reply
		timer.submit(() -> {
			// Clearing first means only events after the restart count. get() blocks until the
			// task has run.
			accepting.queue.clear();
			convoMap.startUpdates();
		}).get();
		// The first event the accepting recorder sees is the full update, not an empty reply. This
		// shows the restart silenced that reply.
		ConvoMapEvent first = accepting.next(ConvoMapEvent.Type.UPDATE);
		assertTrue(first.isFullUpdate());
		// Items of the full update record the message as changed.
		assertTrue(first.getUpdateSet().iterator().next().getChanges().contains(ConvoMap.KEY_MESSAGE));
	}

	@Test
	void fullUpdateInPartsIsOneEvent() throws Exception {
		// Both messages are sent before alice connects, so they reach her map only through the
		// full update. With two items per part, the test asserts they still come as one event of
		// two items.
		server.setPartSize(2);
		server.send("bob", "alice", "hi");
		server.send("carol", "alice", "hello");
		connect(server.login("alice", "Alice")).startUpdates();
		ConvoMapEvent e = events.next(ConvoMapEvent.Type.UPDATE);
		assertTrue(e.isFullUpdate());
		assertEquals(2, e.getUpdateSet().size());
	}

	@Test
	void emptyUpdatesReachOnlyAcceptingAdapters() throws Exception {
		Recorder accepting = new Recorder(true);
		connect(server.login("alice", "Alice")).addListener(accepting);
		convoMap.startUpdates();
		// No conversation exists, so the updates are empty. The accepting recorder gets two of
		// them.
		assertTrue(accepting.next(ConvoMapEvent.Type.UPDATE).getUpdateSet().isEmpty());
		accepting.next(ConvoMapEvent.Type.UPDATE);
		// The non-accepting recorder has only its INIT_STATUS, and nothing after it, so no empty
		// update reached it.
		events.next(ConvoMapEvent.Type.INIT_STATUS);
		assertTrue(events.queue.isEmpty());
	}

	@Test
	void removeDropsTheConversation() throws Exception {
		connect(server.login("alice", "Alice")).startUpdates();
		server.send("teammsg", "alice", "hi");
		// the key holds "msg" after another character
		ConvoItem item = events.until(i -> i.getConvoWith().equals("teammsg"));
		// The overload that takes the item rather than the key.
		convoMap.remove(item);
		assertEquals("teammsg", events.next(ConvoMapEvent.Type.REMOVE).getUpdateSet().iterator().next().getConvoWith());
		// After removal the key is no longer found, and the lookup gives null.
		assertNull(convoMap.getConversation("teammsg"));
	}

	@Test
	void markReadClearsTheUnreadCount() throws Exception {
		ConvoItem bob = startedWithBob();
		convoMap.markRead("bob");
		// markRead sets the unread count to 0, lists alice as a reader and sets lastRead to the
		// uid of bob's message, recording those three parts in that order.
		ConvoItem read = events.until(i -> i.getUnreadCount() == 0);
		assertEquals(asList("alice"), read.getRead());
		assertEquals(bob.getUid(), read.getLastRead());
		assertEquals(asList(ConvoMap.KEY_UNREAD_COUNT, ConvoMap.KEY_READ, ConvoMap.KEY_LAST),
			new ArrayList<>(read.getChanges()));
	}

	@Test
	void tagsAreAddedAndRemoved() throws Exception {
		startedWithBob();
		convoMap.addTag("bob", "work");
		events.until(i -> i.getTags().equals(asList("work")));
		convoMap.removeTag("bob", "work");
		events.until(i -> i.getTags().isEmpty());
	}

	@Test
	void reactionShowsAndIsCleared() throws Exception {
		startedWithBob();
		server.react("bob", "alice", "+1");
		events.until(i -> i.getReaction().equals("+1"));
		convoMap.clearReaction("bob");
		events.until(i -> i.getReaction().isEmpty());
	}

	@Test
	void membersAreListedInvitedAndRemoved() throws Exception {
		connect(server.login("alice", "Alice"));
		convoMap.inviteMembers("team", "Team", new String[] { "bob", "carol" });
		// The place id comes back as the event's context, and 5 as its request id.
		convoMap.getMembers("team", 5);
		ConvoMapEvent e = events.next(ConvoMapEvent.Type.MEMBERS);
		assertEquals("team", e.getContext());
		assertEquals(5, e.getRequestId());
		// The inviting user is listed first, ahead of the invited members in the order given.
		assertEquals(asList("alice", "bob", "carol"), ids(e));
		convoMap.removeMembers("team", new String[] { "carol" });
		convoMap.getMembers("team");
		e = events.next(ConvoMapEvent.Type.MEMBERS);
		// -1 is the request id when getMembers is called without one.
		assertEquals(-1, e.getRequestId());
		assertEquals(asList("alice", "bob"), ids(e));
	}

	private static List<String> ids(ConvoMapEvent e) {
		List<String> ids = new ArrayList<>();
		e.getMemberList().forEach(m -> ids.add(((JSONObject) m).getString("id")));
		return ids;
	}

	@Test
	void olderServersRefuseNewerFeaturesAndSendMembersAsOneArray() throws Exception {
		// Version 1 refuses tags and member lists. Version 6 still refuses clearReaction but
		// supports the member calls.
		server.setVersion(1);
		connect(server.login("alice", "Alice"));
		assertThrows(UnsupportedOperationException.class, () -> convoMap.addTag("bob", "work"));
		assertThrows(UnsupportedOperationException.class, () -> convoMap.getMembers("team"));
		server.setVersion(6);
		connect(server.login("alice", "Alice"));
		assertThrows(UnsupportedOperationException.class, () -> convoMap.clearReaction("bob"));
		convoMap.inviteMembers("team", "Team", new String[] { "bob" });
		convoMap.removeMembers("team", new String[] { "bob" });
		convoMap.getMembers("team", 9);
		ConvoMapEvent e = events.next(ConvoMapEvent.Type.MEMBERS);
		// After bob is removed, only the inviting user is left.
		assertEquals(asList("alice"), ids(e));
		assertEquals(9, e.getRequestId());
	}

	@Test
	void removedListenerGetsNoEvents() throws Exception {
		Recorder other = new Recorder(false);
		connect(server.login("alice", "Alice")).addListener(other);
		// Removed before shutdown, so the second recorder sees neither INIT_STATUS, while events
		// gets both: init's success and shutdown's failure.
		convoMap.removeListener(other);
		convoMap.shutdown();
		events.next(ConvoMapEvent.Type.INIT_STATUS);
		events.next(ConvoMapEvent.Type.INIT_STATUS);
		assertTrue(other.queue.isEmpty());
	}

	@Test
	void eventParserDumpsEventsAndFallsBackToDecimal() {
		STUserInstance carol = new STUserInstance(new STId("carol"), null, (short) 0, "Carol");
		String invitation = EventParser.parseInvitation(new Invitation("join", 2, true, carol,
			new MeetingInfo("m1", "Meeting", "secret", "place1", new MeetingType(9), false)));
		// Known codes print as constant names, the password is masked as ****, and unknown codes
		// such as 99 and 5 fall back to their decimal value.
		assertTrue(invitation.contains(" type:[PLACES_INVITE] "), invitation);
		assertTrue(invitation.contains(" meeting.getPassword:[****] "), invitation);
		assertTrue(invitation.contains(" meeting.getType:[ST_AUDIOBRIDGE_MEETING] "), invitation);
		assertTrue(EventParser.parseSTUser(carol).startsWith(" getDisplayName:[Carol]  getName:[carol] "));
		assertEquals(" getId:[1]  getReason:[2]  getRequestId:[3]  getStatus:[4] ",
			EventParser.parseLoginEvent(new LoginAttributeEvent(1, 2, 3, 4)));
		assertEquals("IM_TEXT_RECEIVED", EventParser.getImId(4));
		assertEquals("99", EventParser.getImType(99));
		assertEquals("ST_USER_STATUS_AWAY", EventParser.getStatus(96));
		assertEquals("5", EventParser.getInvType(5));
	}
}
