/*
 * Keeps one static TCP link to a controller, shared by every caller, with its input and output
 * streams. Callers set dest and port, then OpenPort connects and builds the streams; send and read
 * then move text or raw bytes, with received bytes optionally decrypted by RC4 using the shared
 * key. Text is encoded as Cp1251 when the default locale language is Russian and as Cp1250
 * otherwise. ClosePort drops the socket and closes both streams.
 */
package eu.brirevel.android.nexovision.communication;

import eu.brirevel.android.nexovision.misc.JCrypto;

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
    public static PrintStream os;
    protected static char[] response;

    public static boolean isConnected() {
        return sock != null ? sock.isConnected() : false;
    }

    public static void SetupPort(String d, String p) {
        // A null or empty value keeps the previous setting, so one field can be changed without
        // the other.
        if (d != null && !d.equals("")) {
            dest = d;
        }

        if (p != null && !p.equals("")) {
            port = p;
        }

    }

    public static boolean OpenPort() throws IOException {
        boolean result = true;
        // Any exception from the address lookup or the port parse occurs before the try block, so
        // it reaches the caller instead of making OpenPort return false.
        InetAddress destAddr = InetAddress.getByName(dest);
        int destPort = Integer.parseInt(port);

        try {
            sock = new Socket();
            sock.connect(new InetSocketAddress(destAddr, destPort), 3000);
            // Each later read waits at most three seconds and then throws SocketTimeoutException,
            // which both read methods catch.
            sock.setSoTimeout(3000);
        } catch (SocketTimeoutException e) {
            return false;
        } catch (ConnectException e) {
            return false;
        } catch (UnknownHostException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }

        // If this fails, is stays null and both read methods return without reading, so the link
        // can only send.
        try {
            is = new DataInputStream(sock.getInputStream());
        } catch (IOException e) {
            System.err.println("Can\'t open input stream: write-only");
            is = null;
        }

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
            os = new PrintStream(sock.getOutputStream(), true, "Cp1251");
        } else {
            os = new PrintStream(sock.getOutputStream(), true, "Cp1250");
        }

        return result;
    }

    public static void send(String s) throws IOException {
        // On a closed or never-opened link nothing is sent and no error is raised.
        if (sock != null && sock.isConnected() && os != null) {
            os.print(s);
            os.flush();
        }
    }

    public static void send(byte[] output) throws IOException {
        if (sock != null && sock.isConnected() && os != null) {
            os.write(output);
            os.flush();
        }
    }

    public static String read(boolean use_ussl) throws IOException {
        String s = null;

        if (sock != null && sock.isConnected() && is != null) {
            // At most 254 bytes are read, so the terminating zero at resp[j] always fits.
            byte[] resp = new byte[255];

            int j;
            try {
                // Leave room for the terminating zero
                j = is.read(resp, 0, resp.length - 1);

                // End of stream: the controller closed the link
                if (j < 1) {
                    ClosePort();
                    return s;
                }
            } catch (SocketTimeoutException e) {
                System.out.println("SO_TIMEOUT: read()");

                // A timeout yields the marker "SO_TIMEOUT" rather than null, so callers can tell
                // an idle link from a closed one.
                return "SO_TIMEOUT";
            }

            // RC4 below covers only j bytes, so this zero stays in place and marks the end; for j
            // = 5, index 5 holds the zero.
            resp[j] = 0;

            if (use_ussl) {
                JCrypto.rc4(JCrypto.rc4_key, resp, j);
            }

            String ret = null;

            if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                ret = new String(resp, "Cp1251");
            } else {
                ret = new String(resp, "Cp1250");
            }

            // The buffer starts zeroed and resp[j] is zero, so the cut falls at or before index j,
            // earlier if a decoded byte is zero.
            s = ret.substring(0, ret.indexOf(0));
        }

        return s;
    }

    public static int read(byte[] resp, boolean use_ussl) throws IOException {

        int j = -1;

        if (sock != null && sock.isConnected() && is != null) {
            try {
                // Leave room for the terminating zero
                j = is.read(resp, 0, resp.length - 1);

                // Unlike the text read, end of stream here returns -1 without closing the port,
                // the same value a timeout gives.
                if (j < 1) {
                    return -1;
                }
            } catch (SocketTimeoutException e) {
                System.out.println("SO_TIMEOUT: read()");

                return -1;
            }

            resp[j] = 0;

            if (use_ussl) {
                JCrypto.rc4(JCrypto.rc4_key, resp, j);
            }

            String ret = null;
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                ret = new String(resp, "Cp1251");
            } else {
                ret = new String(resp, "Cp1250");
            }

            ret.substring(0, ret.indexOf(0));
        }

        return j;
    }

    public static void ClosePort() throws IOException {
        if (sock != null) {
            sock.close();
        }

        // sock is cleared before the streams close, so isConnected reports false even if a close
        // throws.
        sock = null;
        if (is != null) {
            is.close();
        }

        if (os != null) {
            os.close();
        }
    }
}
