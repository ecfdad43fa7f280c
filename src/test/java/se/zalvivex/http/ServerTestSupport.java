/*
 * Makes server directories and sends raw requests to servers in the tests. keyStoreBytes caches
 * the first keystore made: the first makeServerDirectory call runs keytool, and later calls only
 * copy the bytes. sslContext trusts that same keystore, so makeServerDirectory must run in this
 * JVM before any SSL send.
 */
package se.zalvivex.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes a server directory as the README does (keystore by the JDK's keytool,
 * banner, applet jar) and talks to a server over plain and SSL sockets.
 */
public final class ServerTestSupport {
	public static final String STORE_PASSWORD = "storepass";
	public static final String KEY_PASSWORD = "keypass1";
	private static byte[] keyStoreBytes;

	private ServerTestSupport() {
	}

	/** Fills dir and returns it as the server directory argument, ending in a separator. */
	public static String makeServerDirectory(final File dir) throws Exception {
		File keys = new File(dir, "serverkeys");
		// keytool runs once per JVM; every later directory gets the same key pair.
		if (keyStoreBytes == null) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-keystore", keys.getPath(), "-storetype", "JKS",
					"-storepass", STORE_PASSWORD, "-keypass", KEY_PASSWORD, "-alias", "prti",
					"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650")
					.redirectErrorStream(true).start();
			// Draining the output first keeps keytool from blocking on a full pipe before waitFor.
			keytool.getInputStream().readAllBytes();
			assertEquals(0, keytool.waitFor());
			keyStoreBytes = Files.readAllBytes(keys.toPath());
		} else {
			Files.write(keys.toPath(), keyStoreBytes);
		}
		Files.write(new File(dir, "pRTIbanner.gif").toPath(), "GIF89a banner".getBytes());
		Files.write(new File(dir, "sremotegui1516.jar").toPath(), "applet jar".getBytes());
		// The trailing separator lets callers add file names straight onto the path.
		return dir.getPath() + File.separator;
	}

	public static int freePort() throws Exception {
		// The socket is closed on return, so the port is free but not held; another process could
		// take it before the server binds.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static String send(final int port, final boolean ssl, final String request) throws Exception {
		return send(port, ssl, request, null);
	}

	/**
	 * Sends one raw request to 127.0.0.1, from the local address from unless it is null, and returns all that
	 * the server writes before it closes.
	 */
	public static String send(final int port, final boolean ssl, final String request, final String from)
			throws Exception {
		// Local port 0 lets the OS choose; a null address binds the default one.
		InetAddress local = from == null ? null : InetAddress.getByName(from);
		try (Socket socket = ssl ? sslContext().getSocketFactory().createSocket("127.0.0.1", port, local, 0)
				: new Socket("127.0.0.1", port, local, 0)) {
			// A 20-second read timeout makes a server that never closes fail the test instead of
			// hanging it.
			socket.setSoTimeout(20000);
			// ISO-8859-1 writes one byte per char, so a Content-Length worked out with
			// String.length matches what is sent.
			socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			socket.getOutputStream().flush();
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	public static String sessionCookie(final String response) {
		// \w+ takes letters, digits and underscores, so it stops at ";" or the line end.
		Matcher matcher = Pattern.compile("Set-Cookie: prtiMonitorSession=(\\w+)").matcher(response);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore trusted = KeyStore.getInstance("JKS");
		// The server's own keystore is the trust store, so its certificate is accepted; no key
		// managers are set because no client certificate is sent.
		trusted.load(new ByteArrayInputStream(keyStoreBytes), STORE_PASSWORD.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		return context;
	}
}
