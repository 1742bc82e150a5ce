/* Stand-in for the chat toolkit, which can't be had here: only the members the library calls. */
package com.lotus.sametime.core.constants;

public enum EncLevel {
	ENC_LEVEL_NONE
}
