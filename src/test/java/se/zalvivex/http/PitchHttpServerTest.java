/*
 * Drives the web monitor server over real sockets. Each test builds a server directory, may write
 * a settings file first, then creates the server through ResponseFactory and starts it on two
 * fresh free ports. Raw HTTP/1.1 requests go through ServerTestSupport.send, and the tests check
 * the reply text and the settings file the server saves. The cookie field carries the session from
 * one request to the next. logIn stores whatever session the login reply set, or null, and request
 * adds it to each later request. Some tests skip the sockets and call LoginHandler or
 * HttpResponder directly, with an HttpRequest carrying a made-up remote address.
 */
package se.zalvivex.http;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's jobs, each through a server made by ResponseFactory and started
 * by startServer as RtiApp does, over real sockets on 127.0.0.1.
 */
public class PitchHttpServerTest {
	/**
	 * The applet class the server is set up with; the applet frame is expected to name it back.
	 */
	private static final String APPLET = "se.zalvivex.prti1516.remotegui.RemoteApplet";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String serverDir;
	private int httpPort;
	private int httpsPort;
	/**
	 * Also cast to Settings in some tests, so the object from createResponse holds the live
	 * settings.
	 */
	private WebServer server;
	/**
	 * Session id from the last logIn; null before any login or after a failed one.
	 */
	private String cookie;
	/** The local address requests are sent from; 127.0.0.5 is another machine to the server. */
	private String from;

	@Before
	public void makeServerDirectory() throws Exception {
		serverDir = ServerTestSupport.makeServerDirectory(folder.getRoot());
	}

	/**
	 * Each call takes new ports and starts a new server on the same directory, so a second call
	 * reads what the first one saved.
	 */
	private void start() throws Exception {
		httpPort = ServerTestSupport.freePort();
		httpsPort = ServerTestSupport.freePort();
		// The first argument is the prefix of the settings file name, as settingsFile shows; the
		// others name the applet jar, the applet class and the banner image.
		server = new ResponseFactory().createResponse("RemotepRTI", serverDir, "sremotegui1516.jar", APPLET,
				"pRTIbanner.gif");
		server.startServer(httpPort, httpsPort, ServerTestSupport.STORE_PASSWORD, ServerTestSupport.KEY_PASSWORD,
				serverDir);
	}

	private Path settingsFile() {
		return new File(serverDir, "RemotepRTIsettings.data").toPath();
	}

	private void writeSettings(final String... lines) throws Exception {
		// Written before start so the server reads these values when it starts; every line, the
		// last one included, ends with a separator.
		Files.write(settingsFile(), (String.join(System.lineSeparator(), lines) + System.lineSeparator()).getBytes());
	}

	private String savedSettings() throws Exception {
		return new String(Files.readAllBytes(settingsFile()));
	}

	private String request(final boolean ssl, final String method, final String path, final String body)
			throws Exception {
		// Content-Length uses body.length(), which equals the byte count because send encodes
		// ISO-8859-1.
		String request = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n";
		if (cookie != null) {
			request += "Cookie: prtiMonitorSession=" + cookie + "\r\n";
		}
		if (body != null) {
			request += "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n";
		}
		// The empty line ends the headers; ssl chooses both the SSL port and an SSL socket.
		return ServerTestSupport.send(ssl ? httpsPort : httpPort, ssl, request + "\r\n" + (body == null ? "" : body),
				from);
	}

	private String get(final String path) throws Exception {
		return request(false, "GET", path, null);
	}

	private String post(final String path, final String body) throws Exception {
		return request(false, "POST", path, body);
	}

	private String logIn(final boolean ssl, final String password) throws Exception {
		String response = request(ssl, "POST", "/monitor.htm", "password=" + password);
		// A failed login leaves cookie null, so the requests after it go without a session.
		cookie = ServerTestSupport.sessionCookie(response);
		return response;
	}

	/**
	 * Built in memory with LF-only line endings and any source address, to test remote-address
	 * rules without a socket on that address; the last argument is the cookie name.
	 */
	private static HttpRequest remoteLogin(final String address, final String password) throws Exception {
		String body = "password=" + password;
		return new HttpRequest(new StringBuffer("POST /monitor.htm HTTP/1.1\nContent-Length: " + body.length()
				+ "\n\n" + body), InetAddress.getByName(address), "prtiMonitorSession");
	}

	private static void assertLoginPage(final String response) {
		assertThat(response, startsWith("HTTP/1.1 200 OK"));
		assertThat(response, containsString("action=\"monitor.htm\""));
		assertThat(response, containsString("name=\"password\""));
	}

	@Test
	public void loginPageWithoutValidSession() throws Exception {
		start();
		// An idle connection is held open, sending nothing, while get runs; the reply still comes,
		// so one silent client does not block others.
		try (Socket idle = new Socket("127.0.0.1", httpPort)) {
			assertLoginPage(get("/"));
		}
		// An unknown session id must get the same login page as no cookie at all.
		cookie = "nosuchsession";
		assertLoginPage(get("/monitor.htm"));
	}

	@Test
	public void logInFromThisMachineWithoutPassword() throws Exception {
		start();
		// An empty password works from this machine because LOCALHOSTNOLOGIN is on by default, as
		// the settings test shows.
		String frameset = logIn(false, "");
		assertNotNull(frameset, cookie);
		assertThat(frameset, containsString("SRC=\"/thebannerframe.htm\""));
		assertThat(frameset, containsString("SRC=\"/theappletframe.htm\""));
		assertThat(get("/monitor.htm"), containsString("<frameset"));
		// The wanted cookie comes between one whose name ends the same way and another cookie, so
		// only an exact name match finds the session.
		assertThat(ServerTestSupport.send(httpPort, false, "GET /monitor.htm HTTP/1.1\r\nCookie: xprtiMonitorSession=old; "
				+ "prtiMonitorSession=" + cookie + "; theme=dark\r\n\r\n"), containsString("<frameset"));
	}

	@Test
	public void passwordNeededWhenLocalhostLoginIsOff() throws Exception {
		writeSettings("LOCALHOSTNOLOGIN=off");
		start();
		long before = System.currentTimeMillis();
		assertThat(logIn(false, "wrong"), startsWith("HTTP/1.1 401 Unauthorized"));
		// A wrong password is answered only after about three seconds; 2900 ms leaves room for
		// timer slack.
		assertTrue(System.currentTimeMillis() - before >= 2900);
		assertNull(cookie);
		// Passwords are compared case by case, so the uppercase form fails.
		assertThat(logIn(false, "ADMIN"), startsWith("HTTP/1.1 401 Unauthorized"));
		logIn(false, "admin");
		assertNotNull(cookie);
		try (Socket socket = new Socket("127.0.0.1", httpPort)) {
			// Content-Length 14 is "password=admin", but only 11 bytes go first; the half-second
			// pause checks that the server waits for the whole body before it reads the password.
			socket.getOutputStream().write("POST /monitor.htm HTTP/1.1\r\nContent-Length: 14\r\n\r\npassword=ad".getBytes());
			socket.getOutputStream().flush();
			Thread.sleep(500);
			socket.getOutputStream().write("min".getBytes());
			assertNotNull(ServerTestSupport.sessionCookie(new String(socket.getInputStream().readAllBytes())));
		}
	}

	@Test
	public void ipRestrictionLetsInThisMachineAndSavedRangesOnly() throws Exception {
		writeSettings("LOCALHOSTNOLOGIN=off", "IPRESTRICTION=on", "IPRANGE=10.0.0.1-10.0.0.9-1");
		start();
		Settings settings = (Settings) server;
		LoginHandler handler = new LoginHandler(settings);
		SettingsFile settingsStore = new SettingsFile(settings);
		SessionStore sessions = new SessionStore();
		assertNotNull(handler.login(remoteLogin("10.0.0.5", "admin"), settingsStore, sessions));
		assertNull(handler.login(remoteLogin("10.0.1.5", "admin"), settingsStore, sessions));
		// This machine still gets in over the socket when IP restriction is on.
		logIn(false, "admin");
		assertNotNull(cookie);
	}

	@Test
	public void bannerFrameNamesThisMachineAndOffersTheSettings() throws Exception {
		start();
		logIn(false, "");
		InetAddress localHost = InetAddress.getLocalHost();
		String banner = get("/thebannerframe.htm");
		assertThat(banner, containsString("<b>Logged in to</b>: " + localHost.getCanonicalHostName() + " ("
				+ localHost.getHostAddress() + ")"));
		assertThat(banner, containsString("href=\"/changepwd.htm\""));
		assertThat(banner, containsString("href=\"/settings.htm\""));
	}

	@Test
	public void settingsLinksOnlyWhereSettingsMayBeChanged() throws Exception {
		start();
		Settings settings = (Settings) server;
		HttpRequest remote = remoteLogin("10.0.0.5", "admin");
		// A remote request sees the logout link but not the settings link while web access
		// settings are limited to this machine; turning that off shows the link.
		String banner = new HttpResponder(remote, new ByteArrayOutputStream(), settings).bannerFramePage("id", "GET");
		assertThat(banner, containsString("href=\"/logout.htm\""));
		assertThat(banner, not(containsString("href=\"/settings.htm\"")));
		settings.setWebAccessLocalHostOnly("off");
		banner = new HttpResponder(remote, new ByteArrayOutputStream(), settings).bannerFramePage("id", "GET");
		assertThat(banner, containsString("href=\"/settings.htm\""));
	}

	@Test
	public void appletFrameNamesAppletAndJar() throws Exception {
		start();
		logIn(false, "");
		assertThat(get("/theappletframe.htm"),
				containsString("code=\"" + APPLET + "\" archive=\"sremotegui1516.jar\""));
	}

	@Test
	public void appletJarIsServedFromServerDirectory() throws Exception {
		start();
		String jar = get("/sremotegui1516.jar");
		assertThat(jar, startsWith("HTTP/1.1 200 OK"));
		assertThat(jar, containsString("Content-Type: application/x-java-archive"));
		// The body is exactly the file's bytes, right after the blank line.
		assertTrue(jar.endsWith("\r\n\r\napplet jar"));
	}

	@Test
	public void bannerIsServedFromServerDirectory() throws Exception {
		start();
		String banner = get("/pRTIbanner.gif");
		assertThat(banner, startsWith("HTTP/1.1 200 OK"));
		assertThat(banner, containsString("Content-Type: Image/Gif"));
		assertThat(banner, containsString("Last-Modified: "));
		assertTrue(banner.endsWith("\r\n\r\nGIF89a banner"));
		// Takes the Last-Modified value out of the first reply; sending it back gives 304, while
		// an epoch date gets the whole file again.
		String lastModified = banner.replaceAll("(?s).*Last-Modified: ([^\r]*).*", "$1");
		String notModified = ServerTestSupport.send(httpPort, false,
				"GET /pRTIbanner.gif HTTP/1.1\r\nIf-Modified-Since: " + lastModified + "\r\n\r\n");
		assertThat(notModified, startsWith("HTTP/1.1 304 Not Modified"));
		String older = ServerTestSupport.send(httpPort, false,
				"GET /pRTIbanner.gif HTTP/1.1\r\nIf-Modified-Since: Thu 1 Jan 1970 00:00:00 GMT\r\n\r\n");
		assertTrue(older.endsWith("\r\n\r\nGIF89a banner"));
	}

	@Test
	public void changePasswordIsSaved() throws Exception {
		start();
		logIn(false, "");
		assertThat(get("/changepwd.htm"), containsString("name=\"verifynewpassword\""));
		// A change needs the right old password and a new password equal to its copy; a failed
		// change leaves the saved line as it was.
		assertThat(post("/doChangePwd.htm", "oldpassword=admin&newpassword=secret&verifynewpassword=secret"),
				containsString("Password updated"));
		assertThat(savedSettings(), containsString("PASSWORD=secret"));
		assertThat(post("/doChangePwd.htm", "oldpassword=secret&newpassword=one&verifynewpassword=two"),
				containsString("Password not updated"));
		assertThat(savedSettings(), containsString("PASSWORD=secret"));
		// Copies that differ only in case count as different.
		assertThat(post("/doChangePwd.htm", "oldpassword=secret&newpassword=Two&verifynewpassword=two"),
				containsString("Password not updated"));
	}

	@Test
	public void webAccessSettingsAreShownAndSaved() throws Exception {
		start();
		logIn(false, "");
		String page = get("/settings.htm");
		assertThat(page, containsString("name=\"extdesc\" value=\"A project powered by Example Runtime&trade;\""));
		assertThat(page, containsString("name=\"localhost\" checked"));
		assertThat(page, containsString("name=\"changesettingslocal\" checked"));
		assertThat(page, containsString("name=\"iprestriction\"/>"));
		assertThat(page, containsString("name=\"ssl\"/>"));
		// Checkboxes left out of the form are saved as off, so this post turns LOCALHOSTNOLOGIN
		// and WEBACCESSSETTINGSLOCALHOSTONLY off; "+" is read back as a space.
		assertThat(post("/doChangeSettings.htm", "extdesc=My+project&extsecurity=Keep+out&iprestriction=on"),
				containsString("Settings updated"));
		assertThat(savedSettings(), containsString("EXTDESC=My project\n"));
		assertThat(savedSettings(), containsString("LOCALHOSTNOLOGIN=off\nIPRESTRICTION=on\n"
				+ "WEBACCESSSETTINGSLOCALHOSTONLY=off\nSSL=off"));
		page = get("/settings.htm");
		assertThat(page, containsString("name=\"extsecurity\" value=\"Keep out\""));
		assertThat(page, containsString("name=\"localhost\"/>"));
		assertThat(page, containsString("name=\"changesettingslocal\"/>"));
		assertThat(page, containsString("name=\"iprestriction\" checked"));
	}

	@Test
	public void ipRangesAreAddedAndRemoved() throws Exception {
		start();
		logIn(false, "");
		assertThat(post("/doAddIPrange.htm", "id=1&ipstart=10.0.0.1&ipend=10.0.0.9"), containsString("IP range added"));
		assertThat(savedSettings(), containsString("IPRANGE=10.0.0.1-10.0.0.9-1"));
		String page = get("/settings.htm");
		// The saved range is listed with its id, and a blank row with the next id, 2, is offered
		// for a new range.
		assertThat(page, containsString("10.0.0.1 - 10.0.0.9<input type=\"hidden\" value=\"1\" name=\"id\"/>"));
		assertThat(page, containsString("value=\"2\" name=\"id\"/><input type=\"text\" value=\"\" name=\"ipstart\"/>"));
		// %5B and %5D decode to brackets, and the text is rejected as an address.
		assertThat(post("/doAddIPrange.htm", "id=2&ipstart=%5Bnot-an-address%5D&ipend=10.0.0.9"),
				containsString("IP range not added"));
		assertThat(post("/doRemoveIPrange.htm", "id=1"), containsString("IP range removed"));
		assertThat(savedSettings(), not(containsString("IPRANGE=")));
		from = "127.0.0.5";
		logIn(false, "admin");
		assertNotNull(cookie);
		assertLoginPage(post("/doAddIPrange.htm", "id=1&ipstart=10.0.0.1&ipend=10.0.0.9"));
		assertLoginPage(post("/doRemoveIPrange.htm", "id=1"));
		assertThat(savedSettings(), not(containsString("IPRANGE=")));
	}

	@Test
	public void logOutEndsTheSession() throws Exception {
		start();
		logIn(false, "");
		assertThat(get("/logout.htm"), containsString("Are you sure you want to log out?"));
		// After dologout the same cookie gets only the login page.
		assertLoginPage(post("/dologout.htm", ""));
		assertLoginPage(get("/thebannerframe.htm"));
	}

	@Test
	public void httpsServesWhenSslIsOnAndHttpPortSendsThere() throws Exception {
		writeSettings("SSL=on");
		start();
		// With SSL on, the session is made over the SSL port; the HTTP port then answers with a
		// page pointing to https on this machine's address and SSL port.
		logIn(true, "");
		assertNotNull(cookie);
		assertThat(request(true, "GET", "/theappletframe.htm", null), containsString("code=\"" + APPLET + "\""));
		String redirect = get("/monitor.htm");
		assertThat(redirect, containsString("SSL is in use. Please log in."));
		assertThat(redirect, containsString("URL=https://" + InetAddress.getLocalHost().getHostAddress() + ":"
				+ httpsPort + "/dologout.htm"));
	}

	@Test
	public void sslPortSendsToHttpWhenSslIsOff() throws Exception {
		start();
		// The reverse case: with SSL off, the SSL port points to http on the HTTP port.
		String redirect = request(true, "GET", "/", null);
		assertThat(redirect, containsString("SSL has been turned off, please log in again"));
		assertThat(redirect, containsString("URL=http://" + InetAddress.getLocalHost().getHostAddress() + ":"
				+ httpPort + "/dologout.htm"));
	}

	@Test
	public void settingsAreWrittenAtFirstStartAndReadAtNext() throws Exception {
		start();
		// The first start writes the default settings, default password included.
		assertThat(savedSettings(), containsString("PASSWORD=admin\n"));
		logIn(false, "");
		// %3D decodes to "=", and the two on fields keep those options on; the second start must
		// read the new description and show it on the login page.
		post("/doChangeSettings.htm", "extdesc=Read+back+a%3Db&localhost=on&changesettingslocal=on");
		start();
		assertThat(get("/"), containsString("<b>Read back a=b</b>"));
	}

	@Test
	public void otherPathsAreNotFoundAndHeadSendsHeadersOnly() throws Exception {
		start();
		assertThat(get("/nothing.htm"), startsWith("HTTP/1.1 404 File Not Found"));
		assertThat(post("/nothing.htm", ""), startsWith("HTTP/1.1 404 File Not Found"));
		// HEAD gets the headers with Content-Length, but nothing after the blank line.
		String head = request(false, "HEAD", "/", null);
		assertThat(head, containsString("Content-Length: "));
		assertTrue(head.endsWith("\r\n\r\n"));
	}
}
