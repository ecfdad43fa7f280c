/*
 * Launches each start class as its own JVM and checks its console output, its HTTP and SSL replies
 * and how it exits. run puts the six positional arguments in order, adds any extra flags and hands
 * them to start. start runs the java binary of the current JDK with the test's temporary folder as
 * working directory. startServeAndQuit reads output up to the quit prompt, logs in, checks the
 * applet frame and the SSL notice, then sends q and expects the process to end. The other tests
 * start it with a port already taken, a wrong key password, or no arguments at all.
 */
package se.zalvivex.ewertapp;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.zalvivex.http.ServerTestSupport;

/**
 * Both start classes, run as the README runs them, in a process of their own.
 */
public class RtiAppTest {
	/**
	 * The server prints this text and then waits for console input; reading its output stops as
	 * soon as the text ends with it.
	 */
	private static final String PROMPT = "Press q or Q to shutdown: ";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Process run(final Class<?> app, final String keyPassword, final int httpPort, final int httpsPort,
			final String... more) throws Exception {
		String serverDir = ServerTestSupport.makeServerDirectory(folder.getRoot());
		// Order is HTTP port, SSL port, store password, key password, then the server directory
		// twice; flags such as -nogui come after these six.
		List<String> arguments = new ArrayList<>(List.of(String.valueOf(httpPort), String.valueOf(httpsPort),
				ServerTestSupport.STORE_PASSWORD, keyPassword, serverDir, serverDir));
		arguments.addAll(List.of(more));
		return start(app, arguments);
	}

	/** Runs app with these arguments in a process of its own, working in the test's folder. */
	private Process start(final Class<?> app, final List<String> arguments) throws Exception {
		// The classpath is only the directory or jar that app was loaded from, turned from a URL
		// into a file path.
		String classes = new File(app.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classes,
				app.getName()));
		command.addAll(arguments);
		// Standard error is merged into standard output, so exceptions and port messages show up
		// in the one stream the tests read.
		return new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
	}

	private void startServeAndQuit(final Class<?> app, final String versionText, final String applet)
			throws Exception {
		// freePort closes its socket before returning, so the child process can bind the port.
		int httpPort = ServerTestSupport.freePort();
		int httpsPort = ServerTestSupport.freePort();
		Process process = run(app, ServerTestSupport.KEY_PASSWORD, httpPort, httpsPort);
		try {
			InputStream in = process.getInputStream();
			StringBuilder out = new StringBuilder();
			int c;
			// The suffix is checked again after each byte, so the loop stops right at the prompt
			// instead of blocking for output that never comes; -1 ends it if the process dies
			// first.
			while (!out.toString().endsWith(PROMPT) && (c = in.read()) != -1) {
				out.append((char) c);
			}
			InetAddress localHost = InetAddress.getLocalHost();
			assertThat(out.toString(), containsString(versionText));
			assertThat(out.toString(), containsString("   Host = " + localHost.getCanonicalHostName()));
			assertThat(out.toString(), containsString("   Adapter = " + localHost.getHostAddress()));
			assertThat(out.toString(), containsString("   HTTP Port = " + httpPort));
			assertThat(out.toString(), containsString("   SSL Port = " + httpsPort));
			assertThat(out.toString(), containsString(PROMPT));

			// The body "password=" is 9 bytes, matching Content-Length: 9; an empty password from
			// this machine is expected to yield a session cookie.
			String session = ServerTestSupport.sessionCookie(ServerTestSupport.send(httpPort, false,
					"POST /monitor.htm HTTP/1.1\r\nContent-Length: 9\r\n\r\npassword="));
			assertThat(ServerTestSupport.send(httpPort, false, "GET /theappletframe.htm HTTP/1.1\r\n"
					+ "Cookie: prtiMonitorSession=" + session + "\r\n\r\n"), containsString("code=\"" + applet + "\""));
			// With a fresh server directory, the SSL port is expected to answer with the notice
			// that sends clients back to HTTP.
			assertThat(ServerTestSupport.send(httpsPort, true, "GET / HTTP/1.1\r\n\r\n"),
					containsString("SSL has been turned off"));

			OutputStream stdin = process.getOutputStream();
			// The newline completes the line holding q, so the server's read returns.
			stdin.write("q\n".getBytes());
			stdin.flush();
			assertTrue(process.waitFor(20, TimeUnit.SECONDS));
		} finally {
			// Runs after a failed assertion too, so no child keeps the ports; after a normal exit
			// it does nothing harmful.
			process.destroyForcibly();
		}
	}

	@Test(timeout = 60000)
	public void rtiAppStartsServesAndQuitsOnQ() throws Exception {
		startServeAndQuit(RtiApp.class, "pRTI(tm) 1516 Web GUI Server v1.0.0",
				"se.zalvivex.prti1516.remotegui.RemoteApplet");
	}

	@Test(timeout = 60000)
	public void rtiAppEStartsServesAndQuitsOnQ() throws Exception {
		startServeAndQuit(RtiAppE.class, "pRTI(tm) 1516 Web GUI Server v2.0.0",
				"se.zalvivex.prti1516e.remotegui.RemoteApplet");
	}

	@Test(timeout = 60000)
	public void portInUseIsReportedAndTheProgramExits() throws Exception {
		// Port 0 lets the OS pick the port, and the socket stays bound for the whole test, so the
		// child cannot bind it.
		try (ServerSocket taken = new ServerSocket(0)) {
			Process process = run(RtiApp.class, ServerTestSupport.KEY_PASSWORD, taken.getLocalPort(),
					ServerTestSupport.freePort(), "-nogui");
			try {
				// readAllBytes returns only when the child closes its output.
				String out = new String(process.getInputStream().readAllBytes());
				assertThat(out, containsString("Port " + taken.getLocalPort() + " is not available"));
				assertTrue(process.waitFor(20, TimeUnit.SECONDS));
			} finally {
				process.destroyForcibly();
			}
		}
	}

	@Test(timeout = 60000)
	public void aKeyThatCannotBeReadStopsTheStart() throws Exception {
		// This key password does not match the generated keystore, so reading the key fails, and
		// exit code 1 is expected.
		Process process = run(RtiApp.class, "wrongpass", ServerTestSupport.freePort(), ServerTestSupport.freePort(),
				"-nogui");
		try {
			assertThat(new String(process.getInputStream().readAllBytes()), containsString("Cannot recover key"));
			assertTrue(process.waitFor(20, TimeUnit.SECONDS));
			assertEquals(1, process.exitValue());
		} finally {
			process.destroyForcibly();
		}
	}

	@Test(timeout = 60000)
	public void withoutArgumentsBothStartClassesTakeTheDefaultPorts() throws Exception {
		for (Class<?> app : new Class<?>[] { RtiApp.class, RtiAppE.class }) {
			Process process = start(app, List.of());
			try {
				// Closing stdin at once means any console read in the child sees end of input
				// instead of waiting.
				process.getOutputStream().close();
				String out = new String(process.getInputStream().readAllBytes());
				assertThat(out, not(containsString("Exception in thread")));
				// Matches either "Port = 80" from the startup text or "Port 80 is not available"
				// from a failed bind; \b stops "Port 8080" from matching. Output is the failure
				// message.
				assertTrue(out, Pattern.compile("Port (= )?(80|443)\\b").matcher(out).find());
				assertTrue(process.waitFor(20, TimeUnit.SECONDS));
			} finally {
				process.destroyForcibly();
			}
		}
	}
}
