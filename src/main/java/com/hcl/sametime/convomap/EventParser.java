/*
 * Turns Sametime SDK events and objects into one-line debug strings. Four static tables map
 * numeric codes to constant names: IM event ids, IM data types, user status types and meeting
 * types. getBestValue falls back to the decimal number when a code has no entry. Each parse method
 * puts labelled fields into a LinkedHashMap, which keeps insertion order, and mapToStr renders
 * those fields in that order as " name:[value] " segments.
 */
package com.hcl.sametime.convomap;

import com.lotus.sametime.chat.invitation.Invitation;
import com.lotus.sametime.community.Channel;
import com.lotus.sametime.community.ChannelEvent;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.core.types.STUserStatus;
import com.lotus.sametime.im.Im;
import com.lotus.sametime.im.ImEvent;
import com.lotus.sametime.loginattribute.LoginAttributeEvent;
import com.lotus.sametime.storage.StorageEvent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventParser {
  static Map<Integer, String> imMap = new HashMap<>();
  static Map<Integer, String> imEvtMap = new HashMap<>();
  static Map<Integer, String> statMap = new HashMap<>();
  static Map<Integer, String> invMap = new HashMap<>();

  static {
    // Looked up by getInvType with the value of the invitation's meeting type, and a later put
    // with the same key replaces the earlier name.
    invMap.put(9, "ST_AUDIOBRIDGE_MEETING");
    invMap.put(0, "ST_CHAT_MEETING");
    invMap.put(1, "ST_AUDIO_MEETING");
    invMap.put(2, "ST_VIDEO_MEETING");
    invMap.put(4, "ST_SHARE_MEETING");
    invMap.put(1, "ST_AUDIO_CALL");
    invMap.put(3, "ST_COLLABORATION_MEETING");
  }

  static {
    // Each trailing comment gives the hex form of its decimal key, and parseIm looks up the
    // accepting side's status type here.
    statMap.put(32, "ST_USER_STATUS_ACTIVE"); // 0x020
    statMap.put(544, "ST_USER_STATUS_ACTIVE_MOBILE"); // 0x220
    statMap.put(96, "ST_USER_STATUS_AWAY"); // 0x060
    statMap.put(128, "ST_USER_STATUS_DND"); // 0x080
    statMap.put(16384, "ST_USER_STATUS_DONTCARE"); // 0x4000
    statMap.put(8, "ST_USER_STATUS_IN_MEETING"); // 0x008
    statMap.put(512, "ST_USER_STATUS_MOBILE"); // 0x200
    statMap.put(64, "ST_USER_STATUS_NOT_USING"); // 0x040
    statMap.put(0, "ST_USER_STATUS_OFFLINE"); // 0x000
    statMap.put(4097, "ST_USER_STATUS_UNAVAILABLE"); // 0x1001
    statMap.put(-32768, "ST_USER_STATUS_UNKNOWN"); // 0x8000
  }

  static {
    imMap.put(1, "IM_OPENED");
    imMap.put(2, "IM_OPEN_FAILED");
    imMap.put(3, "IM_CLOSED");
    imMap.put(4, "IM_TEXT_RECEIVED");
    imMap.put(5, "IM_DATA_RECEIVED");
    imMap.put(6, "IM_RECEIVED");
    imMap.put(7, "IM_SEND_TEXT_FAILED");
    imMap.put(8, "IM_SEND_DATA_FAILED");
  }

  static {
    imEvtMap.put(1, "IM_TYPE_CHAT");
    imEvtMap.put(3, "IM_TYPE_INSTANT_APPSHARE");
    imEvtMap.put(15, "IM_TYPE_NOTIFY_ABOUT_EXTERNAL_USER");
    imEvtMap.put(9060, "STS_IM_TYPE_TELEPHONY_PLUG_IN");
    imEvtMap.put(27191, "IM_TYPE_RICH_TEXT");
  }

  /**
   * Pads to eight uppercase hex digits after 0x, so 255 gives "0x000000FF" and a negative value
   * prints its two's-complement form, so -1 gives "0xFFFFFFFF".
   */
  static String hex(int in) {
    return String.format("0x%08X", in);
  }

  /**
   * The int key is autoboxed for the lookup: getImId(1) yields "IM_OPENED", while an unmapped code
   * such as 99 yields "99".
   */
  public static String getBestValue(Map<Integer, String> map, int key) {
    Object val = map.get(key);
    return (val == null) ? Integer.toString(key) : val.toString();
  }

  public static String getImId(int key) {
    return getBestValue(imMap, key);
  }

  public static String getImType(int key) {
    return getBestValue(imEvtMap, key);
  }

  public static String getStatus(int key) {
    return getBestValue(statMap, key);
  }

  public static String getInvType(int key) {
    return getBestValue(invMap, key);
  }

  /**
   * Each entry becomes a space, the key, a colon, the bracketed value and another space, so {a=1,
   * b=null} renders as " a:[1]  b:[null] " with two spaces between entries, and an empty map gives
   * "".
   */
  private static String mapToStr(LinkedHashMap<String, Object> map) {
    StringBuffer buf = new StringBuffer();
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      buf.append(" ");
      buf.append(entry.getKey());
      buf.append(":");
      buf.append("[");
      buf.append(entry.getValue());
      buf.append("]");
      buf.append(" ");
    }
    return buf.toString();
  }

  /**
   * Type 2 is shown as PLACES_INVITE and any other type as its raw int. The inviter and meeting
   * info are dereferenced directly, so a null for either throws NullPointerException.
   */
  public static String parseInvitation(Invitation i) {
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    map.put("message", i.getInviteMessage());
    map.put("type", 2 == i.getType() ? "PLACES_INVITE" : i.getType());
    map.put("isAutoJoin", i.isAutoJoin());
    map.put("inviter.getDisplayName", i.getInviter().getDisplayName());
    map.put("inviter.getNickName", i.getInviter().getNickName());
    map.put("inviter.isExternalUser", i.getInviter().isExternalUser());
    map.put("meeting.getDisplayName", i.getMeetingInfo().getDisplayName());
    map.put("meeting.uniqName", i.getMeetingInfo().getName());
    // never expose the meeting password in the dump
    map.put("meeting.getPassword", i.getMeetingInfo().getPassword() != null ? "****" : null);
    map.put("meeting.getPlaceName", i.getMeetingInfo().getPlaceName());
    map.put("meeting.getType", getInvType(i.getMeetingInfo().getType().getValue()));
    map.put("meeting.is1on1", i.getMeetingInfo().is1on1());
    return mapToStr(map);
  }

  public static String parseIm(ImEvent e) {
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    map.put("id", EventParser.getImId(e.getId()));
    map.put("text", e.getText());
    map.put("dataType", EventParser.getImType(e.getDataType()));
    map.put("dataSubType", e.getDataSubType());
    byte[] data = e.getData();
    // Payload bytes are decoded as UTF-8, and a null payload is shown as an empty string rather
    // than "null".
    map.put("data", data != null ? new String(data, StandardCharsets.UTF_8) : "");
    map.put("reason", e.getReason());
    // Only the class name of the event source is recorded, not its contents.
    map.put("source", e.getSource().getClass().getName());
    map.put("consumed", e.isConsumed());
    map.put("encrypted", e.isEncrypted());

    Im i = e.getIm();
    map.put("im.getType", i.getType());
    map.put("im.sessionId", i.getSessionId());
    map.put("im.isOpen", i.isOpen());
    map.put("im.getEncLevel", i.getEncLevel());
    map.put("im.getPartnerDetails", i.getPartnerDetails());
    map.put("im.getPartner", i.getPartner());
    map.put("im.getToUser", i.getToUser());
    STUserStatus s = i.getAcceptingSideStatus();
    // The status keys are added only when an accepting-side status exists, so they are absent from
    // the output otherwise.
    if (s != null) {
      map.put("im.getStatusDescription", s.getStatusDescription());
      map.put("im.statusType", EventParser.getStatus(s.getStatusType()));
    }

    return mapToStr(map);
  }

  /**
   * Declared to return Object, but the result is always the String built by mapToStr.
   */
  public static Object parseStorageEvent(StorageEvent e) {
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    map.put("getFailedAttrKeys", e.getFailedAttrKeys());
    map.put("getId", e.getId());
    map.put("getRequestId", e.getRequestId());
    map.put("getRequestResult", e.getRequestResult());
    map.put("getSTUser", e.getSTUser());
    map.put("getUnchangedList", e.getUnchangedList());
    // Arrays.toString lists the array elements instead of the array's identity string, and a null
    // array becomes "null".
    map.put("getUpdatedKeys", Arrays.toString(e.getUpdatedKeys()));
    map.put("getAttrList", e.getAttrList());
    return mapToStr(map);
  }

  public static Object parseChannelEvent(ChannelEvent e) {
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    Channel c = e.getChannel();
    // Service and protocol numbers are shown in hex through hex() so they read as fixed-width
    // codes.
    map.put("getServiceType", EventParser.hex(c.getServiceType()));
    map.put("getProtocolType", EventParser.hex(c.getProtocolType()));
    map.put("getProtocolVersion", EventParser.hex(c.getProtocolVersion()));
    map.put("getRemoteInfo", c.getRemoteInfo());
    return mapToStr(map);
  }

  public static Object parseLoginEvent(LoginAttributeEvent e) {
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    map.put("getId", e.getId());
    map.put("getReason", e.getReason());
    map.put("getRequestId", e.getRequestId());
    map.put("getStatus", e.getStatus());
    return mapToStr(map);
  }

  public static String parseSTUser(STUser user) {
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    map.put("getDisplayName", user.getDisplayName());
    map.put("getName", user.getName());
    map.put("getDesc", user.getDesc());
    // Records both the raw id value and the id object's own toString, which may differ in format.
    map.put("getId.getId", user.getId().getId());
    map.put("getId", user.getId().toString());
    map.put("getNickName", user.getNickName());
    return mapToStr(map);
  }
}
