/*
 * Part of the tag stand-in: TI's over-the-air download as the tag runs it. Writing 00 or 01 to
 * the image-identify characteristic makes the tag notify its running image's header (version and
 * length, little-endian); a 12-byte header starts a download, and blocks of 18 bytes
 * ([index LE][16 bytes]) follow in order. After the last block the tag reboots into the new
 * image: the link drops, and the tag comes back reporting the new firmware string.
 */
package com.ixritro.gecko.host;

import com.ixritro.gecko.GattInfo;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

class Oad {

	private final Tag tag;
	private int version;
	private int blocks;
	private int nextBlock;
	private ByteArrayOutputStream received;

	Oad(Tag tag) {
		this.tag = tag;
	}

	/**
	 * The version word of a firmware string: the number its digits make ("0.9FSF", a factory build,
	 * is 9) times two, plus one for an image B.
	 */
	static int versionWord(String firmware, boolean imageB) {
		return Integer.parseInt(firmware.replaceAll("\\D", "")) * 2 + (imageB ? 1 : 0);
	}

	void write(UUID uuid, byte[] value) {
		if (uuid.equals(GattInfo.OAD_CHARACTERISTIC) && value.length == 1) {
			int running = versionWord(tag.firmware, false);
			int words = FirmwareImage.WORDS;
			tag.notify(GattInfo.OAD_CHARACTERISTIC, new byte[] { (byte) running, (byte) (running >> 8),
					(byte) words, (byte) (words >> 8), 'G', 'T', 'A', 'G' });
		} else if (uuid.equals(GattInfo.OAD_CHARACTERISTIC)) {
			// Any header starts a download here. TI's target refuses an image of the same A/B type
			// as the one it runs.
			version = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
			blocks = ((value[2] & 0xFF) | (value[3] & 0xFF) << 8) / 4;
			nextBlock = 0;
			received = new ByteArrayOutputStream();
		} else if (received != null && ((value[0] & 0xFF) | (value[1] & 0xFF) << 8) == nextBlock) {
			received.write(value, 2, value.length - 2);
			if (++nextBlock == blocks) {
				int number = version / 2;
				tag.firmware = number / 10 + "." + number % 10;
				received = null;
				tag.drop(8);
			}
		}
	}
}
