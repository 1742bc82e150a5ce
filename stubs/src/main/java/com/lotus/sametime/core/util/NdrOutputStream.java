/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.core.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/** Writes NDR data: big-endian numbers and length-prefixed UTF strings. */
public class NdrOutputStream extends DataOutputStream {
	public NdrOutputStream() {
		super(new ByteArrayOutputStream());
	}

	public byte[] toByteArray() {
		return ((ByteArrayOutputStream) out).toByteArray();
	}
}
