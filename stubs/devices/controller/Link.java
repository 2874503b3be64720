package controller;

import eu.brirevel.android.nexovision.misc.JCrypto;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * One app's connection to the controller stand-in: the handshake (plain or uSSL, with the RSA
 * exchange of the session's RC4 key), the MD5 login, then the session, in which every message is
 * one "@00000000:<body>" ended by 0 (under uSSL each is RC4-processed from the key stream's start)
 * and every reply is one write ended by 0. Answers wait in a queue for "get"; the controller's
 * events go out through "get" only when no answer waits.
 */
class Link implements Runnable {

	private static final String CHARSET = "Cp1250";
	private static final BigInteger E = BigInteger.valueOf(65537);

	private final Controller controller;
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	/** The session's RC4 key under uSSL, null for plain text. */
	private byte[] key = null;
	private byte[] stream = new byte[0];
	private final ArrayDeque<String> answers = new ArrayDeque<String>();
	private final ArrayDeque<String> events = new ArrayDeque<String>();

	Link(Controller controller, Socket socket) throws IOException {
		this.controller = controller;
		this.socket = socket;
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	public void run() {
		try {
			if (handshake() && login()) {
				final ByteArrayOutputStream msg = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) >= 0) {
					if (key != null)
						b = (b ^ keyStream(msg.size())) & 0xFF;
					if (b != 0) {
						msg.write(b);
						continue;
					}
					handle(msg.toString(CHARSET));
					msg.reset();
				}
			}
		} catch (IOException e) {
			// the app went away, or the controller stopped
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} finally {
			close();
		}
	}

	private boolean handshake() throws IOException {
		send("controller stand-in", false);
		if (!line().equals("uSSL")) {
			in.readByte(); // "plain\n" is followed by 0
			send("NO uSSL", false);
			return true;
		}
		send("uSSL OK", false);

		// The public key: a 256-bit modulus n > 2^255 and the exponent, 32 bytes each, big-endian
		final SecureRandom random = new SecureRandom();
		BigInteger p, q, n;
		do {
			p = BigInteger.probablePrime(128, random);
			q = BigInteger.probablePrime(128, random);
			n = p.multiply(q);
		} while (n.bitLength() != 256 || !p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)).gcd(E).equals(BigInteger.ONE));
		final BigInteger d = E.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
		final byte[] frame = new byte[68];
		frame[0] = frame[66] = 0x13;
		frame[1] = frame[67] = 0x37;
		put(n, frame, 2);
		put(E, frame, 34);

		String l;
		while (!(l = line()).equals("RSA_OK"))
			if (l.equals("RSA_REQ"))
				write(frame);
		final byte[] encrypted = new byte[34];
		in.readFully(encrypted);
		key = new byte[32];
		put(new BigInteger(1, Arrays.copyOf(encrypted, 32)).modPow(d, n), key, 0);
		send("Password", false);
		return true;
	}

	/**
	 * The MD5 of the password, with or without its ending 0, then "\n\0".
	 */
	private boolean login() throws IOException, NoSuchAlgorithmException {
		final byte[] hash = new byte[18];
		in.readFully(hash);
		if (key != null)
			JCrypto.rc4(key, hash, 16);
		final byte[] pass = controller.getPassword().getBytes("UTF-8");
		final byte[] withZero = Arrays.copyOf(pass, pass.length + 1);
		final byte[] md5 = new byte[16];
		final byte[] md5WithZero = new byte[16];
		JCrypto.md5(pass, md5);
		JCrypto.md5(withZero, md5WithZero);
		final boolean ok = Arrays.equals(Arrays.copyOf(hash, 16), md5) || Arrays.equals(Arrays.copyOf(hash, 16), md5WithZero);
		send(ok ? "LOGIN OK" : "LOGIN FAILED", true);
		Controller.log("login " + (ok ? "ok" : "failed") + (key != null ? " (uSSL)" : " (plain)"));
		return ok;
	}

	private void handle(String msg) throws IOException {
		final String body = msg.startsWith("@") ? msg.substring(msg.indexOf(':') + 1) : msg;
		if (body.length() == 0 || body.equals("!"))
			return;
		if (body.equals("ping")) {
			send("~00000000:pong", true);
		} else if (body.equals("get")) {
			String next;
			synchronized (this) {
				next = !answers.isEmpty() ? answers.poll() : events.poll();
			}
			send(next != null ? next : "~00000000:", true);
		} else {
			final String answer = controller.answer(body);
			if (answer != null)
				synchronized (this) {
					answers.add(answer);
				}
			send("~00000000:", true);
		}
	}

	synchronized void event(String reply) {
		events.add(reply);
	}

	void close() {
		controller.remove(this);
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * A line of the handshake, ended by '\n'.
	 */
	private String line() throws IOException {
		final ByteArrayOutputStream l = new ByteArrayOutputStream();
		int b;
		while ((b = in.readByte()) != '\n')
			l.write(b);
		return l.toString(CHARSET);
	}

	/**
	 * Sends one reply ended by 0, RC4-processed when asked to and under uSSL.
	 */
	private void send(String reply, boolean session) throws IOException {
		final byte[] b = (reply + "\0").getBytes(CHARSET);
		if (session && key != null)
			JCrypto.rc4(key, b, b.length);
		write(b);
	}

	private synchronized void write(byte[] b) throws IOException {
		out.write(b);
		out.flush();
	}

	/**
	 * Byte i of the RC4 key stream, as JCrypto.rc4 XORs it into a message's byte i.
	 */
	private int keyStream(int i) {
		if (i >= stream.length) {
			stream = new byte[Math.max(256, 2 * i)];
			JCrypto.rc4(key, stream, stream.length);
		}
		return stream[i];
	}

	/**
	 * Writes v as a 32-byte big-endian number into b at off.
	 */
	private static void put(BigInteger v, byte[] b, int off) {
		final byte[] a = v.toByteArray();
		final int skip = a.length > 32 ? a.length - 32 : 0;
		System.arraycopy(a, skip, b, off + 32 - (a.length - skip), a.length - skip);
	}
}
