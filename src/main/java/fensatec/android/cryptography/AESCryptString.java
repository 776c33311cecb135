package fensatec.android.cryptography;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Encrypts text, such as the wallet deposit, in the AESCrypt format.
 */
public class AESCryptString {

	public byte[] encryptToByte(String text) throws GeneralSecurityException {
		return AESCrypt.encrypt(text.getBytes(StandardCharsets.UTF_8));
	}
}
