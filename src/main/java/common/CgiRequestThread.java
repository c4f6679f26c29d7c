/*
 * Performs one HTTP request against the device's webapp.cgi on its own thread: the constructor
 * fixes the URL, a subclass may fill body before start(), and run() sends it and reads the reply
 * to its end.
 */
package common;

import common.ProtoBufDVRInfo.DVRInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request to the device and ignores the reply. A request with a body is POSTed.
 */
public class CgiRequestThread extends Thread {
	private final String url;
	/**
	 * Set by subclasses before start(); null means a plain GET, and non-null makes run() switch to
	 * POST through setDoOutput.
	 */
	protected byte[] body = null;

	public CgiRequestThread(DVRInfo dvrInfo, String query) {
		url = requestUrl(dvrInfo, query);
	}

	/** The address of a request to the device. */
	public static String requestUrl(DVRInfo dvrInfo, String query) {
		return "http://" + dvrInfo.getAddress() + ":" + dvrInfo.getPort() + "/cgi-bin/webapp.cgi?" + query;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			InputStream in = conn.getInputStream();
			while (in.read() >= 0);
			in.close();
		} catch (IOException e) {
			// Failures are only logged, so the caller gets no signal of success or failure.
			e.printStackTrace();
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
