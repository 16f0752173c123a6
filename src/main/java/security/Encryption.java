/*
 * Turns text into Base64 strings made of a 12-byte random IV followed by the AES-GCM ciphertext
 * and its 128-bit tag, and back again. decrypt finds the IV in the first 12 decoded bytes, so both
 * methods must keep the same layout and constants.
 */
package security;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the usernames and passwords kept in DB_PASSWORD: AES-GCM under the key held here, with
 * a fresh IV in front of each result, all as Base64 text so that it fits the VARCHAR columns.
 */
public class Encryption {
	private static final SecretKeySpec KEY = new SecretKeySpec(new byte[] {
			-55, -99, 116, 82, 17, 76, -89, -61, -99, 10, 3, 61, 102, 102, -71, 108 }, "AES");
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * The IV is 12 bytes, the standard GCM size. decrypt uses this count to split the IV from the
	 * sealed bytes.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	public static String encrypt(String plain) throws UnsupportedEncodingException, GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
		// doFinal appends the 16-byte tag to the ciphertext. For "s3cret" that gives 6 + 16 = 22
		// bytes, 34 with the IV, and 48 Base64 characters.
		byte[] sealed = cipher.doFinal(plain.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array());
	}

	public static String decrypt(String encrypted) throws UnsupportedEncodingException, GeneralSecurityException {
		byte[] data = Base64.getDecoder().decode(encrypted);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// A changed string or a different key fails the tag check. doFinal then throws
		// AEADBadTagException instead of returning text.
		cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}
}
