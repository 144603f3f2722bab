/*
 * Converts ints, shorts and longs to and from little-endian byte runs inside a caller's array at a
 * given offset, and formats bytes and shorts as uppercase hex text for display. Each put and get
 * method first checks that the array is non-null and long enough from the offset, and throws
 * IllegalArgumentException otherwise. The methods share no state and can be called in any order.
 */
package com.torbetec.android.ble.util;

public class ByteUtils {

	// Writes four bytes starting at the given offset.
	public static void putIntLittleEndian(int value, byte[] littleEndian,
			int offset) {
		// Needs at least offset + 4 bytes.
		if (littleEndian == null || offset + 4 > littleEndian.length) {
			throw new IllegalArgumentException("littleEndian is null or too small: littleEndian.length="
					+ (littleEndian != null ? littleEndian.length : "null")
					+ ", offset=" + offset);
		}

		littleEndian[offset] = (byte) value;
		// Low byte first: 0x12345678 is stored as 78 56 34 12 in bytes offset to offset + 3.
		littleEndian[offset + 1] = (byte) (value >> 8 & 255);
		littleEndian[offset + 2] = (byte) (value >> 16 & 255);
		littleEndian[offset + 3] = (byte) (value >> 24 & 255);
	}

	/**
	 * Only the low 16 bits of value are kept: 0x1234 becomes 34 12, and any higher bits are
	 * dropped.
	 */
	public static void putShortLittleEndian(int value, byte[] littleEndian,
			int offset) {
		if (littleEndian == null || offset + 2 > littleEndian.length) {
			throw new IllegalArgumentException("littleEndian is null or too small: littleEndian.length="
					+ (littleEndian != null ? littleEndian.length : "null")
					+ ", offset=" + offset);
		}

		littleEndian[offset] = (byte) value;
		littleEndian[offset + 1] = (byte) (value >> 8 & 255);
	}

	public static void putByte(int value, byte[] littleEndian, int offset) {
		if (littleEndian == null || offset + 1 > littleEndian.length) {
			throw new IllegalArgumentException("littleEndian is null or too small: littleEndian.length="
					+ (littleEndian != null ? littleEndian.length : "null")
					+ ", offset=" + offset);
		}

		littleEndian[offset] = (byte) value;
	}

	/**
	 * Each byte is masked with 255 so that sign extension cannot spill into higher bits, so FF 00
	 * 00 00 reads as 255 and not -1. The byte shifted by 24 sets the sign, so 00 00 00 80 gives
	 * Integer.MIN_VALUE.
	 */
	public static int getIntLittleEndian(byte[] littleEndian, int offset) {
		if (littleEndian == null || offset + 4 > littleEndian.length) {
			throw new IllegalArgumentException("littleEndian is null or too small: littleEndian.length="
					+ (littleEndian != null ? littleEndian.length : "null")
					+ ", offset=" + offset);
		}

		int val = 0;
		val += littleEndian[offset] & 255;
		val += (littleEndian[(offset + 1)] & 255) << 8;
		val += (littleEndian[(offset + 2)] & 255) << 16;
		val += (littleEndian[(offset + 3)] & 255) << 24;
		return val;
	}

	/**
	 * Masking with 0xFFL makes the shifts happen in long arithmetic; with an int mask, the shifts
	 * of 32 and more would wrap.
	 */
	public static long getLongLittleEndian(byte[] littleEndian, int offset) {
		if (littleEndian == null || offset + 8 > littleEndian.length) {
			throw new IllegalArgumentException("littleEndian is null or too small: littleEndian.length="
					+ (littleEndian != null ? littleEndian.length : "null")
					+ ", offset=" + offset);
		}

		long val = 0L;
		val += littleEndian[offset] & 0xFFL;
		val += (littleEndian[(offset + 1)] & 0xFFL) << 8;
		val += (littleEndian[(offset + 2)] & 0xFFL) << 16;
		val += (littleEndian[(offset + 3)] & 0xFFL) << 24;
		val += (littleEndian[(offset + 4)] & 0xFFL) << 32;
		val += (littleEndian[(offset + 5)] & 0xFFL) << 40;
		val += (littleEndian[(offset + 6)] & 0xFFL) << 48;
		val += (littleEndian[(offset + 7)] & 0xFFL) << 56;
		return val;
	}

	/**
	 * The sum is cast back to short, so a high byte of 0x80 or more gives a negative result: FF FF
	 * gives -1.
	 */
	public static short getShortLittleEndian(byte[] littleEndian, int offset) {
		if (littleEndian == null || offset + 2 > littleEndian.length) {
			throw new IllegalArgumentException("littleEndian is null or too small: littleEndian.length="
					+ (littleEndian != null ? littleEndian.length : "null")
					+ ", offset=" + offset);
		}

		short val = 0;
		val = (short) (val + (littleEndian[offset] & 255));
		val = (short) (val + ((littleEndian[(offset + 1)] & 255) << 8));
		return val;
	}

	/**
	 * The OR sets the upper 24 bits, so the hex text is always eight characters and the last two
	 * are the byte. For example, 0x0A gives "FFFFFF0A", which becomes "0A" and keeps the leading
	 * zero.
	 */
	public static String byteToHex(byte b) {
		String hexStr = Integer.toHexString(b | 0xFFFFFF00).toUpperCase()
				.substring(6, 8);
		return hexStr;
	}

	public static String bytesToHex(byte[] b) {
		String result = "";
		if (b != null && b.length > 0) {
			StringBuilder sb = new StringBuilder();
			// Output is capped at the first 100 bytes, and every byte is followed by a space,
			// including the last one. Null or empty input gives "".
			int max = 100;
			if (b.length < 100) {
				max = b.length;
			}
			for (int i = 0; i < max; i++) {
				sb.append(byteToHex(b[i])).append(" ");
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * The OR with the upper 16 bits gives eight hex characters, and the last four are the short:
	 * 0x00AB gives "FFFF00AB", which becomes "00AB".
	 */
	public static String shortToHex(short s) {
		String hexStr = Integer.toHexString(0xFFFF0000 | s).toUpperCase()
				.substring(4, 8);
		return hexStr;
	}

}
