package fensatec.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.login.LoginActivity;
import sapbao.android.forbes.R;
import vsoft.library3.model.interfaces.IDrawerItem;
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
						+ ":80 or " + StandInServer.CARD_HOST + ":443 (is another one running on that address?)", e);
			}
			System.setProperty(STARTED, "true");
		}
	}

	/**
	 * Runs the main looper while background tasks and the server work, until what() gives a value
	 * other than null or false (at most 20 s), and returns it.
	 */
	public static <T> T waitFor(Supplier<T> what) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = what.get();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Registers a fresh account at the stand-in server (SOAP DangKy_A) and returns its email; its
	 * password is PASSWORD.
	 */
	public static String newAccount() throws Exception {
		start();
		String email = "reader" + System.nanoTime() + "@example.com";
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<DangKy_A xmlns=\"http://tempuri.org/\"><Email>" + email + "</Email><Password>" + PASSWORD
				+ "</Password><FullName>Reader</FullName><Phone>0900000000</Phone></DangKy_A></soap:Body></soap:Envelope>";
		HttpURLConnection c = (HttpURLConnection) new URL(Cache.URL).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setRequestProperty("SOAPAction", "\"http://tempuri.org/DangKy_A\"");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		if (!new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains(">true<"))
			throw new AssertionError("the stand-in server did not register " + email);
		return email;
	}

	public static final String PASSWORD = "secret1";

	/**
	 * Logs the account in through the app's own LoginActivity, waits until it has stored the user
	 * and synced the library, and returns the user id.
	 */
	public static int logIn(String email) {
		start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
		login.findViewById(R.id.login_submit).performClick();
		waitFor(() -> login.isFinishing());
		return login.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE).getInt("userID", 0);
	}

	/**
	 * MainActivity set up with this intent (null: none), once its home carousel has loaded the
	 * issues, which the store and the drawer's screens read back from the cache.
	 */
	public static MainActivity mainScreen(Intent intent) {
		start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor(() -> ((RecyclerView) main.findViewById(R.id.list1)).getAdapter());
		return main;
	}

	/** The first view of that class under root, depth first, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the item with this identifier in the main screen's drawer. */
	public static void tapDrawerItem(MainActivity main, int identifier) {
		ListView list = find(main.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((IDrawerItem) list.getAdapter().getItem(i)).getIdentifier() == identifier) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				waitFor(() -> true);
				return;
			}
		throw new AssertionError("no drawer item " + identifier);
	}

	/**
	 * Lets the background tasks that a test's screens started finish and hand their results to
	 * the main looper (at most 20 s), so that none of them lands in the next test.
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		ProxySelector.setDefault(SYSTEM_PROXIES);
	}

	private static final ProxySelector SYSTEM_PROXIES = ProxySelector.getDefault();

	/**
	 * Until settle(), a URL connection opened on the main thread fails with the
	 * NetworkOnMainThreadException that a device throws there: the JVM asks its ProxySelector
	 * before each connection, on the caller's thread.
	 */
	public static void refuseNetworkOnMainThread() {
		Thread main = Looper.getMainLooper().getThread();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Thread.currentThread() == main)
					throw new NetworkOnMainThreadException();
				return SYSTEM_PROXIES.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				SYSTEM_PROXIES.connectFailed(uri, address, e);
			}
		});
	}

	/** Forgets the Database singleton of an earlier test, which outlives the test's app. */
	public static void freshDatabase() {
		ReflectionHelpers.setStaticField(Database.class, "mInstance", null);
	}
}
