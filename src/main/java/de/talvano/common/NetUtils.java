/*
 * Opens URL connections, choosing an HTTP or HTTPS proxy configured in UserPreferences, and for
 * HTTP connections adds proxy Basic credentials, follows redirects and turns error statuses into
 * exceptions. Both opening methods end in the five-argument openConnection. With skipRedirects it
 * returns before any request is sent, so the caller can still configure the connection. Proxies
 * are looked up once and kept in static fields behind synchronized getters.
 */
package de.talvano.common;

import de.talvano.common.actions.ObjectPrinter;
import de.talvano.common.secure.StringEncrypter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class NetUtils {
	private static final Logger LOG = Logger.getLogger(NetUtils.class);
	private static Proxy httpProxy;
	private static Proxy httpsProxy;

	public static URLConnection openConnection(final URL url, final boolean skipRedirects) throws IOException {
		return openConnection(url, skipRedirects, null, null);
	}

	/**
	 * The cast holds only when the protocol handler returns an HttpURLConnection, as for http and
	 * https. For other URLs, such as file, it throws ClassCastException.
	 */
	public static HttpURLConnection openHttpConnection(final URL url, final boolean skipRedirects) throws IOException {
		return (HttpURLConnection) openConnection(url, skipRedirects, null, null);
	}

	private static URLConnection openConnection(final URL url, final boolean skipRedirects, final ObjectPrinter printer,
			final PreOpenConnectionModifier modifier) throws IOException {
		return openConnection(url, url.toString(), skipRedirects, null, null);
	}

	private static URLConnection openConnection(final URL url, final String urlText, final boolean skipRedirects,
			final ObjectPrinter printer, final PreOpenConnectionModifier modifier) throws IOException {
		URLConnection connection;

		if (url.getProtocol().equals("http")) {
			connection = url.openConnection(getHttpProxy());
		} else if (url.getProtocol().equals("https")) {
			connection = url.openConnection(getHttpsProxy());
		} else { // e.g. data
			connection = url.openConnection(Proxy.NO_PROXY);
		}

		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5 * 60 * 1000); // 5 minutes

		if (!(connection instanceof HttpURLConnection)) {
			return connection;
		}

		HttpURLConnection httpConnection = (HttpURLConnection) connection;
		// Credentials must be set before getResponseCode below sends the request, because
		// HttpURLConnection rejects new request properties once it is connected.
		setProxyAuthentication(httpConnection);

		if (skipRedirects) {
			return connection;
		}

		int responseCode = httpConnection.getResponseCode();
		boolean redirect = (responseCode >= 300 && responseCode <= 399);
		int attempts = 0;
		URL redirectUrl;

		// The post-increment lets the loop run at most five times. A 3xx code still present after
		// the fifth pass leaves redirect true for the check below.
		while (redirect && (attempts++ < 5)) {
			String location = httpConnection.getHeaderField("Location");

			// relative locations are resolved against the originally requested URL
			if (location.startsWith("http")) {
				redirectUrl = new URL(location);
			} else {
				redirectUrl = new URL(url, location);
			}

			// The nested call runs with skipRedirects false, so it follows its own redirects and
			// checks its own status before returning. urlText stays the first URL, so error
			// messages name what the caller asked for.
			httpConnection = (HttpURLConnection) openConnection(redirectUrl, urlText, false, printer, modifier);
			responseCode = httpConnection.getResponseCode();
			redirect = responseCode >= 300 && responseCode <= 399;
		}

		if (redirect) {
			throw new IOException("Zu viele Umleitungen beim Aufruf von: " + urlText);
		}

		if (responseCode >= 400) {
			// getErrorStream returns null when the server sent no body. In that case only the
			// code-based exception below is thrown.
			InputStream errorStream = httpConnection.getErrorStream();

			if (errorStream != null) {
				StringBuilder content = new StringBuilder();
				InputStreamReader streamReader = new InputStreamReader(errorStream, "UTF-8");
				BufferedReader reader = new BufferedReader(streamReader);

				try {
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						content.append(line);
						content.append("\n");
					}
				} finally {
					reader.close();
				}

				if (content.length() > 0) {
					String errorText = content.toString();

					if (printer != null) {
						errorText = printer.format(errorText);
					}

					LOG.error(errorText);

					if (printer != null) {
						throw new IOException(errorText);
					}
				}
			}

			if (responseCode == 404) {
				throw new FileNotFoundException(urlText);
			}
			throw new IOException(urlText + ": HTTP-Code " + responseCode);
		}

		return httpConnection;
	}

	private static synchronized Proxy getHttpProxy() {
		// Read once and never reset, so preference changes after the first http connection are not
		// picked up.
		if (httpProxy == null) {
			httpProxy = getProxy("http.proxy", "http.proxy.port");
		}

		return httpProxy;
	}

	private static synchronized Proxy getHttpsProxy() {
		if (httpsProxy == null) {
			httpsProxy = getProxy("https.proxy", "https.proxy.port");
		}

		return httpsProxy;
	}

	public static boolean proxySet() {
		return getHttpProxy() != Proxy.NO_PROXY || getHttpsProxy() != Proxy.NO_PROXY;
	}

	private static Proxy getProxy(final String proxyProperty, final String portProperty) {
		String proxy = UserPreferences.getProperty(proxyProperty);
		Integer port = UserPreferences.getIntPropertyOrNull(portProperty);
		Proxy result = null;

		if (!Stuff.isEmptyString(proxy, true) && (port != null)) {
			try {
				// InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535,
				// e.g. 70000. The exception is logged and result stays null, so NO_PROXY is used.
				InetSocketAddress address = new InetSocketAddress(proxy, port.intValue());
				result = new Proxy(Proxy.Type.HTTP, address);
			} catch (IllegalArgumentException e) {
				LOG.error("Invalid proxy definition: " + proxy, e);
			}
		}

		if (result == null) {
			result = Proxy.NO_PROXY;
		}

		return result;
	}

	private static void setProxyAuthentication(final HttpURLConnection connection) throws UnsupportedEncodingException {
		final String protocol = connection.getURL().getProtocol();
		final String user;
		final String password;

		if (protocol.equals("http")) {
			user = UserPreferences.getProperty("http.proxy.user");
			password = UserPreferences.getProperty("http.proxy.pass");
		} else if (protocol.equals("https")) {
			user = UserPreferences.getProperty("https.proxy.user");
			password = UserPreferences.getProperty("https.proxy.pass");
		} else {
			return;
		}

		// A null password skips the header even when a user is set. Otherwise the stored password
		// is decrypted, joined as user:password, encoded as UTF-8 and then as Base64 for the Basic
		// scheme.
		if (!Stuff.isEmptyString(user) && (password != null)) {
			String codeString = user + ":" + StringEncrypter.decrypt(password);
			String code = Base64.encodeBytes(codeString.getBytes("UTF-8"));

			connection.setRequestProperty("Proxy-Connection", "Keep-Alive");
			connection.setRequestProperty("Proxy-Authorization", "Basic " + code);
		}
	}

	public interface PreOpenConnectionModifier {
	}
}
