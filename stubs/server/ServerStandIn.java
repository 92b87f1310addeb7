/*
 * Server stand-in, the main class: the one program that answers for the app's servers on this machine
 * (discovery and the app server over HTTP(S), see AppServer; XMPP, see XmppServer), keeping its state in
 * memory (State). Its console prints what the real server would have sent by another channel (the SMS
 * codes) and takes an operator's commands on standard input:
 *   upgrade VERSION FILE   offer FILE as app version VERSION to the upgrade check
 *   upgrade none           offer no newer version
 *   firmware VERSION FILE  offer FILE as firmware VERSION to the Bluetooth key's firmware check (module mcu)
 *   firmware none          offer no newer firmware
 *   collect_log USER       ask the user's app (online) for its logs of the last day: the system message
 *                          collect_log, whose result the app reports to /app/log/collect_result
 *   stop                   drop every connection and stop listening (the state is kept)
 *   start                  listen again after stop
 *   quit                   stop
 * With standard input closed it serves until the process is ended.
 * Started by: mvn -B -q test-compile exec:exec@server (or start()/stop() inside a test's JVM).
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.MessageDigest;

public class ServerStandIn {
	/** The host names and ports that the discovery answer gives (stubs/hosts maps them here). */
	static final String APP_HOST = "app.server.example";
	static final int APP_PORT = 8443;
	static final String XMPP_HOST = "xmpp.server.example";
	static final int XMPP_PORT = 5222;
	static final String SERVICE = "server.example";
	static final String FILE_HOST = "file.server.example";
	static final int DISCOVERY_PORT = 20149;

	final State state = new State();
	private final PrintStream console;
	private AppServer appServer;
	private XmppServer xmppServer;

	/** A stand-in whose console lines go to console. */
	public ServerStandIn(PrintStream console) {
		this.console = console;
	}

	public synchronized void start() throws Exception {
		appServer = new AppServer(this);
		xmppServer = new XmppServer(this);
		print("server stand-in: discovery http://service.discovery.example:" + DISCOVERY_PORT + ", app server https://"
				+ APP_HOST + ":" + APP_PORT + ", XMPP " + XMPP_HOST + ":" + XMPP_PORT + " (" + SERVICE + ")");
	}

	public synchronized void stop() {
		if (appServer != null) {
			appServer.stop();
			appServer = null;
		}
		if (xmppServer != null) {
			xmppServer.stop();
			xmppServer = null;
		}
	}

	/** One line on the console. */
	void print(String line) {
		synchronized (console) {
			console.println(line);
			console.flush();
		}
	}

	/** Carries out an operator's command; false for quit. */
	public boolean command(String line) throws Exception {
		String[] w = line.trim().split("\\s+");
		if (w[0].equals("quit")) {
			return false;
		} else if (w[0].equals("collect_log") && w.length == 2) {
			collectLog(w[1]);
		} else if (w[0].equals("stop") || w[0].equals("start")) {
			stopOrStart(w[0].equals("start"));
		} else if ((w[0].equals("upgrade") || w[0].equals("firmware")) && w.length == 2 && w[1].equals("none")) {
			synchronized (state) {
				if (w[0].equals("upgrade")) {
					state.upgrade = null;
				} else {
					state.firmware = null;
				}
			}
			print(w[0] + ": no newer version");
		} else if ((w[0].equals("upgrade") || w[0].equals("firmware")) && w.length == 3 && new File(w[2]).isFile()) {
			File file = new File(w[2]);
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			StringBuilder md5 = new StringBuilder();
			for (byte b : digest) {
				md5.append(String.format("%02x", b));
			}
			State.Upgrade offer = new State.Upgrade(w[1], file.getAbsolutePath(), md5.toString());
			synchronized (state) {
				if (w[0].equals("upgrade")) {
					state.upgrade = offer;
				} else {
					state.firmware = offer;
				}
			}
			print(w[0] + ": version " + w[1] + " offered, " + file + " md5 " + md5);
		} else if (w[0].length() > 0) {
			print("commands: upgrade VERSION FILE | upgrade none | firmware VERSION FILE | firmware none | collect_log USER | stop | start | quit");
		}
		return true;
	}

	/** The system message collect_log to the user's sessions: the logs of the last day, under a new collect id. */
	private synchronized void collectLog(String user) {
		long now = System.currentTimeMillis();
		String id = state.newId(false);
		String body = AppServer.json("start_time", String.valueOf(now - 86400000L), "end_time", String.valueOf(now),
				"collect_id", id);
		String properties = "";
		for (String[] p : new String[][] { { "message.prop.type", "message.prop.type.sys" },
				{ "message.prop.sys.msgtype", "collect_log" } }) {
			properties += "<property><name>" + p[0] + "</name><value type='string'>" + p[1] + "</value></property>";
		}
		String xml = "<message type='normal' from='" + SERVICE + "' to='" + XmppServer.bareJid(user) + "'><body>"
				+ Element.esc(body) + "</body><properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'>"
				+ properties + "</properties></message>";
		print(xmppServer != null && xmppServer.deliver(XmppServer.bareJid(user), xml) ? "collect_log " + id + " sent to " + user
				: "collect_log: " + user + " is not online");
	}

	/** The operator's stop (every connection dropped, no listening, the state kept) or start again. */
	private synchronized void stopOrStart(boolean start) throws Exception {
		if (start == (xmppServer != null)) {
			print(start ? "the stand-in is listening already" : "the stand-in is stopped already");
		} else if (start) {
			start();
		} else {
			stop();
			print("server stand-in stopped: no connections, the state is kept until start");
		}
	}

	public static void main(String[] args) throws Exception {
		ServerStandIn server = new ServerStandIn(System.out);
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			if (!server.command(line)) {
				server.stop();
				System.exit(0);
			}
		}
		// no console (standard input closed): serve until the process is ended
		Thread.currentThread().join();
	}
}
