/*
 * Splits the text on single spaces, escapes each word that matches regexPattern with
 * StringEscapeUtils.escapeJava, and rejoins the words with single spaces before trimming the ends.
 * Null or empty input gives an empty string.
 */
package fr.elnobex.naturapass.common;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class EmojiTextUtils {
	private final static String regexPattern = "";

	public static String encodeEmoji(String stringEmoji) {
		if (TextUtils.isEmpty(stringEmoji)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();

		String[] words = stringEmoji.split(" ");
		if (words == null || words.length == 0) {
			return stringEmoji;
		}
		for (int i = 0; i < words.length; i++) {
			if (isEmoji(words[i])) {
				sb.append(StringEscapeUtils.escapeJava(words[i]));
			} else {
				sb.append(words[i]);
			}
			sb.append(" ");
		}
		return sb.toString().trim();
	}

	/**
	 * The word is encoded to UTF-8 and decoded back, then the pattern is searched anywhere in it
	 * with find().
	 */
	private static boolean isEmoji(String message) {
		try {
			byte[] bytes = message.getBytes("UTF-8");
			String rawString = new String(bytes, "UTF-8");
			Pattern p = Pattern.compile(regexPattern);
			Matcher m = p.matcher(rawString);
			if (m.find()) {
				return true;
			} else {
				return false;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
}
