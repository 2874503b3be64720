package videophone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the door videophone, on 127.0.0.1. Its command port (8080) answers
 * GET /?action=start|stop|decline&proto=http with 200 and records each action. Its reroute port
 * (1023) takes the app's reroute reader and, when told to, sends it REROUTE_CALL or
 * REROUTE_CANCEL, each in a write of its own ending in a zero byte. The door camera is the
 * camera stand-in, started on port 8888.
 *
 * java videophone.Videophone [commandPort [reroutePort]], then type call, cancel or quit.
 */
public class Videophone {
	// The reader takes whatever has arrived in one read every 100 ms or more, so the tokens are
	// kept apart in time as well.
	private static final long TOKEN_GAP = 300;

	private HttpServer cmdServer;
	private ServerSocket rerouteServer;
	private Socket reader = null;
	private Thread acceptor;
	private long lastSent = 0;
	private final List<String> actions = new ArrayList<String>();

	public Videophone(int cmdPort, int reroutePort) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		cmdServer = HttpServer.create(new InetSocketAddress(local, cmdPort), 0);
		cmdServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String query = ex.getRequestURI().getQuery();
				String action = null;
				boolean http = false;
				if (query != null) {
					for (String param : query.split("&")) {
						if (param.matches("action=(start|stop|decline)"))
							action = param.substring(7);
						else if (param.equals("proto=http"))
							http = true;
					}
				}
				int status = 400;
				if (action != null && http) {
					synchronized (actions) {
						actions.add(action);
					}
					System.out.println("action: " + action);
					status = 200;
				}
				ex.sendResponseHeaders(status, -1);
				ex.close();
			}
		});
		rerouteServer = new ServerSocket(reroutePort, 1, local);
	}

	public void start() {
		cmdServer.start();
		acceptor = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Socket s = rerouteServer.accept();
						System.out.println("reroute reader connected from " + s.getRemoteSocketAddress());
						synchronized (Videophone.this) {
							if (reader != null)
								reader.close();
							reader = s;
							Videophone.this.notifyAll();
						}
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "videophone-reroute");
		acceptor.start();
	}

	public void stop() {
		cmdServer.stop(0);
		try {
			rerouteServer.close();
			// the port is free, and no reader is taken any more, once the blocked accept is over
			acceptor.join();
		} catch (IOException | InterruptedException e) {
		}
		synchronized (this) {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
			reader = null;
		}
	}

	/**
	 * Waits up to millis for the reroute reader to be connected; true when it is.
	 */
	public synchronized boolean waitForReader(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (reader == null && System.currentTimeMillis() < end)
			wait(end - System.currentTimeMillis());
		return reader != null;
	}

	public boolean call() throws InterruptedException {
		return send("REROUTE_CALL");
	}

	public boolean cancel() throws InterruptedException {
		return send("REROUTE_CANCEL");
	}

	/**
	 * Sends the token to the connected reader; false when none is connected or the link broke.
	 */
	private synchronized boolean send(String token) throws InterruptedException {
		if (reader == null)
			return false;
		long wait = lastSent + TOKEN_GAP - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		try {
			OutputStream os = reader.getOutputStream();
			os.write((token + "\0").getBytes("Cp1250"));
			os.flush();
		} catch (IOException e) {
			reader = null;
			return false;
		}
		lastSent = System.currentTimeMillis();
		return true;
	}

	/**
	 * The actions received on the command port, oldest first.
	 */
	public List<String> getActions() {
		synchronized (actions) {
			return new ArrayList<String>(actions);
		}
	}

	public static void main(String[] args) throws Exception {
		int cmdPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int reroutePort = args.length > 1 ? Integer.parseInt(args[1]) : 1023;
		Videophone vp = new Videophone(cmdPort, reroutePort);
		vp.start();
		System.out.println("videophone: commands on 127.0.0.1:" + cmdPort + ", reroute on 127.0.0.1:"
				+ reroutePort + "; type call, cancel or quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			line = line.trim();
			if (line.equals("call") || line.equals("cancel")) {
				boolean sent = line.equals("call") ? vp.call() : vp.cancel();
				System.out.println(sent ? "sent" : "no reroute reader connected");
			}
		}
		vp.stop();
	}
}
