package com.hcl.sametime.convomap;

import com.lotus.sametime.chat.invitation.Invitation;
import com.lotus.sametime.chat.invitation.MeetingInfo;
import com.lotus.sametime.chat.invitation.MeetingType;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STUserInstance;
import com.lotus.sametime.core.types.STUserStatus;
import com.lotus.sametime.im.Im;
import com.lotus.sametime.im.ImEvent;
import com.lotus.sametime.loginattribute.LoginAttributeEvent;
import com.lotus.sametime.storage.StorageEvent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import standin.CommunityServer;

/**
 * Example: a chat client's part, against the stand-in community server of stubs/.
 */
public class ConvoMapExample {
	/** Prints each event and its items. */
	static class Printer extends ConvoMapAdapter {
		/**
		 * Prints whether opening succeeded, the failure reason and the version the server
		 * reported.
		 */
		@Override
		public void initStatus(ConvoMapEvent evt) {
			System.out.println("INIT_STATUS success[" + evt.isSuccess() + "] reason[" + evt.getReason()
				+ "] serverVersion[" + evt.getConvoMap().getServerVersion() + "]");
		}

		@Override
		public void onConvoMapUpdate(ConvoMapEvent evt) {
			System.out.println(evt);
			evt.getUpdateSet().forEach(item -> System.out.println("  " + item));
		}

		/**
		 * A removal event also carries its items in the update set, so it is printed like an
		 * update.
		 */
		@Override
		public void onConvoRemoved(ConvoMapEvent evt) {
			onConvoMapUpdate(evt);
		}

		/**
		 * The request id is the one passed to getMembers, or the default when none was given.
		 */
		@Override
		public void onMembersResponse(ConvoMapEvent evt) {
			System.out.println(evt + " requestId[" + evt.getRequestId() + "] members" + evt.getMemberList());
		}
	}

	public static void main(String[] args) throws Exception {
		CommunityServer server = new CommunityServer();
		// Four items per part, so the full update asked for by the second startUpdates arrives in
		// several parts.
		server.setPartSize(4);
		STSession alice = server.login("alice", "Alice Liddell");
		server.login("bob", "Bob Marley");
		server.login("carol", "Carol King");
		// One timer serves both maps. It is shut down only at the very end, after both maps are
		// done with it.
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

		ConvoMap convoMap = new ConvoMap(alice, timer);
		convoMap.addListener(new Printer());
		// An anonymous class can only use effectively final locals, so the counter is a mutable
		// AtomicInteger held in a final reference.
		AtomicInteger empties = new AtomicInteger();
		convoMap.addListener(new ConvoMapAdapter() {
			@Override
			public void onConvoMapUpdate(ConvoMapEvent evt) {
				if (evt.getUpdateSet().isEmpty()) {
					empties.incrementAndGet();
				}
			}

			// Only adapters that return true here receive updates whose set is empty. Printer
			// keeps the adapter's default and so doesn't print them.
			@Override
			public boolean acceptsEmptyUpdates() {
				return true;
			}
		});
		// init opens the map. startUpdates must follow it before any conversation updates arrive.
		convoMap.init();
		convoMap.startUpdates();
		step("messages both ways");
		server.send("bob", "alice", "Hi Alice");
		server.send("alice", "bob", "Hi Bob, how are you?");
		step("a group chat in a place");
		// Creates the place "team" with bob and carol as members, so carol's next message goes to
		// the place.
		convoMap.inviteMembers("team", "Team chat", new String[] { "bob", "carol" });
		server.send("carol", "team", "Hello team");
		step("tags");
		convoMap.addTag("bob", "work");
		convoMap.addTag("bob", "urgent");
		step("removeTag");
		convoMap.removeTag("bob", "urgent");
		step("markRead");
		convoMap.markRead("team");
		step("a reaction");
		server.react("bob", "alice", "thumbs-up");
		step("clearReaction");
		convoMap.clearReaction("bob");
		step("members");
		// 42 is passed back as the request id of the MEMBERS event. The call without an id below
		// reports -1.
		convoMap.getMembers("team", 42);
		convoMap.removeMembers("team", new String[] { "carol" });
		convoMap.getMembers("team");
		step("remove");
		convoMap.remove("team");
		step("getConversations");
		for (ConvoItem item : convoMap.getConversations()) {
			System.out.println("  " + item);
		}
		step("startUpdates again: one full update, sent in parts");
		// Restarting clears the map and asks for a full update.
		convoMap.startUpdates();
		step("stopUpdates");
		convoMap.stopUpdates();
		System.out.println("isStarted[" + convoMap.isStarted() + "] empty updates to the accepting adapter["
			+ empties.get() + "]");
		// shutdown reports a second INIT_STATUS, this time with success false.
		convoMap.shutdown();

		step("an older server (v1)");
		CommunityServer old = new CommunityServer();
		// Version 1 refuses tags, so addTag throws UnsupportedOperationException before sending
		// anything.
		old.setVersion(1);
		ConvoMap oldMap = new ConvoMap(old.login("alice", "Alice Liddell"), timer);
		oldMap.addListener(new Printer());
		oldMap.init();
		try {
			oldMap.addTag("bob", "work");
		} catch (UnsupportedOperationException e) {
			System.out.println("UnsupportedOperationException: " + e.getMessage());
		}
		step("a session that is not logged in");
		// A session with no login, so init reports a failed INIT_STATUS with the not-logged-in
		// reason.
		ConvoMap notLoggedIn = new ConvoMap(server.session(), timer);
		notLoggedIn.addListener(new Printer());
		notLoggedIn.init();

		step("EventParser");
		// EventParser's static methods need no ConvoMap. They turn toolkit objects into "
		// name:[value] " text.
		STUserInstance carol = new STUserInstance(new STId("carol"), null, (short) 0,
			"Carol King");
		System.out.println(EventParser.parseSTUser(carol));
		System.out.println(EventParser.parseInvitation(new Invitation("Join us", 2, false, carol,
			new MeetingInfo("team", "Team chat", "secret", "team", new MeetingType(0), false))));
		Im im = new Im(1, "alice:carol", true, EncLevel.ENC_LEVEL_NONE, carol, carol,
			new STUserStatus((short) 32, "Available"));
		System.out.println(EventParser.parseIm(new ImEvent(im, 4, im, "Hello", 27191, 0,
			"Hello".getBytes(StandardCharsets.UTF_8), 0, false)));
		System.out.println(EventParser.parseStorageEvent(new StorageEvent(1, 7, 0, carol, Arrays.asList("a"),
			new int[] { 1, 2 }, Arrays.asList(), Arrays.asList())));
		System.out.println(EventParser.parseLoginEvent(new LoginAttributeEvent(1, 0, 3, 0)));
		// Codes EventParser has no name for come out as their decimal value.
		System.out.println("getImId(99)[" + EventParser.getImId(99) + "] getStatus(96)[" + EventParser.getStatus(96)
			+ "]");
		// shutdown lets the timer's running task finish and then ends its thread, so the JVM can
		// exit.
		timer.shutdown();
	}

	/** Lets the polling catch up, then names the next step. */
	private static void step(String name) throws InterruptedException {
		// A fixed 700 ms wait. On a slow machine an event may print after the next step's heading.
		Thread.sleep(700);
		System.out.println("== " + name);
	}
}
