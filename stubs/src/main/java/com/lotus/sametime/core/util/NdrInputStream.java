/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.core.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** Reads NDR data: big-endian numbers and length-prefixed UTF strings. */
public class NdrInputStream extends DataInputStream {
	public NdrInputStream(byte[] data) {
		super(new ByteArrayInputStream(data));
	}
}
