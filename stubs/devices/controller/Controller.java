package controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the home-automation controller that the app connects to: it listens on
 * 127.0.0.1:<port>, lets in the app that logs in with its password (plain text or uSSL, see
 * Link), lists its resources by type for the import ("system T <type> <i> ?") and keeps each
 * one's state, which the app polls ("<name> ?") and changes with the actions of README.md's
 * "Device commands" table (see Resource).
 *
 *   java -cp target/classes:target/test-classes controller.Controller <port> <password> <resources file>
 *
 * The resources file has one resource a line, "<type index> <name> [= <state fields>]" (a
 * partition's fields may end with its code; '#' starts a comment line), e.g.
 * "8 Hall dimmer = 40"; stubs/devices/controller/resources.txt is a sample. The console on
 * stdin changes states from the controller's side while the app polls:
 *   set <name> <state fields>   e.g. "set Outdoor 4.5"; a thermostat's are
 *                               "<active> <setpoint> <measured temperature>"
 *   event <text>                sends "~00000000:event <text>" to the app's logic elements
 *   quit
 * Tests start it in-process with start(0, password, lines...) and use getPort, set, state,
 * event and stop.
 */
public class Controller {

	private static final Pattern LISTING = Pattern.compile("system T ([0-9]+) ([0-9]+) \\?");

	private final String password;
	private final ArrayList<Resource> resources = new ArrayList<Resource>();
	private final List<Link> links = new ArrayList<Link>();
	private final ServerSocket server;
	private final Thread acceptor;

	private Controller(String password, List<String> lines) throws IOException {
		this.password = password;
		for (String line : lines) {
			if (line.trim().length() == 0 || line.trim().startsWith("#"))
				continue;
			try {
				resources.add(new Resource(line));
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("bad resource line: " + line);
			}
		}
		server = new ServerSocket();
		acceptor = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "controller");
		acceptor.setDaemon(true);
	}

	/**
	 * Starts a controller on 127.0.0.1:port (0: any free port, see getPort) with the resources
	 * given as the lines of a resources file.
	 */
	public static Controller start(int port, String password, String... resources) throws IOException {
		final Controller c = new Controller(password, Arrays.asList(resources));
		c.server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		c.acceptor.start();
		return c;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Closes the port and every connection.
	 */
	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		for (Link l : links())
			l.close();
	}

	/**
	 * Sets a resource's state fields, as the console's set; false for an unknown name or fields
	 * that don't fit its type.
	 */
	public synchronized boolean set(String name, String fields) {
		final Resource r = find(name + " ");
		return r != null && r.name.equals(name) && r.set(fields);
	}

	/**
	 * The state fields that the query "<name> ?" reports now, or null for an unknown name.
	 */
	public synchronized String state(String name) {
		final Resource r = find(name + " ");
		return r != null && r.name.equals(name) ? r.report() : null;
	}

	/**
	 * Queues "~00000000:event <text>" for every connected app.
	 */
	public void event(String text) {
		for (Link l : links())
			l.event("~00000000:event " + text);
	}

	String getPassword() {
		return password;
	}

	/**
	 * Carries out a command other than ping, get and keep-alive, and returns the reply it queues
	 * for "get", or null for none.
	 */
	synchronized String answer(String body) {
		final Matcher m = LISTING.matcher(body);
		if (m.matches()) {
			final int type = Integer.parseInt(m.group(1));
			final int i = Integer.parseInt(m.group(2));
			int count = 0;
			for (Resource r : resources)
				if (r.type == type && count++ == i)
					return "~00000000:~T " + type + " " + i + " " + r.name;
			return "~00000000:~T " + type + " " + count;
		}
		final Resource r = find(body);
		if (r == null) {
			log("unknown command: " + body);
			return null;
		}
		final String action = body.substring(r.name.length() + 1);
		if (action.trim().equals("?"))
			return "~00000000:~" + r.name + " " + r.report();
		log(r.name + " " + action + (r.act(action) ? " -> " + r.report() : ": refused"));
		return null;
	}

	/**
	 * The resource whose name is the longest that starts body and is followed by a space.
	 */
	private Resource find(String body) {
		Resource found = null;
		for (Resource r : resources)
			if (body.startsWith(r.name + " ") && (found == null || r.name.length() > found.name.length()))
				found = r;
		return found;
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				final Link l = new Link(this, s);
				synchronized (links) {
					links.add(l);
				}
				log("app connected from port " + s.getPort());
				final Thread t = new Thread(l, "controller link");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// the port was closed
			}
		}
	}

	void remove(Link l) {
		synchronized (links) {
			links.remove(l);
		}
	}

	private List<Link> links() {
		synchronized (links) {
			return new ArrayList<Link>(links);
		}
	}

	static void log(String s) {
		System.out.println("controller: " + s);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: controller.Controller <port> <password> <resources file>");
			System.exit(2);
		}
		final Controller c = start(Integer.parseInt(args[0]), args[1],
				Files.readAllLines(Paths.get(args[2]), StandardCharsets.UTF_8).toArray(new String[0]));
		log("listening on 127.0.0.1:" + c.getPort() + "; console: set <name> <fields> | event <text> | quit");
		final BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			final String[] s = line.trim().split(" ", 2);
			if (s[0].equals("quit")) {
				c.stop();
				return;
			} else if (s[0].equals("event") && s.length > 1) {
				c.event(s[1]);
			} else if (s[0].equals("set") && s.length > 1) {
				synchronized (c) {
					final Resource r = c.find(s[1]);
					if (r != null && r.set(s[1].substring(r.name.length() + 1)))
						log(r.name + " -> " + r.report());
					else
						log("no such resource or state: " + s[1]);
				}
			} else if (s[0].length() > 0) {
				log("set <name> <fields> | event <text> | quit");
			}
		}
		// No console (stdin closed): serve until the process is stopped
		c.acceptor.join();
	}
}
