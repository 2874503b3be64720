package controller;

/**
 * One resource of the controller stand-in: its type index (the "system T" listing's), its name,
 * which the app uses as the element's source, and its state, kept as the fields that the query
 * "<name> ?" reports (see README.md, "Device commands"). A thermostat keeps "<active> <setpoint>
 * <measured temperature>" and reports "<active> <output> <setpoint>", its output being on while it
 * is active and the temperature is below the setpoint. A blind reports what it does now and stops
 * by itself at either end; a partition is armed and disarmed with its code.
 */
class Resource {

	static final int SENSOR = 1;
	static final int ANALOGSENSOR = 2;
	static final int PARTITION = 3;
	static final int OUTPUT = 5;
	static final int LIGHT = 7;
	static final int DIMMER = 8;
	static final int ANALOGOUTPUT = 10;
	static final int RGBW = 12;
	static final int BLIND = 14;
	static final int THERMOMETER = 16;
	static final int THERMOSTAT = 17;

	/** A blind's travel from one end to the other, in ms. */
	static final long BLIND_TRAVEL = 20000;

	private static final String NUM = "-?[0-9]+(\\.[0-9]+)?";

	final int type;
	final String name;
	private String[] fields;
	private String code = "";
	/** A blind's position, 0 down to 1 up, as of the time since. */
	private double position = 0.5;
	private long since = System.currentTimeMillis();

	/**
	 * Reads a line "<type index> <name> [= <state fields>]"; a partition's fields may end with its
	 * code. Without fields the resource starts off, at 0 or stopped.
	 */
	Resource(String line) {
		final String[] s = line.trim().split(" ", 2);
		final int eq = s.length > 1 ? s[1].indexOf('=') : -1;
		type = Integer.parseInt(s[0]);
		name = (eq < 0 ? s[1] : s[1].substring(0, eq)).trim();
		String f = eq < 0 ? initial(type) : s[1].substring(eq + 1).trim();
		if (type == PARTITION && f.indexOf(' ') > 0) {
			code = f.substring(f.indexOf(' ') + 1).trim();
			f = f.substring(0, f.indexOf(' '));
		}
		if (name.length() == 0 || !set(f))
			throw new IllegalArgumentException("bad resource: " + line);
	}

	private static String initial(int type) {
		switch (type) {
		case PARTITION: return "disarmed";
		case ANALOGOUTPUT: return "0 0";
		case RGBW: return "0 255 255 255";
		case BLIND: return "stop";
		case THERMOSTAT: return "0 21 20";
		default: return "0";
		}
	}

	/**
	 * The form of the state fields of each type; null for a type the stand-in doesn't have.
	 */
	private static String form(int type) {
		switch (type) {
		case SENSOR: case OUTPUT: case LIGHT: return "[01]";
		case ANALOGSENSOR: case THERMOMETER: return NUM;
		case PARTITION: return "armed|disarmed|alarm";
		case DIMMER: return "[0-9]+";
		case ANALOGOUTPUT: return "[01] [0-9]+";
		case RGBW: return "[01] [0-9]+ [0-9]+ [0-9]+";
		case BLIND: return "up|down|stop";
		case THERMOSTAT: return "[01] " + NUM + " " + NUM;
		default: return null;
		}
	}

	/**
	 * Sets the state from its fields (a thermostat's as it keeps them); false when they don't fit
	 * the type.
	 */
	boolean set(String f) {
		f = f.trim().replaceAll(" +", " ");
		if (form(type) == null || !f.matches(form(type)))
			return false;
		settle();
		fields = f.split(" ");
		return true;
	}

	/**
	 * The state fields as the query reports them.
	 */
	String report() {
		settle();
		if (type != THERMOSTAT)
			return String.join(" ", fields);
		final boolean on = fields[0].equals("1") && Float.parseFloat(fields[2]) < Float.parseFloat(fields[1]);
		return fields[0] + " " + (on ? "1" : "0") + " " + fields[1];
	}

	/**
	 * Carries out an action, e.g. "on 50"; false when the type has no such action or it is
	 * refused (a partition's wrong code).
	 */
	boolean act(String action) {
		final String[] a = action.trim().split(" +");
		switch (type) {
		case OUTPUT: case LIGHT:
			if (a[0].equals("on") || a[0].equals("off"))
				return set(a[0].equals("on") ? "1" : "0");
			return false;
		case DIMMER:
			if (a[0].equals("on") && a.length == 2)
				return set(a[1]);
			return a[0].equals("off") && set("0");
		case ANALOGOUTPUT:
			if (a[0].equals("on") && a.length == 2)
				return set("1 " + a[1]);
			return a[0].equals("off") && set("0 " + fields[1]);
		case RGBW:
			if (a[0].equals("on") || a[0].equals("off"))
				return set((a[0].equals("on") ? "1 " : "0 ") + fields[1] + " " + fields[2] + " " + fields[3]);
			return a[0].equals("set") && a.length == 4 && set(fields[0] + " " + a[1] + " " + a[2] + " " + a[3]);
		case BLIND:
			return a[0].matches("up|down|stop") && set(a[0]);
		case PARTITION:
			if (!a[0].equals("arm") && !a[0].equals("disarm"))
				return false;
			if (!(a.length > 1 ? a[1] : "").equals(code))
				return false;
			return set(a[0].equals("arm") ? "armed" : "disarmed");
		case THERMOSTAT:
			if (a[0].equals("activate") && a.length == 2)
				return set("1 " + a[1] + " " + fields[2]);
			return a[0].equals("deactivate") && set("0 " + fields[1] + " " + fields[2]);
		default:
			return false;
		}
	}

	/**
	 * Brings a moving blind's position up to now; at either end it stops.
	 */
	private void settle() {
		final long now = System.currentTimeMillis();
		if (type == BLIND && fields != null && !fields[0].equals("stop")) {
			final int way = fields[0].equals("up") ? 1 : -1;
			position = Math.max(0, Math.min(1, position + way * (now - since) / (double) BLIND_TRAVEL));
			if (position == (way > 0 ? 1 : 0))
				fields[0] = "stop";
		}
		since = now;
	}
}
