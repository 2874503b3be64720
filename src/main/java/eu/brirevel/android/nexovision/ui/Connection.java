package eu.brirevel.android.nexovision.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import eu.brirevel.android.nexovision.communication.Communication;
import eu.brirevel.android.nexovision.communication.NexoTalk;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * The Connection screen (address[:port], password, uSSL), and the link's connect and disconnect,
 * which block on the caller's worker thread and show their dialog through the caller's handler.
 */
public class Connection extends Activity {

	private EditText EditTextAddress, EditTextPassword;
	private CheckBox CheckBoxUSSL;
	private Handler handler;
	/**
	 * Set once logged in: the pollers ask isConnected(), and must not talk during the handshake.
	 */
	private static volatile boolean loggedIn = false;

	public static boolean isConnected() {
		return loggedIn && Communication.isConnected();
	}

	/**
	 * Opens the port, sets up plain or uSSL talk, logs in (the controller asks for the password
	 * right after the setup) and checks the link; on any failure the port is closed again.
	 */
	public static boolean connect(String ip, String port, String password, boolean cipher, final Context context, Handler handler, final ProgressDialog dialog) {
		// The dialog is used only when both a handler and a dialog are given. disconnect needs
		// both.
		if (handler != null && dialog != null) {
			handler.post(new Runnable() {
				public void run() {
					dialog.setMessage(context.getString(R.string.ConnectionActivity_ConnectDialog_Message));
					dialog.show();
				}
			});
		}

		// Cleared before the handshake, so isConnected() stays false throughout it.
		loggedIn = false;
		boolean connected = false;
		try {
			// The chain stops at the first failing step, and the later steps are not run.
			connected = Communication.connect(ip, port, password, cipher, context, handler, dialog)
					&& Communication.SetupuSSL(cipher)
					&& Communication.AuthorizeConnection(password)
					&& Communication.CheckConnection();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Set only once every step has passed.
		loggedIn = connected;
		if (!connected) {
			try {
				Communication.ClosePort();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Dismissed on success and on failure alike.
		if (handler != null && dialog != null) {
			handler.post(new Runnable() {
				public void run() {
					dialog.dismiss();
				}
			});
		}
		return connected;
	}

	public static void disconnect(final Context context, Handler handler, final ProgressDialog dialog) {
		handler.post(new Runnable() {
			public void run() {
				dialog.setMessage(context.getString(R.string.ConnectionActivity_DisconnectDialog_Message));
				dialog.show();
			}
		});
		// A link that the user drops is not reconnected
		NexoTalk.stopCheckConnection();
		Communication.disconnect(context, handler, dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection);
		handler = new Handler();

		EditTextAddress = (EditText) findViewById(R.id.EditTextCN01);
		EditTextPassword = (EditText) findViewById(R.id.EditTextCN02);
		CheckBoxUSSL = (CheckBox) findViewById(R.id.CheckBoxCN01);
		EditTextAddress.setText(NexoVision.sharedPrefs.getString("pref_systemlastip", ""));
		EditTextPassword.setText(NexoVision.sharedPrefs.getString("pref_systemlastpass", ""));

		((Button) findViewById(R.id.ConnectionButton_Connect)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String address = EditTextAddress.getText().toString().trim();
				final String password = EditTextPassword.getText().toString();
				final boolean cipher = CheckBoxUSSL.isChecked();
				// Saved before the attempt, so a failed address is still offered next time.
				NexoVision.sharedPrefs.edit().putString("pref_systemlastip", address).putString("pref_systemlastpass", password).commit();

				// Stored as "ip[:port]", the port 1024 when none is given
				final String[] ip_port = address.split(":");
				// For example, "host:2000" gives port "2000". Anything after a second colon is
				// ignored.
				final String port = ip_port.length > 1 ? ip_port[1] : "1024";
				final ProgressDialog dialog = new ProgressDialog(Connection.this);

				// connect blocks, so it runs off the UI thread. UI work goes through handler.
				new Thread(new Runnable() {
					public void run() {
						// An existing link is dropped first, with its checker stopped so that it
						// does not reconnect.
						if (isConnected()) {
							NexoTalk.stopCheckConnection();
							NexoTalk.disconnect(false);
						}
						if (connect(ip_port[0], port, password, cipher, Connection.this, handler, dialog)) {
							NexoTalk.connect();
							finish();
						} else {
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(Connection.this, getString(R.string.ConnectionActivity_ConnectErrMessage), Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}).start();
			}
		});
	}
}
