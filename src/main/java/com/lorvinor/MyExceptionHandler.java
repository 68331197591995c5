/*
 * Chains into the JVM-wide default handler. registerExceptionHandler wraps whatever handler is
 * already set, and each uncaught exception is logged with its thread name before the wrapped
 * handler gets it, so the platform's crash handling still runs.
 */
package com.lorvinor;

import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was there before.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	private MyExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	public static void registerExceptionHandler() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// The instanceof check stops repeated registration from wrapping this handler inside
		// itself, which would log every crash twice.
		if (!(current instanceof MyExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(current));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("MyExceptionHandler", "uncaught in " + thread.getName(), ex);
		// previous is null when no default handler was set, and then logging is all that happens.
		if (previous != null) previous.uncaughtException(thread, ex);
	}
}
