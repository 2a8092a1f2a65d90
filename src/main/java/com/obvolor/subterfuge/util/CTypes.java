package com.obvolor.subterfuge.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Converts between Java strings and the NUL-terminated UTF-8 strings that native code passes.
 */
public class CTypes {

	// Decodes UTF-8 up to the first NUL, or to the end when there is none.
	public static String StringFromCStr(byte[] cStr) {
		int length = 0;
		while (length < cStr.length && cStr[length] != 0)
			++length;
		return new String(cStr, 0, length, StandardCharsets.UTF_8);
	}

	// The UTF-8 bytes with a closing NUL; null gives an empty C string.
	public static byte[] CStrFromString(String str) {
		byte[] bytes = str == null ? new byte[0] : str.getBytes(StandardCharsets.UTF_8);
		return Arrays.copyOf(bytes, bytes.length + 1);
	}

	// The object's JSON text as a C string; null (no data) gives an empty C string.
	public static byte[] CStrFromJSONObject(JSONObject json) {
		return CStrFromString(json == null ? null : json.toString());
	}
}
