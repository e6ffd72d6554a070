/*
 * Static wrapper around one SharedPreferences, set by init, offering plain reads and writes plus
 * AES-encrypted variants. The AES key is the first 16 bytes of the SHA-256 of the secure key,
 * rebuilt on each call. Encrypted values are kept as Base64 text under the plain name. Plain calls
 * fail until init has set the preferences.
 */
package org.apache.security;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's store: plain values, and values encoded with the key given to init. Reading or
 * storing an encoded value before a key was given throws.
 */
public class Security {

	private static SharedPreferences preferences;
	private static String key;

	public static void init(SharedPreferences prefs, String secureKey) {
		preferences = prefs;
		key = secureKey;
	}

	public static boolean initialized() {
		return preferences != null;
	}

	public static String readPlainString(String name) {
		return preferences.getString(name, null);
	}

	/** A null value removes the entry. */
	public static void storePlainString(String name, String value) {
		// commit writes synchronously and returns only after the value is saved.
		preferences.edit().putString(name, value).commit();
	}

	public static String readEncodedString(String name) throws Exception {
		Cipher cipher = cipher(Cipher.DECRYPT_MODE);
		String encoded = readPlainString(name);
		// A missing entry gives null without decrypting anything.
		return encoded == null ? null : new String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), "UTF-8");
	}

	public static void storeEncodedString(String name, String value) throws Exception {
		storePlainString(name, Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP));
	}

	private static Cipher cipher(int mode) throws Exception {
		if (key == null) {
			throw new IllegalStateException("Security has no key");
		}
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
		return cipher;
	}
}
