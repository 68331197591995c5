/*
 * Base class for the Robolectric tests. Before each test it grants every permission the manifest
 * requests and clears AppExt's statics, so each test starts like a fresh install. server() starts
 * the ServiceServer once per JVM and makes it the HTTP proxy, so every plain-HTTP URL the app
 * opens reaches it whatever its host; a wrapping ProxySelector records which thread connected. The
 * helpers drive MainActivity and its tabs and run the main looper after each step, so posted work
 * has finished before the test asserts.
 */
package com.lorvinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import example.service.ServiceServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Host setup shared by the tests: the manifest's permissions granted as at install, the app's
 * statics as in a new process, and the server stand-in behind the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	static ServiceServer server;
	/** The threads that opened a connection to the server, in order. */
	static final List<Thread> callers = new CopyOnWriteArrayList<>();
	Application app;

	@Before
	public void hostSetUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Granting every requested permission lets calls such as the TelephonyManager getters and
		// the contacts queries succeed under Robolectric.
		shadowOf(app).grantPermissions(pi.requestedPermissions);
		// These statics outlive a single test, so they are cleared to undo what an earlier test
		// left.
		AppExt.app = null;
		AppExt.ads_loaded = false;
	}

	/**
	 * synchronized so that two threads cannot start two servers; port 0 lets the system pick a
	 * free port.
	 */
	static synchronized ServiceServer server() throws Exception {
		if (server == null) {
			server = new ServiceServer(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
			ProxySelector proxies = ProxySelector.getDefault();
			// The wrapper only records the calling thread and then defers to the previous
			// selector, which reads the proxy properties set above.
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					callers.add(Thread.currentThread());
					return proxies.select(uri);
				}

				@Override
				public void connectFailed(URI uri, SocketAddress sa, IOException e) {
					proxies.connectFailed(uri, sa, e);
				}
			});
		}
		return server;
	}

	/** An own number in GB, as after the first run; glob tells whether a global list is there. */
	static void ownNumber(String phone, int glob) {
		AppExt.cfg.sim_country = "GB";
		AppExt.cfg.sim_dial = "44";
		AppExt.cfg.sim_phone = phone;
		AppExt.cfg.i_glob_count = glob;
		// Save persists the values, so an activity started afterwards reads them as if they were
		// set on an earlier run.
		AppExt.cfg.Save();
	}

	static ActivityController<MainActivity> launch() {
		// setup() runs create, start, resume and visible; idle then runs what those steps posted
		// to the main looper.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return c;
	}

	static MainActivity start() {
		return launch().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that a background thread posts. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Tries at most 400 rounds of 50 ms, about 20 seconds, before returning false. Each round
		// runs idle, so results that background threads post to the main thread are handled.
		for (int i = 0; i < 400; i++) {
			idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	static Activity tab(MainActivity main, int index) {
		// Switching tabs starts that tab's activity, and after the looper has run,
		// getCurrentActivity returns it.
		main.tabHost.setCurrentTab(index);
		idle();
		return main.getCurrentActivity();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static List<String> rows(Activity tab, int id) {
		ListView list = (ListView) tab.findViewById(id);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) out.add(list.getItemAtPosition(i).toString());
		return out;
	}

	/** The posted notifications, each as its text and the tab that it opens: "text @tab". */
	static List<String> notices() {
		List<String> out = new ArrayList<>();
		for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
			out.add(n.extras.getString(Notification.EXTRA_TEXT) + " @" + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("intparam"));
		return out;
	}

	static boolean shown(View v) {
		// isShown also requires every parent to be visible; null counts as not shown.
		return v != null && v.isShown();
	}
}
