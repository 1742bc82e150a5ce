/*
 * Carries one notification from a ConvoMap to its listeners: an event type, the source map, a
 * success flag, a reason code and either a set of convo items or a list of member objects tied to
 * a request id. Constructors form two families that differ by whether convos is a Set or a List.
 * Whichever payload is not supplied is filled with an empty static default. All fields except
 * context are final, and context can be attached after construction through setContext.
 */
package com.hcl.sametime.convomap;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ConvoMapEvents serve as value objects for passing data in the listener methods.
 */
@SuppressFBWarnings({ "EI_EXPOSE_REP", "EI_EXPOSE_REP2" })
public class ConvoMapEvent {
  public enum Type {
    INIT_STATUS,
    UPDATE,
    REMOVE,
    MEMBERS,
    TAGS,
    READ,
    LAST
  }

  private static final HashSet<ConvoItem> DEFAULT_SET = new HashSet<ConvoItem>(0);
  private static final ArrayList<Object> DEFAULT_LIST = new ArrayList<Object>(0);

  private final Set<ConvoItem> updateSet;
  private final List<Object> updateList;
  private final ConvoMap convoMap;
  private final Type type;
  private final int reason, requestId;
  private final boolean success;
  private String context = null;
  private final Boolean fullUpdate;

  // Set-based constructor: a null convos is replaced by DEFAULT_SET, so getUpdateSet returns a
  // non-null set for every event. requestId is fixed at -1 and isFullUpdate is kept as given,
  // including null.
  public ConvoMapEvent(final Type type, final ConvoMap src, final Set<ConvoItem> convos,
      final boolean success, final int reason, final Boolean isFullUpdate) {
    super();
    this.convoMap = src;
    this.updateList = DEFAULT_LIST;
    this.updateSet = convos == null ? DEFAULT_SET : convos;
    this.type = type;
    this.reason = reason;
    this.success = success;
    this.fullUpdate = isFullUpdate;
    this.requestId = -1;
  }

  // List-based constructor for member responses: convos is stored as passed, even if null, while
  // the update set is the empty default and fullUpdate is false.
  public ConvoMapEvent(final Type type, final ConvoMap src, final List<Object> convos,
      final boolean success, final int reason, final int requestId) {
    super();
    this.convoMap = src;
    this.updateList = convos;
    this.updateSet = DEFAULT_SET;
    this.type = type;
    this.reason = reason;
    this.success = success;
    this.fullUpdate = false;
    this.requestId = requestId;
  }

  public ConvoMapEvent(final Type type, final ConvoMap src, final Set<ConvoItem> convos,
      final Boolean fullUpdate) {
    // default case
    this(type, src, convos, true, -1, fullUpdate);
  }

  public ConvoMapEvent(final Type type, final ConvoMap src, final List<Object> convos,
      final int requestId) {
    // default case
    this(type, src, convos, true, -1, requestId);
  }

  // Builds a status-only event with an empty update set, requestId -1 and a null fullUpdate.
  public ConvoMapEvent(final Type type, final ConvoMap src, final boolean success,
      final int reason) {
    this(type, src, (Set<ConvoItem>) null, success, reason, null);
  }

  // Same as the status-only form with success true and reason -1.
  public ConvoMapEvent(final Type type, final ConvoMap src) {
    this(type, src, (Set<ConvoItem>) null, true, -1, null);
  }

  public Set<ConvoItem> getUpdateSet() {
    return updateSet;
  }

  public List<Object> getMemberList() {
    return updateList;
  }

  public ConvoMap getConvoMap() {
    return convoMap;
  }

  public Type getType() {
    return type;
  }

  public int getReason() {
    return reason;
  }

  public int getRequestId() {
    return requestId;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getContext() {
    return context;
  }

  public void setContext(String context) {
    this.context = context;
  }

  // Returns a Boolean that is null for events built by the status-only constructors, so callers
  // must check for null before unboxing.
  public Boolean isFullUpdate() {
    return fullUpdate;
  }

  @Override
  public String toString() {
    return "ConvoMapEvent: type[" + type + "] reason[" + reason + "] success[" + success
        + "] context[" + context + "] fullUpdate[" + fullUpdate + "]";
  }

}
