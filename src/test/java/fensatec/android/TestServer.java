package fensatec.android;

import standin.server.StandInServer;

/**
 * Starts the stand-in for the app's servers (stubs/server: the SOAP service, its files and the
 * ads feed) once per test JVM, on port 80 of the address that ws.epaper.example resolves to
 * through the hosts file given as -Djdk.net.hosts.file. Robolectric loads test classes once per
 * sandbox, so the "started" mark is kept in the JVM-wide system properties.
 */
public final class TestServer {
	private static final String STARTED = "standin.server.started";

	private TestServer() {
	}

	public static synchronized void start() {
		synchronized (System.getProperties()) {
			if (System.getProperty(STARTED) != null)
				return;
			try {
				new StandInServer().start();
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server did not start on " + StandInServer.HOST
						+ ":80 (is another one running on that address?)", e);
			}
			System.setProperty(STARTED, "true");
		}
	}
}
