package com.ralvono.jmyp.aes;

public class RSAEncrypt {
	/**
	 * Turns hex text such as "0a1B" into its bytes; an odd last digit is dropped.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
