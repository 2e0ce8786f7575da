package com.zenravel.utils;

import java.util.HexFormat;

public class HexUtils {

	// Bytes to upper case hex text
	public static String encodeHexString(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}

	// Hex text, either case, to bytes
	public static byte[] decodeHex(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
