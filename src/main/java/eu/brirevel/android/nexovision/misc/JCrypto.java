package eu.brirevel.android.nexovision.misc;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The link's encryption: the session's RC4 key, sent under the controller's RSA public key, and
 * the MD5 of the password.
 */
public class JCrypto {

	/**
	 * Shared by the whole link. generate_rc4 refills this array, so anyone holding it sees the new
	 * key.
	 */
	public static byte[] rc4_key = null;

	/**
	 * A new random 32-byte session key. Its top bit is clear, so that as a number it stays below
	 * the controller's 256-bit modulus.
	 */
	public static void generate_rc4() {
		if (rc4_key == null)
			rc4_key = new byte[32];
		new SecureRandom().nextBytes(rc4_key);
		// With the top bit clear, the key as a number is below 2^255.
		rc4_key[0] &= 0x7F;
	}

	/**
	 * RC4 over data[0..len) in place, keyed afresh on every call: each message is processed on
	 * its own from the start of the key stream.
	 */
	public static void rc4(byte[] key, byte[] data, int len) {
		final int[] S = new int[256];
		for (int i = 0; i < 256; i++)
			S[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			// Key bytes are masked to 0..255; a key of any length is repeated over the 256 rounds.
			j = (j + S[i] + (key[i % key.length] & 0xFF)) & 0xFF;
			final int t = S[i]; S[i] = S[j]; S[j] = t;
		}
		for (int n = 0, i = 0, j = 0; n < len; n++) {
			i = (i + 1) & 0xFF;
			j = (j + S[i]) & 0xFF;
			final int t = S[i]; S[i] = S[j]; S[j] = t;
			// XOR with the key stream, so the same call both encrypts and decrypts.
			data[n] ^= S[(S[i] + S[j]) & 0xFF];
		}
	}

	/**
	 * Textbook RSA: key holds the modulus (bytes 0..31) and the exponent (bytes 32..63), both
	 * big-endian; msg[0..len) is encrypted into out[0..31].
	 */
	public static void rsaEnc(byte[] key, byte[] msg, int len, byte[] out) {
		final byte[] n = new byte[32];
		final byte[] e = new byte[32];
		final byte[] m = new byte[len];
		System.arraycopy(key, 0, n, 0, 32);
		System.arraycopy(key, 32, e, 0, 32);
		System.arraycopy(msg, 0, m, 0, len);
		// The bytes are read as unsigned numbers. toByteArray can be 33 bytes long with a leading
		// sign byte, or shorter than 32.
		final byte[] c = new BigInteger(1, m).modPow(new BigInteger(1, e), new BigInteger(1, n)).toByteArray();
		// A 33-byte result drops its first byte; a 30-byte one is right-aligned after two zero
		// bytes.
		final int skip = c.length > 32 ? c.length - 32 : 0;
		for (int i = 0; i < 32; i++)
			out[i] = 0;
		System.arraycopy(c, skip, out, 32 - (c.length - skip), c.length - skip);
	}

	public static void md5(byte[] in, byte[] out) throws NoSuchAlgorithmException {
		// out must hold at least 16 bytes, the size of an MD5 digest.
		System.arraycopy(MessageDigest.getInstance("MD5").digest(in), 0, out, 0, 16);
	}
}
