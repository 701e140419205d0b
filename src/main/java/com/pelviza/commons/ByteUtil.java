package com.pelviza.commons;

/**
 * Converts between byte arrays and their hexadecimal string form, two hex digits a byte.
 *
 */
public final class ByteUtil {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private ByteUtil() {
	}

	/**
	 * Converts a string of hex digits, two a byte in either letter case, to its bytes.
	 * 
	 * @param hex the hex digits, with no separators; its length must be even.
	 * @return the bytes the digits stand for, in the same order.
	 */
	public static byte[] hexStringToByteArray(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Converts bytes to upper-case hex digits, two a byte, with no separators.
	 * 
	 * @param bytes the bytes to convert.
	 * @return the hex string, e.g. "0008CA" for the bytes 00 08 CA.
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}
}
