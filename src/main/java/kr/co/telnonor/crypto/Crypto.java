/*
 * Encrypts and decrypts strings with AES in CBC mode under a key derived from a caller-given
 * string, so doDecrypt recovers the text only when given the same string that doEncrypt got. Each
 * doEncrypt call draws a fresh IV, so the same text encrypted twice gives different output, and
 * doDecrypt reads that IV back from the decoded bytes.
 */
package kr.co.telnonor.crypto;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption for the stored account. The key is the SHA-256 of the salt, so the same salt
 * gives the text back; the output is Base64 of a random IV followed by the cipher text.
 */
public class Crypto {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private static Crypto mInstance;

	private Crypto() { }

	public static Crypto getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new Crypto();
		}
		return mInstance;
	}

	private SecretKeySpec keyFor(String salt) throws Exception {
		// SHA-256 yields 32 bytes, so the key is AES-256 whatever the salt's length.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(salt.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(key, "AES");
	}

	public String doEncrypt(String text, String salt) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keyFor(salt), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// copyOf keeps the IV in bytes 0 to 15 and zero-fills up to the full size, and the body
		// then overwrites those zeros. For example, 5 bytes of text pad to one 16-byte block, so
		// out is 32 bytes and encodes to 44 Base64 characters.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
		System.arraycopy(body, 0, out, IV_LENGTH, body.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public String doDecrypt(String cipherText, String salt) throws Exception {
		byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keyFor(salt), new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
