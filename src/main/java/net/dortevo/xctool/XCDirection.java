/*
 * Holds a stream direction both as int bits and as one of four text keys, kept in step by the
 * setDirection overloads so a direction can travel as a text field and be read back as bits.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class XCDirection implements Serializable, XCObject {

	private int mDirection;

	/**
	 * Text form derived from mDirection by setDirection(int), returned by getString, getHexString
	 * and getBytes.
	 */
	private String mString;

	public static final String NONE = "none.value";

	public static final String INCOMING = "direction.incoming.value";

	public static final String OUTGOING = "direction.outgoing.value";

	public static final String BIDIRECTIONAL =
		"direction.bidirectional.value";

	public XCDirection() {
		setDirection(XCNetstream.DIRECTION_NONE);
	}

	public XCDirection(int direction) {
		setDirection(direction);
	}

	public XCDirection(String direction) {
		setDirection(direction);
	}

	public XCDirection(XCDirection direction) {
		mDirection = direction.mDirection;
		mString = direction.mString;
	}

	@Override
	public byte[] getBytes() {
		// Encoded with the platform default charset.
		return mString.getBytes();
	}

	public int getDirection() {
		return mDirection;
	}

	@Override
	public String getHexString() {
		return mString;
	}

	@Override
	public String getString() {
		return mString;
	}

	public boolean isBidirectional() {
		// True when both bits of mask 3 are set, so 3 and 7 both count; isIncoming and isOutgoing
		// test for exact equality instead.
		return ((mDirection & 3) == 3);
	}

	public boolean isIncoming() {
		return (mDirection == XCNetstream.DIRECTION_INCOMING);
	}

	public boolean isNone() {
		return (mDirection == XCNetstream.DIRECTION_NONE);
	}

	public boolean isOutgoing() {
		return (mDirection == XCNetstream.DIRECTION_OUTGOING);
	}

	public XCDirection setDirection(int direction) {
		mDirection = direction;
		// Tests run in this order, so 3 gets BIDIRECTIONAL; any value matching none of the three
		// keeps the NONE text while mDirection keeps the value itself.
		mString = NONE;
		if (isBidirectional()) {
			mString = BIDIRECTIONAL;
		} else if (isIncoming()) {
			mString = INCOMING;
		} else if (isOutgoing()) {
			mString = OUTGOING;
		}
		return this;
	}

	public XCDirection setDirection(String direction) {
		int dir = 0;
		if (direction.compareTo(NONE) == 0) {
			dir = XCNetstream.DIRECTION_NONE;
		} else if (direction.compareTo(INCOMING) == 0) {
			dir = XCNetstream.DIRECTION_INCOMING;
		} else if (direction.compareTo(OUTGOING) == 0) {
			dir = XCNetstream.DIRECTION_OUTGOING;
		} else if (direction.compareTo(BIDIRECTIONAL) == 0) {
			dir = 3;
		} else {
			// An unknown string changes nothing; through the string constructor that leaves
			// mDirection at 0 and mString null.
			return this;
		}
		setDirection(dir);
		return this;
	}

}
