package com.ixritro.gecko;

/**
 * Little-endian 16-bit helpers for the values written to and read from the tag.
 */
public class Conversion {

	public static byte loUint16(short value) {
		return (byte) (value & 0xFF);
	}

	public static byte hiUint16(short value) {
		return (byte) ((value >> 8) & 0xFF);
	}

	public static short buildUint16(byte hi, byte lo) {
		return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
	}
}
