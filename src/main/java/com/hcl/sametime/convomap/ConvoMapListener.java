package com.hcl.sametime.convomap;

/**
 * Interface for passing notification events to interested consumers.
 */
public interface ConvoMapListener {
  /**
   * Update members of an existing Convo.
   */
  void onMembersResponse(final ConvoMapEvent evt);

  /**
   * Update of one or more convos.
   */
  void onConvoMapUpdate(final ConvoMapEvent evt);

  /**
   * Notification that a convo has been removed.
   */
  void onConvoRemoved(final ConvoMapEvent evt);

  /**
   * The event's update set is never null, but isFullUpdate may return null.
   */
  void initStatus(final ConvoMapEvent evt);
}
