/*
 * Holds one static TCP socket and its streams, which every caller shares. dest and port must be
 * set, directly or through SetupPort, before OpenPort. OpenPort connects with a 3 s connect
 * timeout and a 3 s read timeout. Text is encoded in Cp1251 when the default locale language is
 * Russian and in Cp1250 otherwise, both when sending and when reading. ClosePort closes the socket
 * and streams and clears sock, after which send does nothing and read returns null.
 */
package org.linphone.mini;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

public class EthPortCommunication {
	public static String dest = null;
	public static String port = null;
	protected static Socket sock;

	public static DataInputStream is;
	public static PrintStream  os;

	protected static char [] response;	
	
	/**
	 * True from the first successful connect until ClosePort clears sock. Socket.isConnected does
	 * not turn false when the peer closes the link.
	 */
	public static boolean isConnected() {
		if(sock != null) {
			return sock.isConnected();
		} else {
			return false;
		}
	}
	
	/**
	 * A null or empty argument keeps the previous value.
	 */
	public static void SetupPort(String d, String p) {
		if (d!=null && !d.equals("")) {
			dest = d;
		}
		if (p!=null && !p.equals("")) {
			port = p;
		}
	}
	
	/**
	 * Name lookup and port parsing happen outside the try. An unknown host therefore throws
	 * UnknownHostException to the caller, and a null or non-numeric port throws
	 * NumberFormatException.
	 */
	public static boolean OpenPort() throws IOException {
		InetAddress destAddr = InetAddress.getByName(dest);
		int destPort = Integer.parseInt(port);

		try {
			sock =  new Socket();

			sock.connect(new InetSocketAddress(destAddr, destPort), 3000);
			sock.setSoTimeout(3000);

		} catch (SocketTimeoutException e1) {
			return false;
		} catch (ConnectException e1) {
			return false;
		} catch (UnknownHostException e ) {
			return false;
		} catch (IOException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}
		// If the input stream cannot be opened, is stays null, and the read methods then return
		// null or -1 while sending still works.
		try {
			is = new DataInputStream(sock.getInputStream());
		} catch(IOException e) {
			System.err.println("Can't open input stream: write-only");
			is = null;
		}

		// Both PrintStreams are created with auto-flush on.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
			os = new PrintStream(sock.getOutputStream(), true, "Cp1251");
		else
			os = new PrintStream(sock.getOutputStream(), true, "Cp1250");

		return true;
	}

	/**
	 * Does nothing when there is no connected socket or no output stream.
	 */
	public static void send(String s) throws IOException {
		if(sock != null && sock.isConnected()) {
			if (os != null) {
				os.print(s);
				os.flush();
			}
		}
	}

	public static void send(byte[] b) throws IOException {
		if(sock != null && sock.isConnected()) {
			if (os != null) {
				os.write(b);
				os.flush();
			}
		}
	}

	/**
	 * Returns null when not connected, on end of stream or an empty read (which close the port),
	 * and the string "SO_TIMEOUT" on a read timeout. Text is cut at the first zero byte, so a
	 * reply with an embedded zero is truncated.
	 */
	public static String read() throws IOException {
		byte[] resp = new byte[255];
		String ret;
		String s = null;
		int j;		
		
		if(sock != null && sock.isConnected()) {
			if (is != null) {
				try {
					// leave room for the terminating zero
					j = is.read(resp, 0, resp.length - 1);
					// For example, a 4-byte read sets resp[4] to 0, and indexOf(0) then returns 4.
					// The trailing buffer bytes are still zero because the array is new on every
					// call.
					if(j<1) {
						// End of stream: the door station closed the link
						ClosePort();
						return s;
					} else {
						resp[j]=0;
						if(Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
							ret = new String(resp, "Cp1251");
						else
							ret = new String(resp, "Cp1250");
						s = ret.substring(0, ret.indexOf(0));
					}						
				} catch (SocketTimeoutException e) {
					System.out.println("SO_TIMEOUT: read()");
					return "SO_TIMEOUT";
				}
			}
		}

		return s;        
	}

	/**
	 * Fills the caller's buffer and returns the byte count. Returns -1 on an empty read, end of
	 * stream or timeout. Unlike read(), it never closes the port, and the buffer must hold at
	 * least 2 bytes.
	 */
	public static int read(byte[] resp) throws IOException {
		String ret;
		String s = null;
		int j=-1;		
		
		if(sock != null && sock.isConnected()) {
			if (is != null) {
				try {
					// leave room for the terminating zero
					j = is.read(resp, 0, resp.length - 1);
					if(j<1) 
						return -1;
					else {
						resp[j]=0;					
						if(Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
							ret = new String(resp, "Cp1251");
						else
							ret = new String(resp, "Cp1250");
						s = ret.substring(0, ret.indexOf(0));
					}	
				} catch (SocketTimeoutException e) {
					System.out.println("SO_TIMEOUT: read()");
					return -1;
				}
			}
		}

		return j;  
	}

	/**
	 * The socket is closed only while connected, but sock is cleared and both streams are closed
	 * in every case.
	 */
	public static void ClosePort() throws IOException {		
		if(sock != null && sock.isConnected())
			sock.close();
		sock = null;
		if (is != null) {
			is.close();
		}
		if (os != null) {
			os.close();
		}
	}
}
