/*
 * Server stand-in, the main class: the one program that answers for the app's servers on this machine
 * (discovery and the app server over HTTP(S), see AppServer; XMPP, see XmppServer), keeping its state in
 * memory (State). Its console prints what the real server would have sent by another channel (the SMS
 * codes) and takes an operator's commands on standard input:
 *   upgrade VERSION FILE   offer FILE as app version VERSION to the upgrade check
 *   upgrade none           offer no newer version
 *   firmware VERSION FILE  offer FILE as firmware VERSION to the Bluetooth key's firmware check (module mcu)
 *   firmware none          offer no newer firmware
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
			print("commands: upgrade VERSION FILE | upgrade none | firmware VERSION FILE | firmware none | quit");
		}
		return true;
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
