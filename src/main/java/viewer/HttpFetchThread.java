/*
 * Downloads a whole response body on a background thread; getData returns the full body only after
 * run has finished.
 */
package viewer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one reply; getData() gives its bytes, empty when nothing came.
 */
public class HttpFetchThread extends Thread {
	private final String url;
	private HttpURLConnection conn = null;
	/**
	 * Starts empty so getData never returns null; a failed fetch leaves it empty, which looks the
	 * same as an empty reply.
	 */
	private byte[] data = new byte[0];

	public HttpFetchThread(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1.
			for (int n; (n = in.read(buf)) >= 0;) out.write(buf, 0, n);
			in.close();
			data = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public byte[] getData() {
		return data;
	}

	public void close() {
		// Only acts once run has opened a connection; before that it does nothing.
		if (conn != null) conn.disconnect();
	}
}
