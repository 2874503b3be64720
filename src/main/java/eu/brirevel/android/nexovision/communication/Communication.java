package eu.brirevel.android.nexovision.communication;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import eu.brirevel.android.nexovision.misc.JCrypto;
import eu.brirevel.android.nexovision.ui.NexoVision;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class Communication {
    public static int connType = -1;
    private static boolean uSSL = false;
    protected static DataInputStream is;
    protected static PrintStream os;
    protected static char[] response;
    public static boolean SO_TIMEOUT = false;
    public static Semaphore CMD_SEM;

    public static boolean OpenPort() throws IOException {
        return EthPortCommunication.OpenPort();
    }

    public static void ClosePort() throws IOException {
        EthPortCommunication.ClosePort();
        uSSL = false;
    }

    public static boolean isConnected() {
        return EthPortCommunication.isConnected();
    }

    public static boolean SetupuSSL(boolean uSSL_enabled) {

        uSSL = false;

        try {
            read();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (uSSL_enabled) {
                send("uSSL\n");
            } else {
                send("plain\n\u0000");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String resp = null;

        int i;
        for (i = 0; i < 10; ++i) {
            try {
                resp = read();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (resp != null) {
                System.out.println(resp.length());

                if (resp.matches(".*uSSL OK.*")) {
                    uSSL = true;
                    System.out.println("$ USING uSSL");
                    break;
                }

                if (resp.matches(".*NO uSSL.*")) {
                    System.out.println("$ USING plain text communication");
                    break;
                }

                System.out.println("$ BAD RESP");
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (i > 9) {
            return false;
        } else {
            if (uSSL) {
                byte[] buf = new byte[255];
                byte[] key = new byte[255];
                int j = 0;
                int dataLen = 0;
                boolean keyReceived = false;

                for (i = 0; i < 3; ++i) {
                    try {
                        EthPortCommunication.send("RSA_REQ\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    for (j = 0; j < 10; ++j) {
                        try {
                            dataLen = EthPortCommunication.read(buf, false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The public key arrives framed by 0x13 0x37 markers on both ends
                        if (dataLen >= 68 && buf[0] == 19 && buf[1] == 55 && buf[dataLen - 2] == 19 && buf[dataLen - 1] == 55) {
                            keyReceived = true;
                            break;
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!keyReceived) {
                        continue;
                    }

                    try {
                        EthPortCommunication.send("RSA_OK\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                for (i = 0; i < 64; ++i) {
                    key[i] = buf[i + 2];
                }

                JCrypto.generate_rc4();
                byte[] encrypted = new byte[34];
                JCrypto.rsaEnc(key, JCrypto.rc4_key, 32, encrypted);
                encrypted[32] = 10;
                encrypted[33] = 0;

                try {
                    EthPortCommunication.send(encrypted);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                for (j = 0; j < 30; ++j) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    resp = null;

                    try {
                        resp = EthPortCommunication.read(false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (resp != null && resp.matches(".*Password.*")) {
                        break;
                    }

                    System.out.println("ERR: no password request");
                }

                if (j > 29) {
                    return false;
                }
            }

            return true;
        }
    }

    public static boolean CheckConnection() {

        boolean connection = false;

        String resp = null;

        for (int j = 0; j < 3; ++j) {

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                send("@00000000:ping\u0000");
            } catch (IOException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < 3; ++i) {

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    resp = read();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (resp == null) {
                    System.out.println("$ NULL RESP");
                } else {
                    if (resp.length() > 10 && resp.matches("~[0-9]*:pong.*")) {
                        CMD_SEM = new Semaphore(0);
                        CMD_SEM.release();
                        connection = true;
                        return connection;
                    }

                    System.out.println(resp.length());
                    System.out.println("$ NO VALID RESP");
                    break;
                }
            }
        }

        return connection;
    }

    public static boolean AuthorizeConnection(String password) throws NoSuchAlgorithmException {
        boolean connection = false;
        if (password == null) {
            return connection;
        } else {
            String resp = null;

            byte[] output = new byte[18];
            byte[] pass = password.getBytes();

            byte[] full_pass = new byte[pass.length + 1];
            for (int j = 0; j < pass.length; ++j) {
                full_pass[j] = pass[j];
            }
            full_pass[full_pass.length - 1] = 0;

            JCrypto.md5(full_pass, output);

            if (uSSL) {
                JCrypto.rc4(JCrypto.rc4_key, output, 16);
            }

            output[16] = 10;
            output[17] = 0;

            for (int i = 0; i < 2; ++i) {
                try {
                    EthPortCommunication.send(output);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                for (int j = 0; j < 2; ++j) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        resp = read();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (resp == null) {
                        System.out.println("$ NULL RESP");
                    } else {
                        if (resp.matches(".*LOGIN OK.*")) {
                            connection = true;
                            return connection;
                        }

                        if (resp.matches(".*LOGIN FAILED.*")) {
                            System.out.println("$ NO VALID PASSWORD");
                            return connection;
                        }

                        System.out.println("$ BAD RESP");
                    }
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }
    }

    public static void send(String s) throws IOException {
        if (uSSL) {
            byte[] p_out = null;

            if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                p_out = s.getBytes("Cp1251");
            } else {
                p_out = s.getBytes("Cp1250");
            }

            JCrypto.rc4(JCrypto.rc4_key, p_out, s.length());
            EthPortCommunication.send(p_out);
        } else {
            EthPortCommunication.send(s);
        }

    }

    public static String read() throws IOException {
        return EthPortCommunication.read(uSSL);
    }

    public static boolean isUSSL() {
        return uSSL;
    }

    public static boolean isOnline() {
        boolean result;

        try {
            ConnectivityManager cm = (ConnectivityManager)NexoVision.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            Log.e("NexoTalk", "---------------- isOnline: " + Boolean.toString(cm.getActiveNetworkInfo().isConnected()));

            result = cm.getActiveNetworkInfo().isConnected();
        } catch (Exception exception) {

            Log.e("NexoTalk", "---------------- isOnline: false");

            result = false;
        }

        return result;
    }

    public static boolean connTypeChanged() {

        boolean result = false;

        try {
            ConnectivityManager cm = (ConnectivityManager)NexoVision.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connType > -1) {
                Log.d("Communication", "connTypeChanged: connType > -1");

                if (cm.getActiveNetworkInfo().isConnected() && connType != cm.getActiveNetworkInfo().getType()) {

                    Log.e("Communication", "---------------- connTypeChanged: connType != getType");

                    connType = cm.getActiveNetworkInfo().getType();
                    result = true;
                }
            } else if (cm.getActiveNetworkInfo().isConnected()) {

                Log.d("Communication", "connTypeChanged: else");

                connType = cm.getActiveNetworkInfo().getType();
            }
        } catch (Exception exception) {
            Log.d("Communication", "connTypeChanged: exception");
        }

        return result;
    }

    public static boolean connect(final String ip, final String port, final String password, final boolean cipher, final Context context, Handler progress_handler, final ProgressDialog progress_dialog) {

        progress_handler.post(new Runnable () {

            @Override
            public void run() {
            }
        });

        EthPortCommunication.dest = ip;
        EthPortCommunication.port = port;

        try {
            OpenPort();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return isConnected();
    }

    public static void disconnect(Context context, Handler progress_handler, final ProgressDialog progress_dialog) {

        NexoTalk.disconnect(false);

        progress_handler.post(new Runnable () {

            @Override
            public void run() {
                progress_dialog.dismiss();
            }
        });
    }
}
