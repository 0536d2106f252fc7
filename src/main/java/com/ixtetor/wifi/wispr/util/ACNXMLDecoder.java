/*
 * Replaces the five named XML entities and decimal or hex character references in a string; any
 * other sequence starting with an ampersand stays as written.
 */
package com.ixtetor.wifi.wispr.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the entities of XML text: the five named ones and numeric character references.
 */
public class ACNXMLDecoder {
	private static final Pattern ENTITY = Pattern.compile("&(lt|gt|amp|quot|apos|#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6});");

	private ACNXMLDecoder() {
	}

	public static String decode(String text) {
		// Null, or text without an ampersand, can hold no entity and comes back unchanged.
		if (text == null || text.indexOf('&') == -1) {
			return text;
		}

		Matcher matcher = ENTITY.matcher(text);
		StringBuffer decoded = new StringBuffer();
		while (matcher.find()) {
			String entity = matcher.group(1);
			String value;
			if (entity.equals("lt")) {
				value = "<";
			} else if (entity.equals("gt")) {
				value = ">";
			} else if (entity.equals("amp")) {
				value = "&";
			} else if (entity.equals("quot")) {
				value = "\"";
			} else if (entity.equals("apos")) {
				value = "'";
			} else {
				boolean hex = entity.charAt(1) == 'x' || entity.charAt(1) == 'X';
				// The pattern caps the digits at seven decimal or six hex, so parseInt can't
				// overflow; "&#x41;" gives the substring "41", which parses to 0x41, the letter A.
				int codePoint = hex ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
				// a reference to no character stays as it is
				value = Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : matcher.group();
			}
			// quoteReplacement keeps a decoded backslash or dollar sign from being read as a group
			// reference.
			matcher.appendReplacement(decoded, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(decoded);
		return decoded.toString();
	}
}
