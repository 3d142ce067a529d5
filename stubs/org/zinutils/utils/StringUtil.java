// Stand-in for zinutils' StringUtil: hex conversions.
package org.zinutils.utils;

public class StringUtil {
	public static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(hex(b & 0xff, 2));
		return sb.toString();
	}

	public static String hex(long value, int width) {
		return String.format("%0" + width + "x", value);
	}

	public static byte[] fromHex(String hex) {
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return ret;
	}
}
