package fensatec.android.cryptography;

import java.nio.charset.StandardCharsets;

/**
 * Text to encrypted blob and back for the database, in the AESCrypt format. Null stays null, and
 * a blob that does not decrypt reads as null.
 */
public class UtilsCrypt {

	public static byte[] toByteArray(String text) {
		if (text == null)
			return null;
		try {
			return AESCrypt.encrypt(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String toString(byte[] blob) {
		if (blob == null)
			return null;
		try {
			return new String(AESCrypt.decrypt(blob), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
