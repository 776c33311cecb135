package fensatec.android.webservice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import fensatec.android.utils.Utils;

/**
 * A plain HTTP call for the ads feed: headers and parameters are gathered first, Execute sends
 * them with the parameters in the query string, and getResponse gives the body as text, or null
 * when the call failed.
 */
public class RestClient {
	public enum RequestMethod {
		GET
	}

	private final String url;
	private final ArrayList<String[]> headers = new ArrayList<String[]>();
	private final ArrayList<String[]> params = new ArrayList<String[]>();
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	public void AddHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void AddParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	public String getResponse() {
		return response;
	}

	/** Sends the request; an HTTP error status or a network failure throws. */
	public void Execute(RequestMethod method) throws Exception {
		StringBuilder address = new StringBuilder(url);
		for (int i = 0; i < params.size(); i++) {
			address.append(i == 0 ? '?' : '&')
					.append(URLEncoder.encode(params.get(i)[0], "UTF-8")).append('=')
					.append(URLEncoder.encode(params.get(i)[1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(address.toString()).openConnection();
		try {
			conn.setRequestMethod(method.name());
			for (String[] h : headers)
				conn.setRequestProperty(h[0], h[1]);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			Utils.copyStream(is, bytes);
			is.close();
			response = bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
