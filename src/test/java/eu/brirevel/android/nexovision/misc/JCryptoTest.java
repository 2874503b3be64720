/*
 * Checks JCrypto's RC4, RSA encryption and MD5 against results worked out independently. RC4 must
 * give a fixed output and undo itself on a second call. rsaEnc's output must decrypt to the RC4
 * key when a freshly generated private exponent is applied. MD5 must give the known digest of
 * "abc".
 */
package eu.brirevel.android.nexovision.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.junit.Test;

public class JCryptoTest {

	/**
	 * Hex of only the first len bytes, two lowercase digits each, so a buffer larger than its
	 * content can be compared.
	 */
	private static String hex(byte[] b, int len) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(String.format("%02x", b[i]));
		return sb.toString();
	}

	@Test
	public void rc4IsStandardAndRestartsOnEveryCall() {
		final byte[] key = "Key".getBytes(StandardCharsets.US_ASCII);
		final byte[] data = "Plaintext".getBytes(StandardCharsets.US_ASCII);
		JCrypto.rc4(key, data, data.length);
		assertEquals("bbf316e8d940af0ad3", hex(data, data.length));
		// The same key again restores the plaintext, which holds only if the keystream starts over
		// on each call.
		JCrypto.rc4(key, data, data.length);
		assertEquals("Plaintext", new String(data, StandardCharsets.US_ASCII));
	}

	@Test
	public void rsaEncDecryptsWithTheTestsPrivateKey() {
		final SecureRandom rnd = new SecureRandom();
		BigInteger n, d;
		final BigInteger e = BigInteger.valueOf(65537);
		// Retries until the modulus is exactly 256 bits and e shares no factor with (p-1)(q-1), so
		// d exists and n fills 32 bytes.
		do {
			final BigInteger p = BigInteger.probablePrime(128, rnd), q = BigInteger.probablePrime(128, rnd);
			n = p.multiply(q);
			d = n.bitLength() == 256 && p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)).gcd(e).equals(BigInteger.ONE)
					? e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE))) : null;
		} while (d == null);
		final byte[] key = new byte[64];
		final byte[] nb = n.toByteArray(), eb = e.toByteArray();
		// toByteArray may add a sign byte, so the last 32 bytes are taken; 65537 takes three bytes
		// and is right-aligned at the end of the 64.
		System.arraycopy(nb, nb.length - 32, key, 0, 32);
		System.arraycopy(eb, 0, key, 64 - eb.length, eb.length);

		JCrypto.generate_rc4();
		final byte[] out = new byte[34];
		JCrypto.rsaEnc(key, JCrypto.rc4_key, 32, out);
		final byte[] m = new BigInteger(1, java.util.Arrays.copyOf(out, 32)).modPow(d, n).toByteArray();
		final byte[] plain = new byte[32];
		// m can be shorter than 32 bytes when it has leading zeros; it is copied right-aligned, so
		// a 31-byte m lands in plain[1..31].
		System.arraycopy(m, Math.max(0, m.length - 32), plain, 32 - Math.min(32, m.length), Math.min(32, m.length));
		assertArrayEquals(JCrypto.rc4_key, plain);
	}

	@Test
	public void md5OfAKnownInput() throws Exception {
		final byte[] out = new byte[18];
		JCrypto.md5("abc".getBytes(StandardCharsets.US_ASCII), out);
		// Only the first 16 bytes, the digest's length, are compared.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(out, 16));
	}
}
