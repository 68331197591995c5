/*
 * Runs GET requests with a 15-second connect limit and a 30-second read limit. getBufferedReader
 * opens the connection and returns a UTF-8 reader that the caller must close. connect builds on it
 * to return the whole body as one string, or null on any failure.
 */
package com.lorvinor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET requests to the server.
 */
public class HttpQuery {

	/** The answer's text without its closing line break, or null when the request fails. */
	public static String connect(String url) {
		try (BufferedReader rd = getBufferedReader(url)) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				// A newline goes only between lines, so "a\nb\n" comes back as "a\nb" and an empty
				// body as "".
				if (sb.length() > 0) sb.append('\n');
				sb.append(line);
			}
			return sb.toString();
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("HttpQuery", "connect: " + e.toString());
		}
		return null;
	}

	/** A reader over the answer of a GET request; throws when the server does not answer 200. */
	public static BufferedReader getBufferedReader(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		// getResponseCode sends the request and waits for the status. Any status other than 200,
		// including a redirect that was not followed, ends in an IOException.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
		}
		return new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
	}
}
