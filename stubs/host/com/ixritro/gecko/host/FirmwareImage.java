/*
 * Part of the server stand-in: a firmware image in the over-the-air download's layout (version
 * little-endian at byte 4, length in 4-byte words at byte 6, user id at bytes 8..11), followed by
 * data up to that length. An odd version is an image B, an even one an image A.
 */
package com.ixritro.gecko.host;

public class FirmwareImage {

	public static byte[] build(int version, int words) {
		byte[] image = new byte[words * 4];
		for (int i = 16; i < image.length; i++)
			image[i] = (byte) (i * 7);
		image[4] = (byte) version;
		image[5] = (byte) (version >> 8);
		image[6] = (byte) words;
		image[7] = (byte) (words >> 8);
		image[8] = 'G';
		image[9] = 'T';
		image[10] = 'A';
		image[11] = 'G';
		return image;
	}
}
