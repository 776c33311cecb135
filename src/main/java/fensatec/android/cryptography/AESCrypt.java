package fensatec.android.cryptography;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The AES format of the downloaded page files, also used by AESCryptString and UtilsCrypt:
 * AES-128 with the key below, and a file or blob is 16 random IV bytes followed by the
 * AES/CBC/PKCS5Padding ciphertext.
 */
public class AESCrypt {
	private static final String KEY_TEXT = "magazine-reader-page-key";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public AESCrypt(Context context) {
	}

	/** The first 16 bytes of SHA-256 over the UTF-8 bytes of the key text. */
	static SecretKeySpec key() throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(
				KEY_TEXT.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	static byte[] encrypt(byte[] plain) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain);
		byte[] out = new byte[IV_LENGTH + body.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(body, 0, out, IV_LENGTH, body.length);
		return out;
	}

	static byte[] decrypt(byte[] data) throws GeneralSecurityException {
		if (data.length < IV_LENGTH)
			throw new GeneralSecurityException("too short");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	/**
	 * Decrypts a page file and decodes it, halving the size while the width stays at least
	 * requiredWidth (no halving when requiredWidth is 0 or less). Null when the file cannot be
	 * read, decrypted or decoded.
	 */
	public Bitmap decryptBitmap(File f, int requiredWidth) {
		try {
			byte[] plain = decryptFile(f);
			if (plain == null)
				return null;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(plain, 0, plain.length, o);
			int scale = 1;
			if (requiredWidth > 0) {
				while (o.outWidth / (scale * 2) >= requiredWidth)
					scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return BitmapFactory.decodeByteArray(plain, 0, plain.length, o2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The decrypted bytes of a page file, or null when it cannot be read or decrypted. */
	public byte[] decryptFile(File f) {
		try {
			return decrypt(readAll(f));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] readAll(File f) throws IOException {
		InputStream is = new FileInputStream(f);
		try {
			byte[] data = new byte[(int) f.length()];
			int off = 0, n;
			while (off < data.length && (n = is.read(data, off, data.length - off)) != -1)
				off += n;
			return off == data.length ? data : Arrays.copyOf(data, off);
		} finally {
			is.close();
		}
	}
}
