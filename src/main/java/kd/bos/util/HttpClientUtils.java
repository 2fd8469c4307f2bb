/*
 * Sends one GET: builds the full address from the body map, sets the method, timeouts and headers
 * on a new connection, reads the whole response body as UTF-8 and disconnects in every case.
 */
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP calls over java.net.HttpURLConnection.
 */
public class HttpClientUtils {

	/**
	 * A GET with the body's entries URL-encoded as query parameters and the given headers and
	 * timeouts (milliseconds); returns the response body.
	 */
	public static String get(String url, Map<String, String> header, Map<String, Object> body, int connectTimeout,
			int readTimeout) throws IOException {
		StringBuilder target = new StringBuilder(url);
		if (body != null) {
			char sep = url.indexOf('?') < 0 ? '?' : '&';
			for (Map.Entry<String, Object> e : body.entrySet()) {
				// String.valueOf turns a null value into the text "null".
				target.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				sep = '&';
			}
		}
		HttpURLConnection con = (HttpURLConnection) new URL(target.toString()).openConnection();
		try {
			con.setRequestMethod("GET");
			con.setConnectTimeout(connectTimeout);
			con.setReadTimeout(readTimeout);
			if (header != null) {
				for (Map.Entry<String, String> e : header.entrySet()) {
					con.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			// An HTTP error status makes getInputStream throw an IOException, which reaches the
			// caller after the disconnect.
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// read returns -1 at the end of the stream; with a non-empty buffer it never
				// returns 0.
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		} finally {
			con.disconnect();
		}
	}
}
