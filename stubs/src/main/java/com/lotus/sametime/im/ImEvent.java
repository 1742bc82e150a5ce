/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.im;

import java.util.EventObject;

public class ImEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final transient Im im;
	private final int id, dataType, dataSubType, reason;
	private final String text;
	private final byte[] data;
	private final boolean encrypted;

	public ImEvent(Object source, int id, Im im, String text, int dataType, int dataSubType, byte[] data,
		int reason, boolean encrypted) {
		super(source);
		this.id = id;
		this.im = im;
		this.text = text;
		this.dataType = dataType;
		this.dataSubType = dataSubType;
		this.data = data;
		this.reason = reason;
		this.encrypted = encrypted;
	}

	public int getId() {
		return id;
	}

	public Im getIm() {
		return im;
	}

	public String getText() {
		return text;
	}

	public int getDataType() {
		return dataType;
	}

	public int getDataSubType() {
		return dataSubType;
	}

	public byte[] getData() {
		return data;
	}

	public int getReason() {
		return reason;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	/** Nothing here consumes events. */
	public boolean isConsumed() {
		return false;
	}
}
