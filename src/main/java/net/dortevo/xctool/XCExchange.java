/*
 * Constants shared by the notice path: the two local broadcast actions, the extra keys placed in
 * their intents, the profile field ids matched by XCCenterNotify.updateField, and the integer
 * notice ids its receiver switches on.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

@Keep
public class XCExchange {

	/**
	 * Lower and upper limits for username length.
	 */
	public static final int MIN_USERNAME_LEN = 6;
	public static final int MAX_USERNAME_LEN = 32;

	/**
	 * ASCII letters, digits, a space and a set of punctuation marks, held as one string of
	 * characters.
	 */
	public static final String USERNAME_FILTER =
	        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
	                + " _+-(){}[]<>!@#$^&*=.,:;|";

	/**
	 * Profile field ids are compared as strings against the FIELDID of a field notice. Userid,
	 * birthday, avatar, gender, status, binder and sessionid have their own handling there, and
	 * every other key is kept as a text field under this name.
	 */
	public static final String KEY_PROFILE_MACHINE_HOSTNAME =
	        "machine.hostname.field";
	public static final String KEY_PROFILE_USERID = "node.userid.field";
	public static final String KEY_PROFILE_STATUS = "node.status.field";
	public static final String KEY_PROFILE_FIRST_NAME = "node.firstname.field";
	public static final String KEY_PROFILE_LAST_NAME = "node.lastname.field";
	public static final String KEY_PROFILE_BIRTHDAY = "node.birthday.field";
	public static final String KEY_PROFILE_GENDER = "node.gender.field";
	public static final String KEY_PROFILE_ORGANISATION =
	        "node.organisation.field";
	public static final String KEY_PROFILE_STREET = "address.street.field";
	public static final String KEY_PROFILE_STATE = "address.state.field";
	public static final String KEY_PROFILE_COUNTRY = "address.country.field";
	public static final String KEY_PROFILE_CITY = "address.city.field";
	public static final String KEY_PROFILE_ZIP = "address.zip.field";
	public static final String KEY_PROFILE_MAINPHONE =
	        "contacts.phone.main.field";
	public static final String KEY_PROFILE_MOBILEPHONE =
	        "contacts.phone.mobile.field";
	public static final String KEY_PROFILE_FAX = "contacts.fax.field";
	public static final String KEY_PROFILE_EMAIL = "contacts.email.field";
	public static final String KEY_PROFILE_WEBPAGE = "contacts.webpage.field";
	public static final String KEY_PROFILE_AVATAR = "node.avatar.field";
	public static final String KEY_PROFILE_SESSIONID =
	        "node.sessionid.field";
	public static final String KEY_PROFILE_ICQ = "im.icq.field";
	public static final String KEY_PROFILE_SKYPE = "im.skype.field";
	public static final String KEY_PROFILE_JABBER = "im.jabber.field";
	public static final String KEY_PROFILE_GOOGLETALK = "im.googletalk.field";
	public static final String KEY_PROFILE_FACEBOOK = "social.facebook.field";
	public static final String KEY_PROFILE_TWITTER = "social.twitter.field";
	public static final String KEY_PROFILE_LINKEDIN = "social.linkedin.field";
	public static final String KEY_PROFILE_MYSPACE = "social.myspace.field";
	public static final String KEY_PROFILE_FLICKR = "social.flickr.field";
	/**
	 * Its buffer holds one of the XCDirection text keys, which sets the session's direction.
	 */
	public static final String KEY_PROFILE_BINDER =
	        "node.binder.direction.field";
	public static final String KEY_MAIN_CHAT_INTEGRATE = "main.chat.integrate";

	/**
	 * Action XCCenterNotify listens on for notices from the service; LOCAL_NOTIFY_CENTER is the
	 * action it relays them on.
	 */
	public static final String LOCAL_NOTIFY_DEAM =
	        "net.local.notify.deam";
	public static final String LOCAL_NOTIFY_CENTER =
	        "net.local.notify.center";

	/**
	 * NOTIFY carries the int notice id, and USER carries a ConnectionInfo on session notices.
	 */
	public static final String NOTIFY = "NOTIFY";
	public static final String BROADCAST = "BROADCAST";
	public static final String USER = "USER";
	public static final String NAME = "NAME";
	public static final String DESC = "DESC";
	public static final String TIME = "TIME";
	public static final String DESCRIPTOR = "DESCRIPTOR";
	public static final String DETAILS = "DETAILS";
	/**
	 * Holds the SessionInfo whose targetId selects the session for NOTIFY_MEDIA_CHANNEL_INFO.
	 */
	public static final String CHANNEL_INFO = "CHANNEL_INFO";

	public static final String SESSIONID = "SESSIONID";
	public static final String USERID = "USERID";
	public static final String DEVICEID = "DEVICEID";
	public static final String GENERATEDID = "GENERATEDID";
	public static final String DIRECTION = "DIRECTION";
	public static final String ADDRESS = "ADDRESS";
	/**
	 * FIELDID holds an XCXID and BUFFER holds the raw field bytes; NOTIFY_SESSION_FIELD needs
	 * both.
	 */
	public static final String FIELDID = "FIELDID";
	public static final String BUFFER = "BUFFER";
	/**
	 * Int node state read by the NOTIFY_NODE_STATE case, taken as 0 when absent.
	 */
	public static final String STATE = "STATE";
	public static final String MASK = "MASK";

	public static final String STREAMID = "STREAMID";
	public static final String PEERID = "PEERID";
	public static final String FLOW = "FLOW";
	/**
	 * XCXID of the channel for stream start and end notices.
	 */
	public static final String CHANNELID = "CHANNELID";
	public static final String FLAGS = "FLAGS";
	/**
	 * StreamConfig whose sessionId and medium drive the media present, close, bind, streaming,
	 * busy and unbind cases.
	 */
	public static final String MEDIA_ACTION = "MEDIA_ACTION";
	public static final String TOTAL_INFO = "TOTAL_INFO";

	/**
	 * Read when NOTIFY is missing; it falls to the default case and is relayed.
	 */
	public static final int NOTIFY_INVALID = 0;
	/**
	 * Session notices sit in 0x10 to 0x18; confirm is relayed as add, and create has no case of
	 * its own.
	 */
	public static final int NOTIFY_SESSION_ADD = 0x10;
	public static final int NOTIFY_SESSION_DELETE = 0x11;
	public static final int NOTIFY_SESSION_FIELD = 0x12;
	public static final int NOTIFY_SESSION_CONFIRM = 0x13;
    public static final int NOTIFY_SESSION_UPDATE = 0x14;
	public static final int NOTIFY_SESSION_READY = 0x15;
	public static final int NOTIFY_SESSION_IDLE = 0x16;
	public static final int NOTIFY_SESSION_CREATE = 0x17;
	public static final int NOTIFY_SESSION_DESTROY = 0x18;

	/**
	 * Node notices use 0x20 to 0x24; only state and not-connected have their own cases.
	 */
	public static final int NOTIFY_NODE_STATE = 0x20;
	public static final int NOTIFY_NODE_NOT_CONNECTED = 0x21;
	public static final int NOTIFY_NODE_IFACE_ADD = 0x22;
	public static final int NOTIFY_NODE_IFACE_DEL = 0x23;
	public static final int NOTIFY_NODE_IFACE_RESPONSE = 0x24;

	/**
	 * Broadcast ids are declared ahead of the media ids although 0x40 is higher; only the values
	 * matter to the switch.
	 */
	public static final int NOTIFY_BROADCAST_START = 0x40;
	public static final int NOTIFY_BROADCAST_STOP = 0x41;

	/**
	 * Media notices use 0x30 to 0x3b.
	 */
	public static final int NOTIFY_MEDIA_STREAM_START = 0x30;
	public static final int NOTIFY_MEDIA_STREAM_END = 0x31;
	public static final int NOTIFY_MEDIA_PREVIEW_START = 0x32;
	public static final int NOTIFY_MEDIA_PREVIEW_END = 0x33;
	public static final int NOTIFY_MEDIA_CHANNEL_INFO = 0x34;
	public static final int NOTIFY_MEDIA_TOTAL_INFO = 0x35;
	public static final int NOTIFY_MEDIA_PRESENT = 0x36;
	public static final int NOTIFY_MEDIA_CLOSE = 0x37;
	public static final int NOTIFY_MEDIA_BIND = 0x38;
	public static final int NOTIFY_MEDIA_STREAMING = 0x39;
	public static final int NOTIFY_MEDIA_BUSY = 0x3a;
	public static final int NOTIFY_MEDIA_UNBIND = 0x3b;


	/**
	 * These ids and the deam ids below have no case of their own and are relayed unchanged.
	 */
	public static final int NOTIFY_CHRONOS = 0x50;
	public static final int NOTIFY_PROVIDER_ERROR = 0x60;
	public static final int NOTIFY_CONSUMER_ERROR = 0x61;

	/**
	 * Each did value is its will value plus one.
	 */
	public static final int NOTIFY_DEAM_WILL_FOREGROUND = 0x100;	 // 256
	public static final int NOTIFY_DEAM_DID_FOREGROUND = 0x101;		 // 257
	public static final int NOTIFY_DEAM_WILL_BACKGROUND = 0x200;	 // 512
	public static final int NOTIFY_DEAM_DID_BACKGROUND = 0x201;		 // 513

	public static final String SYNCID = "SYNCID";

	/**
	 * Holds the Contact that XCCenterNotify attaches to a relayed notice.
	 */
	public static final String SESSION = "SESSION";

}
