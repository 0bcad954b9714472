/*
 * Builds a URL whose query string carries every parameter, whatever method is given. It reads the
 * reply as UTF-8 lines and returns them joined with newlines. The connection is disconnected even
 * when reading throws.
 */
package com.obberex.digitalid.webServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

// Sends the params, URL-encoded, in the query string and returns the reply's body as text
public class JSONParser {

	public String makeHttpRequest(String url, String method,
			List<NameValuePair> params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (NameValuePair param : params) {
			// The first pair gets "?" and later ones "&", so a=1 and b="x y" give "?a=1&b=x+y". An
			// empty list adds nothing and leaves url as given.
			query.append(query.length() == 0 ? "?" : "&")
					.append(URLEncoder.encode(param.getName(), "UTF-8"))
					.append("=")
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url + query)
				.openConnection();
		try {
			connection.setRequestMethod(method);
			// getInputStream throws IOException on an unreachable host or an error status; it
			// reaches the caller after the finally block runs.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line endings, so each line, the last included, gets "\n" back.
				body.append(line).append("\n");
			}
			reader.close();
			return body.toString();
		} finally {
			connection.disconnect();
		}
	}
}
