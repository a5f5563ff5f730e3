/*
 * Keeps a process-wide mirror of peer sessions and node state, fed by notices the netstream
 * service broadcasts locally, and rebroadcasts each notice on the center action for the rest of
 * the app. bindService registers the receiver and binds to the service. The receiver drops every
 * notice until onServiceConnected has set mService, and unbindService undoes both steps. Within
 * the receiver, add, delete, field, confirm and media present/close notices change the shared
 * mSessions list in place through getSessionInternal, and session relays carry a new Contact built
 * from the entry. Readers use getSession, getSessions and getSessionsCount, which filter a
 * snapshot of that list by direction bits.
 */
package net.dortevo.xctool;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Keep;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.ConnectionInfo;
import app.billing.ImageBytes;
import app.billing.ChannelManager;
import app.billing.Contact;
import app.billing.Birthday;
import app.billing.Gender;
import app.billing.Logger;
import app.billing.StreamConfig;
import app.billing.SessionInfo;
import app.billing.NameFormatter;
import app.billing.UserStatus;
import app.billing.TextValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@Keep
public class XCCenterNotify {
	private static final String TAG = XCCenterNotify.class.getSimpleName();
	/**
	 * volatile makes the instance written inside the lock in getInstance visible to threads that
	 * read it without taking the lock.
	 */
	private static volatile XCCenterNotify mInstance = null;

	/**
	 * Last node state relayed to listeners; getNodeState reports it only while the service is
	 * connected.
	 */
	private int mNodeState = 0;

	/**
	 * False until the first node-state notice is relayed, and false again after
	 * resetNodeStateNotified, so that notice goes out even when its state equals mNodeState.
	 */
	private boolean mNodeStateNotified = false;

	/**
	 * Sessions in arrival order, changed in place by the receiver; lookups return the first entry
	 * whose sessionId matches.
	 */
	private ArrayList<Contact> mSessions = new ArrayList<Contact>();

	/**
	 * Every case ends in return, so no notice runs on into the next case's block.
	 */
	private BroadcastReceiver mDeamListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle extras = intent.getExtras();
			if (extras == null) {
				Logger.error(TAG, "no extras");
				return;
			}

			// Notices that arrive before onServiceConnected, or after a disconnect or unbind, are
			// dropped, node state included.
			if (mService == null) return;

			// A missing NOTIFY extra reads as NOTIFY_INVALID, which reaches the default case and
			// is relayed unchanged.
			int notifyId =
			    extras.getInt(XCExchange.NOTIFY, XCExchange.NOTIFY_INVALID);

			Logger.debug(TAG, "notify " + notifyId);
			switch (notifyId) {
			// An added session is stored but not relayed; listeners first hear of it from the
			// confirm notice. No check for an existing sessionId is made, so a repeated add
			// appends a second entry that lookups never reach.
			case XCExchange.NOTIFY_SESSION_ADD: {
				ConnectionInfo connectionInfo =
				    (ConnectionInfo) extras.get(XCExchange.USER);
				if (connectionInfo == null) return;
				Contact session = new Contact();
				session.sessionId = new XCXID(connectionInfo.sessionId);
				session.deviceId = new XCXID(connectionInfo.nodeId);
				session.userId = new XCXID(connectionInfo.userId);
				session.address = new XCAddress(connectionInfo.address);
				mSessions.add(session);
			} return;
			case XCExchange.NOTIFY_SESSION_DELETE:
			case XCExchange.NOTIFY_SESSION_DESTROY: {
				ConnectionInfo connectionInfo =
				    (ConnectionInfo) extras.get(XCExchange.USER);
				if (connectionInfo == null) return;
				// Looked up before removal so the removed session's data can still be relayed.
				Contact session = getSessionInternal(connectionInfo.sessionId);
				if (session == null) return;
				// Only the first match is removed, and the break ends the for-each right after the
				// removal, before the iterator could throw ConcurrentModificationException.
				for (Contact s : mSessions) {
					if (s.sessionId.equals(connectionInfo.sessionId)) {
						mSessions.remove(s);
						break;
					}
				}
				session = new Contact(session);
				resendNotify(context, extras, session);
			} return;
			case XCExchange.NOTIFY_SESSION_FIELD: {
				ConnectionInfo connectionInfo =
				    (ConnectionInfo) extras.get(XCExchange.USER);
				XCXID fieldid = (XCXID) extras.get(XCExchange.FIELDID);
				byte[] buffer = extras.getByteArray(XCExchange.BUFFER);
				// All three extras are needed; if any is missing the notice is dropped without a
				// relay.
				if (connectionInfo == null || fieldid == null || buffer == null) return;
				Logger.debug(TAG, "user session " + connectionInfo.sessionId.getHexString() + " field " + fieldid.getString());
				Contact session = getSessionInternal(connectionInfo.sessionId);
				if (session == null) return;
				// Fields are stored even before confirm but relayed only for confirmed sessions;
				// earlier fields reach listeners inside the session that confirm sends.
				updateField(session, fieldid, buffer);
				if (!session.confirmed) return;
				session = new Contact(session);
				resendNotify(context, extras, session);
			} return;
			case XCExchange.NOTIFY_SESSION_IDLE:
			case XCExchange.NOTIFY_SESSION_UPDATE:
			case XCExchange.NOTIFY_SESSION_READY: {
				ConnectionInfo connectionInfo =
				    (ConnectionInfo) extras.get(XCExchange.USER);
				if (connectionInfo == null) return;
				// getSession already returns a new Contact, so the relay carries that object
				// rather than the list entry; the lookup also drops notices for unknown sessions.
				Contact session = getSession(connectionInfo.sessionId);
				if (session == null) return;
				resendNotify(context, extras, session);
			} return;
			case XCExchange.NOTIFY_SESSION_CONFIRM: {
				ConnectionInfo connectionInfo =
				    (ConnectionInfo) extras.get(XCExchange.USER);
				if (connectionInfo == null) return;
				Logger.debug(TAG, "confirm user session " + connectionInfo.sessionId.getHexString());
				Contact session = getSessionInternal(connectionInfo.sessionId);
				if (session == null) return;
				Logger.debug(TAG, "found confirm user session " + connectionInfo.sessionId.getHexString());
				// The suffix is computed while this session is still unconfirmed and is matched
				// against all stored sessions, with itself skipped by sessionId.
				session.nickname = buildPostfix(session);
				session.confirmed = true;
				// Relayed as NOTIFY_SESSION_ADD with only the SESSION, USER and NOTIFY extras; the
				// incoming extras are not carried over.
				Intent resend_intent = new Intent(XCExchange.LOCAL_NOTIFY_CENTER);
				resend_intent.putExtra(XCExchange.SESSION, new Contact(session));
				resend_intent.putExtra(XCExchange.USER, connectionInfo);
				resend_intent.putExtra(XCExchange.NOTIFY, XCExchange.NOTIFY_SESSION_ADD);
				LocalBroadcastManager.getInstance(context).sendBroadcast(resend_intent);
			} return;
			case XCExchange.NOTIFY_NODE_STATE: {
				int state = extras.getInt(XCExchange.STATE);
				// Repeats are suppressed: state 2 followed by state 2 is relayed once, and after
				// resetNodeStateNotified the same 2 is relayed again. A missing STATE extra reads
				// as 0.
				if (mNodeStateNotified &&
				    mNodeState == state) return;
				mNodeState = state;
				mNodeStateNotified = true;
				Intent resend_intent = new Intent(XCExchange.LOCAL_NOTIFY_CENTER);
				resend_intent.putExtra(XCExchange.STATE, mNodeState);
				resend_intent.putExtra(XCExchange.NOTIFY, XCExchange.NOTIFY_NODE_STATE);
				LocalBroadcastManager.getInstance(context).sendBroadcast(resend_intent);
			} return;
			case XCExchange.NOTIFY_NODE_NOT_CONNECTED: {
				resendNotify(context, extras, null);
			} return;
			case XCExchange.NOTIFY_MEDIA_CLOSE: {
				StreamConfig streamConfig =
				    (StreamConfig) extras.get(XCExchange.MEDIA_ACTION);
				if (streamConfig == null) return;
				Contact session = getSessionInternal(streamConfig.sessionId);
				if (session == null) return;
				// A count that disagrees with the stored slots is only logged; the slots are
				// cleared either way, so the relayed session has none.
				int channels_count =
				    ChannelManager.extractChannelPort(
				        streamConfig.medium, 1
				    );
				Logger.debug(Contact.TAG, "input channels count " + channels_count);
				if (channels_count != session.entries.size()) {
					Logger.error(Contact.TAG, "invalid channels count " + channels_count +
					" actual channel count " + session.entries.size());
				}
				session.entries.clear();
				session = new Contact(session);
				resendNotify(context, extras, session);
			} return;
			case XCExchange.NOTIFY_MEDIA_CHANNEL_INFO: {
				SessionInfo sessionInfo =
				    (SessionInfo) extras.get(XCExchange.CHANNEL_INFO);
				if (sessionInfo == null) return;
				Contact session = getSession(sessionInfo.targetId);
				if (session == null) return;
				session = new Contact(session);
				resendNotify(context, extras, session);
			} return;
			case XCExchange.NOTIFY_MEDIA_PRESENT: {
				StreamConfig streamConfig =
				    (StreamConfig) extras.get(XCExchange.MEDIA_ACTION);
				if (streamConfig == null) return;
				Contact session = getSessionInternal(streamConfig.sessionId);
				if (session == null) return;
				int channels_count =
				    ChannelManager.extractChannelPort(
				        streamConfig.medium, 1
				    );
				// A session takes slots once per present: after a present that creates two slots,
				// a second present is dropped until close clears them.
				if (session.entries.size() != 0) {
					Logger.error(TAG, "session " + session.sessionId.getHexString() +
					" already has channels count " + session.entries.size());
					return;
				}
				Logger.debug(Contact.TAG, "input channels count " + channels_count);
				// Slot i gets the id buildChannelId(1, i) and false as its flag, so a count of 3
				// gives slots for indices 0, 1 and 2.
				for (int i = 0; i < channels_count; i ++) {
					session.entries.add(
					    new Contact.Slot(
					        ChannelManager.buildChannelId(
					            1, i
					        ), false
					    )
					);
				}
				session = new Contact(session);
				resendNotify(context, extras, session);
			} return;
			// The channel registry moves between bound and streaming before the notice goes on.
			case XCExchange.NOTIFY_MEDIA_STREAM_START:
			case XCExchange.NOTIFY_MEDIA_STREAM_END: {
				// The registry is told true for start and false for end only when CHANNELID is
				// present; the notice is relayed in both cases, with no session.
				XCXID channelId = (XCXID) extras.get(XCExchange.CHANNELID);
				if (channelId != null)
					ChannelManager.getInstance().streamNotified(channelId, notifyId == XCExchange.NOTIFY_MEDIA_STREAM_START);
				resendNotify(context, extras, null);
			} return;
			case XCExchange.NOTIFY_MEDIA_BIND:
			case XCExchange.NOTIFY_MEDIA_STREAMING:
			case XCExchange.NOTIFY_MEDIA_BUSY:
			case XCExchange.NOTIFY_MEDIA_UNBIND: {
				StreamConfig streamConfig =
				    (StreamConfig) extras.get(XCExchange.MEDIA_ACTION);
				if (streamConfig == null) return;
				// The session lookup only gates the relay; notices for unknown sessions are
				// dropped.
				Contact session = getSession(streamConfig.sessionId);
				if (session == null) return;
				resendNotify(context, extras, session);
			} return;
			default:
				// Any other id, including NOTIFY_INVALID and ids with no case such as
				// NOTIFY_SESSION_CREATE, is relayed with its extras and no session.
				resendNotify(context, extras, null);
			}
		}
	};

	/**
	 * Maps a field notice onto the session. User id, birthday, avatar, gender, status and binder
	 * direction go to typed members. The session id field is ignored, so sessionId stays the
	 * lookup key set on add. Any other id is stored as a TextValue in fields under its string
	 * name. Text values are decoded with new String(buffer), which uses the platform default
	 * charset.
	 */
	private void updateField(
	    Contact session, XCXID fieldid, byte[] buffer) {
		Logger.verbose(TAG, "session " + session.sessionId.getHexString() + " field " + fieldid.getString());
		if (fieldid.compareToString(XCExchange.KEY_PROFILE_USERID) == 0) {
			session.userId = new XCXID(buffer);
			return;
		} if (fieldid.compareToString(XCExchange.KEY_PROFILE_BIRTHDAY) == 0) {
			session.birthday = new Birthday(new String(buffer));
			return;
		} if (fieldid.compareToString(XCExchange.KEY_PROFILE_AVATAR) == 0) {
			session.profile = new ImageBytes(buffer);
			return;
		} if (fieldid.compareToString(XCExchange.KEY_PROFILE_GENDER) == 0) {
			session.genderValue = new Gender(new String(buffer));
			return;
		} if (fieldid.compareToString(XCExchange.KEY_PROFILE_STATUS) == 0) {
			session.status = new UserStatus(new String(buffer));
			return;
		} if (fieldid.compareToString(XCExchange.KEY_PROFILE_BINDER) == 0) {
			// The direction set here is what buildPostfix and getSessions test with their bit
			// masks.
			session.direction = new XCDirection(new String(buffer));
			return;
		} if (fieldid.compareToString(XCExchange.KEY_PROFILE_SESSIONID) == 0) {
			Logger.debug(TAG, "not processing field");
			return;
		}
		String name = fieldid.getString();
		TextValue value = new TextValue(buffer);
		session.fields.put(name, value);
	}

	private XCCenterNotify() {
	}

	// Returns a " N" suffix so that the session's display name differs from
	// other sessions that share the same name and the incoming direction bit.
	private String buildPostfix(Contact session) {
		// Each match on the current name plus suffix bumps retry and restarts the scan, so the
		// result is the first suffix no other incoming session uses. Example: incoming peers have
		// display names Ann and Ann 1. The first pass matches Ann and retry becomes 1, the next
		// pass matches Ann 1 and retry becomes 2, and the third finds no Ann 2 and returns " 2".
		int s = mSessions.size();
		String ret = "";
		int retry = 0;
		for (int i = 0; i < s; i ++) {
			Contact s_session = mSessions.get(i);
			String s_name = NameFormatter.formatDisplayName(s_session);
			String postfix = "";
			if (retry != 0) {
				postfix = " " + retry;
			}
			String compare_name;
			compare_name = NameFormatter.formatDisplayName(session);
			compare_name += postfix;
			if (!compare_name.equals(s_name)) continue;
			if (session.sessionId.equals(s_session.sessionId)) continue;
			// A session without the incoming bit never gets a suffix, since every comparison stops
			// here and retry stays 0.
			if ((session.direction.getDirection() & XCNetstream.DIRECTION_INCOMING) == 0) continue;
			if ((s_session.direction.getDirection() & XCNetstream.DIRECTION_INCOMING) == 0) continue;
			retry ++;
			// restart the scan from the first session
			i = -1;
		}
		if (retry != 0) {
			ret = " " + retry;
		}
		return ret;
	}

	/**
	 * The second null check inside the lock stops two threads that both saw null from creating two
	 * instances.
	 */
	public static XCCenterNotify getInstance() {
		if (mInstance == null) {
			synchronized (XCCenterNotify.class) {
				if (mInstance == null) {
					mInstance = new XCCenterNotify();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Returns the stored entry itself, so callers in the receiver change the mirrored session in
	 * place; returns null if no sessionId matches.
	 */
	private Contact getSessionInternal(XCXID sessionid) {
		for (Contact c : mSessions) {
			if (c.sessionId.equals(sessionid)) {
				return c;
			}
		}
		return null;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
		        IBinder binder) {
			Logger.debug(TAG, "onServiceConnected");
			// The cast expects the binder to be an XCNetstreamService.LocalBinder; any other
			// binder throws ClassCastException here.
			XCNetstreamService.LocalBinder b = (XCNetstreamService.LocalBinder) binder;
			mService = b.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			Logger.debug(TAG, "onServiceDisconnected");
			// Clearing mService makes the receiver drop notices until a reconnect; mBound stays
			// true so unbindService still releases the binding.
			mService = null;
		}
	};

	private XCNetstreamService mService = null;
	// Set once a bind is requested, connected or not, so unbindService releases it either way.
	private boolean mBound = false;

	/**
	 * Copies every incoming extra and then, when a session is given, sets SESSION, replacing any
	 * SESSION value already present.
	 */
	private void resendNotify(Context context, Bundle extras, Contact session) {
		Intent resend_intent = new Intent(XCExchange.LOCAL_NOTIFY_CENTER);
		resend_intent.putExtras(extras);
		if (session != null) {
			resend_intent.putExtra(XCExchange.SESSION, session);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(resend_intent);
	}

	public void bindService(Context context) {
		Logger.debug(TAG, "bindService");
		if (mService == null) {
			// Registered with the bind only, so a call while bound does not add a second
			// registration that would handle each notice twice.
			Logger.debug(TAG, "register listener");
			LocalBroadcastManager.getInstance(context)
			        .registerReceiver(
			                mDeamListener,
			                new IntentFilter(XCExchange.LOCAL_NOTIFY_DEAM));
			Intent intent = new Intent(context, XCNetstreamService.class);
			// Flags 0 omit BIND_AUTO_CREATE, so the connection is made only if the service is
			// running or is started by other means.
			boolean bind = context.bindService(intent, mConnection, 0);
			mBound = true;
			Logger.debug(TAG, "bind result " + bind);
		} else {
			Logger.debug(TAG, "already binded");
		}
	}

	/**
	 * Returns 0 while the service is not connected, otherwise the last relayed state.
	 */
	public int getNodeState() {
		Logger.debug(TAG, "getNodeState");
		if (mService != null) {
			return mNodeState;
		}
		return 0;
	}

	public Contact getSession(Comparator<Contact> comparator, int index, int direction) {
		ArrayList<Contact> sessions = getSessions(comparator, direction);
		// An index past the end gives null; a negative index makes ArrayList.get throw
		// IndexOutOfBoundsException.
		if (index >= sessions.size()) {
			return null;
		}
		return new Contact(sessions.get(index));
	}
	public Contact getSession(XCXID sessionid) {
		for (Contact c : mSessions) {
			if (c.sessionId.equals(sessionid)) {
				return new Contact(c);
			}
		}
		return null;
	}

	public ArrayList<Contact> getSessions(Comparator<Contact> comparator, int direction) {
		// Sorting a copy leaves mSessions in arrival order; the entries in the result are the
		// stored objects themselves.
		ArrayList<Contact> sessions =
		        new ArrayList<Contact>(mSessions);
		ArrayList<Contact> ret = new ArrayList<Contact>();
		// A session is kept when its direction shares any bit with the mask, so a mask of 0 always
		// yields an empty list.
		if (direction != 0) {
			for (Contact s : sessions) {
				if ((s.direction.getDirection() & direction) != 0) {
					ret.add(s);
				}
			}
		}
		if (comparator != null) {
			Collections.sort(ret, comparator);
		}
		return ret;
	}

	/**
	 * Uses the same bit test as getSessions, so a mask of 0 returns 0.
	 */
	public int getSessionsCount(int direction) {
		ArrayList<Contact> sessions = getSessions(null, direction);
		return sessions.size();
	}

	public void release() {
		// Only the session list is cleared; node state, the receiver and the binding stay as they
		// are.
		mSessions.clear();
	}


	public void resetNodeStateNotified() {
		Logger.debug(TAG, "resetNodeStateNotified");
		// Lets the next node-state notice through even if it repeats the last state.
		mNodeStateNotified = false;
	}

	public void unbindService(Context context) {
		Logger.debug(TAG, "unbindService");
		Logger.debug(TAG, "unregister listener");
		// The receiver is unregistered on every call, while the service is unbound only when a
		// bind was requested.
		LocalBroadcastManager.getInstance(context)
		        .unregisterReceiver(mDeamListener);
		if (mBound) {
			context.unbindService(mConnection);
			mService = null;
			mBound = false;
			return;
		}
		Logger.debug(TAG, "already unbinded");
	}

}
