/*
 * Part of the server stand-in: a firmware image in the over-the-air download's layout (version
 * word little-endian at byte 4, length in 4-byte words at byte 6, user id at bytes 8..11),
 * followed by data up to that length. The version word is the firmware number times two, plus one
 * for an image B (the tag stand-in reads it back the same way).
 */
package com.ixritro.gecko.host;

public class FirmwareImage {

	/** The length of every image, in 4-byte words. */
	public static final int WORDS = 64;

	public static byte[] build(String firmware, boolean imageB) {
		int version = Oad.versionWord(firmware, imageB);
		byte[] image = new byte[WORDS * 4];
		for (int i = 16; i < image.length; i++)
			image[i] = (byte) (i * 7);
		// Bytes 0..3, the CRC words in TI's header, stay zero; no checksum is made.
		image[4] = (byte) version;
		image[5] = (byte) (version >> 8);
		image[6] = (byte) WORDS;
		image[7] = (byte) (WORDS >> 8);
		image[8] = 'G';
		image[9] = 'T';
		image[10] = 'A';
		image[11] = 'G';
		return image;
	}
}
