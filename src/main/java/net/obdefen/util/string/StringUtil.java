/*
 * Static string helpers: a digit-only check, a trim that also removes the ideographic space, and
 * the password hash sent at registration.
 */
package net.obdefen.util.string;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

	/**
	 * 半角数字だけの文字列か
	 */
	public static boolean isNumber(String str) {
		// matches requires the whole string to match, so "" and "12a" are false, and null is false
		// as well.
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * 前後の空白（全角スペースを含む）を取り除く
	 */
	public static String trimUni(String str) {
		if (str == null) {
			return null;
		}
		// The first alternative strips the leading run and the second the trailing run; spaces
		// inside the string are kept.
		return str.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
	}

	/**
	 * パスワードのハッシュ値を求める（SHA-256、16進数の小文字）。サーバーには hashedPassword として送る
	 */
	public static String hashPassword(String password) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest(password.getBytes(StandardCharsets.UTF_8))) {
			// %02x keeps leading zeros, so each of the 32 digest bytes gives two characters and
			// the result is always 64 long.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
