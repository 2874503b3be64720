/*
 * Static front for the one shared socket held by EthPortCommunication, plus network checks through
 * ConnectivityManager and one background VoipRemoteReader thread. startVoipRR starts the reader
 * for an address. The reader connects to port 1023, reads messages, and passes REROUTE_CALL and
 * REROUTE_CANCEL to every registered VoipListener. stopVoipRR sets the reader's finish flag and
 * joins it; waitForVoipRR joins and then closes the port and shows a toast. Because the socket is
 * static, connect, CheckConnection and the reader all act on whatever link is open at the time.
 */
package org.linphone.mini;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import eu.brirevel.android.nexovision.ui.ElementControl_Videophone;
import eu.brirevel.android.nexovision.ui.NexoVision;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

public class Communication {
	
	/**
	 * Holds the ConnectivityManager network type last seen by connTypeChanged.
	 */
	public static int connType = -1;	// GPRS = 0, WIFI = 1, -1 => UNDEFINED
	
	protected static DataInputStream is;
	protected static PrintStream os;
 
	protected static char [] response;
	
	/**
	 * Replaced with a fresh one-permit semaphore on each successful ping in CheckConnection.
	 */
	public static Semaphore CMD_SEM;
	
	public static boolean SO_TIMEOUT = false;
	
	public static interface VoipListener {
		void onVoipCallReroute(String addr);
		void onVoipCallRerouteCancel(String addr);
	}
	
	public static void addVoipRRListener(VoipListener l) {
		listeners.add(l);
	}
	
	public static void removeVoipRRListener(VoipListener l) {
		listeners.remove(l);
	}
	
	private static void notifyListenersAbtReroute(String addr) {
		if(listeners != null) {
			Iterator<VoipListener> itrl = listeners.iterator();
			while(itrl.hasNext()) {
				VoipListener listener = itrl.next();
				listener.onVoipCallReroute(addr);
			}
		}
	}
	
	private static void notifyListenersAbtCancel(String addr) {
		if(listeners != null) {
			Iterator<VoipListener> itrl = listeners.iterator();
			while(itrl.hasNext()) {
				VoipListener listener = itrl.next();
				listener.onVoipCallRerouteCancel(addr);
			}
		}
	}
	
	private static Thread voiprrThread = null;
	private static VoipRemoteReader voiprrRunnable = null;
	// A screen adds or removes itself while the reader thread notifies
	private static CopyOnWriteArrayList<VoipListener> listeners = new CopyOnWriteArrayList<VoipListener>();
	
	public static boolean OpenPort() throws IOException {
		return EthPortCommunication.OpenPort();
	}
	
	public static void ClosePort() throws IOException {
		EthPortCommunication.ClosePort();
	}
	
	public static boolean isConnected() {
		return EthPortCommunication.isConnected();
	}

	/**
	 * Sends up to 3 pings, 100 ms apart, and after each ping tries up to 3 reads, 10 ms apart.
	 * Returns true on the first reply that is longer than 10 characters and matches
	 * "~digits:pong…". For example, "~0000000:pong" (13 characters) passes, while "~12:pong" (8
	 * characters) fails the length test.
	 */
	public static boolean CheckConnection() {
		boolean result = false;
		String resp = null;
		
		for(int j=0;j<3;j++){	
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			try {	
				send("@00000000:ping\0");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			//Prisluh odgovoru
			for(int i=0;i<3;i++){
				try {
					Thread.sleep(10);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
				
				try {
					resp = read();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			    // Any other non-null reply ends the reads for this ping and moves on to the next
			    // ping. This includes the "SO_TIMEOUT" string that read returns on a timeout. A
			    // null reply only retries the read.
			    if (resp!=null) { 
			    	if(resp.length()>10 && resp.matches("~[0-9]*:pong.*")) {
				    	CMD_SEM = new Semaphore(0);
				    	CMD_SEM.release();
						result=true;
						return result;
			    	} else {
			    		System.out.println(resp.length());
			    		System.out.println("$ NO VALID RESP");
			    		break;
			    	}
			    } else {	  					    			
			    	System.out.println("$ NULL RESP");
			    	continue;
			    }
			}
		}
		
		return result;
	}
	
	public static void send(String s) throws IOException {
		EthPortCommunication.send(s);
	}
	
	public static String read() throws IOException {  
		return EthPortCommunication.read();        
	}
	
	public static boolean isOnline(Context context) {
		boolean connected = false;
		
	    try
	    {
	        ConnectivityManager cm =
	            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

	        // With no active network, getActiveNetworkInfo() returns null. The resulting exception
	        // is caught below, and the method reports false.
	        connected = cm.getActiveNetworkInfo().isConnected();
	        Log.e("Communication", "---------------- isOnline: " + connected);
	    }
	    catch (Exception e)
	    {
	    	Log.e("Communication", "---------------- isOnline: false (Exception)");
	    	connected = false;
	    }
	    
	    return connected;
	}
	
	public static boolean connTypeChanged() {
		boolean changed = false;
		try {
	        ConnectivityManager cm = (ConnectivityManager)ElementControl_Videophone.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    // The first call that sees a connected network only records its type and returns
		    // false. Later calls return true, and update connType, only when a connected network's
		    // type differs from the stored one. Any exception leaves connType unchanged and
		    // returns false.
		    if(connType > -1) {
		    	Log.d("Communication", "connTypeChanged: connType > -1");
		    	if(cm.getActiveNetworkInfo().isConnected() && connType != cm.getActiveNetworkInfo().getType()) {
				    Log.e("Communication", "---------------- connTypeChanged: connType != getType");
				    connType = cm.getActiveNetworkInfo().getType();
				    changed = true;
		    	}
		    } else {
		    	if(cm.getActiveNetworkInfo().isConnected()) {
		    		Log.d("Communication", "connTypeChanged: else");
		    		connType = cm.getActiveNetworkInfo().getType();
		    	}
		    }
		} catch (Exception e) {
        	Log.d("Communication", "connTypeChanged: exception");
    	}
		return changed;
	}
	
	public static boolean connect (String ip, String port, final Context context, Handler handler) {
		// The address and port are stored in EthPortCommunication's static fields, so they replace
		// whatever target an earlier connect or SetupPort set.
		EthPortCommunication.dest = ip;
		EthPortCommunication.port = port;
		
		try {
			Communication.OpenPort();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The result comes from the socket state, not from OpenPort's return value. A failed
		// OpenPort leaves a new, unconnected socket, so this returns false.
		return isConnected();
	}
	
	public static void disconnect (final Context context, Handler handler) {
		try {
			Communication.ClosePort();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		// The toast is posted to the handler so it is shown on that handler's thread, not the
		// caller's. The handler must be non-null.
		handler.post(new Runnable() {
			public void run() {
			    Toast.makeText(context, "DISCONNECTED", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public static void startVoipRR(String addr) {
		// A new reader is created only when no reader thread is alive. A call with a different
		// address while one is running is ignored.
		if(voiprrThread == null || !voiprrThread.isAlive()) {
			voiprrThread = new Thread(voiprrRunnable = new VoipRemoteReader(addr));
			voiprrThread.start();
		}
	}

	public static void stopVoipRR() {
		// finish is only checked after a read returns or before a reconnect. The join can
		// therefore wait up to the 3 s socket timeout or the 3 s retry pause.
		if(voiprrThread != null &&  voiprrRunnable != null &&  voiprrThread.isAlive()) {
			voiprrRunnable.finish();
			try {
				voiprrThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void waitForVoipRR() {
		if(voiprrThread != null &&  voiprrRunnable != null &&  voiprrThread.isAlive()) {
			try {
				voiprrThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The port is closed and the toast posted even when no reader thread was running.
		disconnect(NexoVision.getContext(), NexoVision.handler);
	}
	
	public static class VoipRemoteReader implements Runnable {
		/**
		 * volatile so that the reader thread sees a finish() made from another thread.
		 */
		private volatile boolean finish = false;
		private boolean skip = false;
		private String addr=null;

		public VoipRemoteReader(String addr) {
			this.addr = addr;
		}
		
		/**
		 * Loops until finish(): connects to port 1023, reads lines until the link drops or the
		 * network goes offline, then reconnects; retries every 3 s when connect fails. finish is
		 * checked after each read and before each connect.
		 */
		public void run() {
			while(!finish) {
				if(Communication.connect(addr, "1023", NexoVision.getContext(), NexoVision.handler)) {
					Log.d("Communication:VoipRRService", "Connected!");
					String resp;
					while(true) {
						try {
							Log.d("Communication:VoipRRService", "READing...");
							// On end of stream, read closes the port and returns null. The
							// isConnected check below then ends the inner loop and leads to a
							// reconnect.
							resp = Communication.read();
							if(finish)
								return;
							
							if(!Communication.isConnected()) {
								break;
							}
							// Relies on VoipRRService.context, which is set when that service is
							// created.
							if(Communication.isOnline(VoipRRService.context)) {
								if(resp != null) {
									if(resp.equals("REROUTE_CALL")) {
										notifyListenersAbtReroute(addr);
									} else if(resp.equals("REROUTE_CANCEL")) {
										notifyListenersAbtCancel(addr);
									}
								}
								// After skip(), the next read starts at once instead of after the
								// usual 100 ms pause.
								if(skip) {
									skip = false;
									continue;
								} else {
									Thread.sleep(100);
								}
							} else {
								Communication.disconnect(NexoVision.getContext(), NexoVision.handler);
								break;
							}
						} catch(IOException e) {
							// An I/O error retries the read on the same socket, without
							// reconnecting.
							continue;
						} catch (InterruptedException e) {
							continue;
						}
					}
					Log.d("Communication:VoipRRService", "Disconnected.");
				} else {
					Log.d("Communication:VoipRRService", "Disconnected. Trying to connect...");
					try {
						// Waits 3 s before the next connect attempt, so an unreachable host is not
						// polled in a tight loop.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		public void finish() {
			finish = true;
		}

		public void skip() {
			skip = true;
		}
	}
}
