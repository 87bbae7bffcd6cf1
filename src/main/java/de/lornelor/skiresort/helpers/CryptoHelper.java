/*
 * Decrypts Base64 text that was encrypted with AES in ECB mode without padding. The 16-byte AES
 * key is derived once, when the class loads, by hashing a fixed string with SHA-1 several times.
 * decrypt returns trimmed UTF-8 text, null for null input, or the error marker text if decryption
 * fails.
 */
package de.lornelor.skiresort.helpers;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class decrypts encrypted stings, for example the image url.
 * 
 * 
 */
public class CryptoHelper {

	private static String TAG = "CryptoHelper";
	
	/** The decryption key. */
	private static byte[] keyBytes;
	
	static {
		// The static block replaces these raw bytes with the derived key before any decrypt call
		// can run.
		String myKey = "<ENCRYPTION_KEY>";
		keyBytes = myKey.getBytes();
		try {
			// Each round hashes the current bytes and then uses the ASCII bytes of the lowercase
			// hex string as the next input.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			String tmp;
			tmp = byteArray2Hex(md.digest(keyBytes));
			keyBytes = tmp.getBytes();
			tmp = byteArray2Hex(md.digest(keyBytes));
			keyBytes = tmp.getBytes();
			tmp = byteArray2Hex(md.digest(keyBytes));
			keyBytes = tmp.getBytes();
			tmp = byteArray2Hex(md.digest(keyBytes));
			// A SHA-1 digest is 20 bytes, which gives 40 hex characters; keeping the first 16
			// gives 16 ASCII bytes, the size of an AES-128 key.
			tmp = tmp.substring(0, 16);
			keyBytes = tmp.getBytes();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decrypts the given String and returns the decrypt result. 
	 * 
	 * @param str The String the get decrypt.
	 * @return The decrypted String.
	 */
	public static String decrypt(String str) {
		if (str==null) return null;

		// The decoded length must be a multiple of 16, because NOPADDING does not fill out the
		// last block.
		byte[] encrypted = Base64.decode(str, Base64.DEFAULT);
		// This marker is returned when any step below throws.
		String decrypted = "< E R R O R >";

		try {
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NOPADDING");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			byte[] original = cipher.doFinal(encrypted);
			decrypted = new String(original, "UTF-8");
		} catch (Exception ex) {
			if (ex!=null && ex.getLocalizedMessage()!=null) Log.e(TAG, ex.getLocalizedMessage());
		}
		// decrypted is never null at this point, so the text is always trimmed; this removes the
		// filler whitespace left by unpadded blocks.
		return decrypted==null?decrypted:decrypted.trim();
	}

	/**
	 * Writes each byte as two lowercase hex digits; a negative byte is formatted as unsigned, so
	 * -1 becomes ff.
	 */
	private static String byteArray2Hex(final byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

}
