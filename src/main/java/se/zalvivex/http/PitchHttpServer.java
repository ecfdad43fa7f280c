/*
 * Runs a small web server on two listeners, a plain socket and an SSL socket, each served by its
 * own non-daemon thread running the same accept loop. Each connection is read into one request
 * text, wrapped with its body, and sent by method and path to a handler. Each handler checks the
 * session store and, for settings pages, the local-only rule, then writes a page through the
 * responder. Settings live in this object's fields and are shared by both threads. The constructor
 * seeds defaults, and startServer either writes them out or loads the settings file. The settings
 * and IP-range forms save right away. startServer must run before any request is served, because
 * it sets the ports, key path and host address that the handlers read.
 */
package se.zalvivex.http;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PitchHttpServer implements Settings, WebServer {
    /**
     * Prefix of the settings file name that startServer builds; for example "monitor" gives
     * "monitorsettings.data".
     */
    private final String applicationName;

    /**
     * Archive name: a GET for "/" plus this name streams the file, and getAppletArchive reports
     * it.
     */
    private final String jarName;

    private final String settingsPath;

    /**
     * Set in startServer from the local host's canonical name; null before that.
     */
    private String canonicalHost;

    /**
     * Filled from startServer's argument and used to load the key store in createSslServerSocket.
     */
    private char[] keyStorePassword;

    /**
     * Password given to the key manager factory, as distinct from the key store's own password.
     */
    private char[] keyPassword;

    /**
     * Empty until startServer sets it to the server directory followed by "serverkeys". The
     * directory is joined as plain text, so it must end with its separator.
     */
    private String keysPath = "";

    /**
     * Seeded in the constructor and passed to every settings save; setPassword stores it trimmed.
     */
    private String adminPassword;

    private final String appletCode;

    private final String bannerImage;

    private String appDescription;

    private String unauthorizedMessage;

    /**
     * "on"/"off" text, read case-insensitively by isLocalHostNoLogin.
     */
    private String localhostSetting;

    /**
     * "on"/"off" text, saved with the other settings and returned by getIpRestriction.
     */
    private String ipRestrictionSetting;

    /**
     * When "on" (any case), isAuthorized lets only requests from this machine reach the settings
     * and password handlers.
     */
    private String changeSettingsLocal;

    /**
     * Decides which listener may serve: "on" makes the plain port answer with a logout redirect,
     * and "off" makes the SSL port do so.
     */
    private String sslSetting;

    /**
     * Raw map of IpRange values keyed by their description, so adding a range whose description
     * already exists replaces the older one.
     */
    private Map ipRanges;

    /**
     * Construction time at first, then restamped after each successful settings form.
     */
    private Date lastModified;

    private final LoginHandler loginHandler;

    private final ConfigFileReader resourceLoader;

    private final SettingsFile settingsStore;

    private final SessionStore sessionManager;

    private String settingsFileName;

    private String serverDirectory;

    /**
     * Compared with the accepting socket's local port to tell which listener a request came
     * through.
     */
    private int port;

    private int sslPort;

    /**
     * Loop condition of both accept threads; they keep serving while it is false.
     */
    private boolean stopped;

    /**
     * Address of the local host, set in startServer; isLocalRequest counts a client with this
     * address as local.
     */
    private String hostAddress;

    private ServerSocket httpSocket;

    private ServerSocket sslSocket;

    /**
     * Stores the names and creates the helpers, each given this server. It seeds defaults that
     * startServer writes out when no settings file exists yet.
     */
    PitchHttpServer(String applicationName, String settingsPath, String jarName, String appletCode,
            String bannerImage) {
        lastModified = currentTime();
        this.applicationName = applicationName;
        this.settingsPath = settingsPath;
        this.jarName = jarName;
        this.appletCode = appletCode;
        this.bannerImage = bannerImage;
        loginHandler = new LoginHandler(this);
        resourceLoader = new ConfigFileReader(this);
        settingsStore = new SettingsFile(this);
        sessionManager = new SessionStore();
        adminPassword = "admin";
        appDescription = "A project powered by Example Runtime&trade;";
        unauthorizedMessage = "Unauthorized access strictly prohibited";
        localhostSetting = "on";
        ipRestrictionSetting = "off";
        changeSettingsLocal = "on";
        sslSetting = "off";
        ipRanges = new HashMap(10);
        cipherName = "DES";
    }

    /**
     * Serves one connection at a time until stopped: accept, read the whole request, build the
     * request and responder, dispatch, then flush and close. Every exception is printed and the
     * loop goes on to the next accept, so one bad request does not end the thread.
     */
    private void acceptRequests(ServerSocket serverSocket) {
        Socket socket = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        StringBuffer request = null;
        HttpRequest httpRequest = null;
        while (!stopped) {
            try {
                socket = serverSocket.accept();
                // Ten-second read timeout, so a client that sends nothing raises
                // SocketTimeoutException instead of blocking this thread's only loop.
                socket.setSoTimeout(10000);
                // The local port identifies which listener accepted; both threads run this same
                // method.
                int serverPort = socket.getLocalPort();
                inputStream = socket.getInputStream();
                // Buffered, so nothing reaches the client until the flush after dispatch.
                outputStream = new BufferedOutputStream(socket.getOutputStream());
                socket.setSendBufferSize(900000);
                // Returns the header lines plus as many body characters as Content-Length states.
                request = readRequest(inputStream);
                InetAddress clientAddress = socket.getInetAddress();
                httpRequest = new HttpRequest(request, clientAddress, "prtiMonitorSession");
                // The body is split out of the text just read, not read from the socket again.
                String body = readRequestBody(request);
                httpRequest.setBody(body);
                String sessionID = httpRequest.getCookie();
                HttpResponder httpResponder = new HttpResponder(httpRequest, outputStream, this);
                String method = httpRequest.getMethod();
                // A request on the SSL port while SSL is "off", or on the plain port while it is
                // "on", gets a logout redirect instead of being served. This comparison is
                // case-sensitive.
                if (serverPort == sslPort && getSslSetting().equals("off")) {
                    String logoutHTML = httpResponder.redirectToLogoutPage(
                            "SSL has been turned off, please log in again", method);
                    httpResponder.writeString(logoutHTML);
                } else if (serverPort == port && getSslSetting().equals("on")) {
                    String logoutHTML = httpResponder.redirectToLogoutPage(
                            "SSL is in use. Please log in.", method);
                    httpResponder.writeString(logoutHTML);
                } else if (method.equalsIgnoreCase("GET")) {
                    routeGetRequest(httpRequest, httpResponder, sessionID, "GET", socket);
                } else if (method.equalsIgnoreCase("HEAD")) {
                    routeGetRequest(httpRequest, httpResponder, sessionID, "HEAD", socket);
                } else if (method.equalsIgnoreCase("POST")) {
                    routePostRequest(httpRequest, httpResponder, sessionID, "POST");
                }
                outputStream.flush();
                socket.close();
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("socket exception in waitforrequests");
            }
        }
    }

    /**
     * Matches the path case-insensitively; "/" and "/monitor.htm" both show the session page, and
     * any other unknown path gets the not-found response. HEAD takes this same route, and the
     * method is passed on to each handler.
     */
    private void routeGetRequest(HttpRequest httpRequest, HttpResponder httpResponder,
            String sessionID, String method, Socket s) {
        String path = httpRequest.getRequestPath();
        if (path.equalsIgnoreCase("/logout.htm"))
            sendLogoutPage(sessionID, httpResponder, method);
        else if (path.equalsIgnoreCase("/changepwd.htm"))
            sendChangePasswordPage(sessionID, httpRequest, httpResponder, method);
        else if (path.equalsIgnoreCase("/settings.htm"))
            sendSettingsPage(sessionID, httpRequest, httpResponder, method);
        else if (path.equalsIgnoreCase("/monitor.htm") || path.equalsIgnoreCase("/"))
            sendSessionPage(sessionID, httpResponder, method);
        else if (path.equalsIgnoreCase("/theappletframe.htm"))
            sendAppletFrame(sessionID, httpResponder, method);
        else if (path.equalsIgnoreCase("/thebannerframe.htm"))
            sendBannerFrame(sessionID, httpResponder, method);
        else if (path.equalsIgnoreCase("/pRTIbanner.gif"))
            sendBannerImage(httpRequest, httpResponder, method);
        else if (path.equalsIgnoreCase("/dologout.htm"))
            doLogout(sessionID, httpResponder, method);
        else if (path.equalsIgnoreCase("/" + jarName))
            sendJarFile(httpResponder, method, s);
        else
            sendDefaultPage(httpResponder);
    }

    /**
     * A POST to "/" or "/monitor.htm" is the login submission: sendMonitorPage starts a session
     * when the caller has no valid one.
     */
    private void routePostRequest(HttpRequest httpRequest, HttpResponder httpResponder,
            String sessionID, String method) {
        String path = httpRequest.getRequestPath();
        if (path.equalsIgnoreCase("/monitor.htm") || path.equalsIgnoreCase("/")) {
            sendMonitorPage(sessionID, httpResponder, method, httpRequest);
        } else if (path.equalsIgnoreCase("/dologout.htm")) {
            doLogout(sessionID, httpResponder, method);
        } else if (path.equalsIgnoreCase("/dochangepwd.htm")) {
            doChangePassword(sessionID, httpRequest, httpResponder, method);
        } else if (path.equalsIgnoreCase("/dochangesettings.htm")) {
            doChangeSettings(sessionID, httpRequest, httpResponder, method);
        } else if (path.equalsIgnoreCase("/doAddIPrange.htm")) {
            doAddIpRange(sessionID, httpRequest, httpResponder, method);
        } else if (path.equalsIgnoreCase("/doRemoveIPrange.htm")) {
            doRemoveIpRange(sessionID, httpRequest, httpResponder, method);
        } else {
            sendDefaultPage(httpResponder);
        }
    }

    /**
     * Reads header lines up to the first blank line, then, if a Content-Length header is present,
     * that many more characters, and returns both joined; null on an I/O error.
     */
    private StringBuffer readRequest(InputStream inputStream) {
        BufferedReader br = null;
        StringBuffer sb = null;
        StringBuffer message = null;
        String length = null;
        try {
            // The reader buffers ahead of what it returns, so the body must be read from this same
            // reader and not from the raw stream. It decodes with the platform default charset.
            br = new BufferedReader(new InputStreamReader(inputStream));
            sb = new StringBuffer();
            message = readHeaderLines(br);
            sb.append(message);
            br.mark(message.toString().length());
            // The header is found in the header text alone, so a body that contains the same words
            // cannot supply the length.
            length = parseContentLength(message.toString());
            if (length != null) {
                StringBuffer content = readContent(br, length);
                sb.append(content);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        return sb;
    }

    /**
     * Parses the text built by readRequest a second time: it skips the header block, then reads
     * the same Content-Length count of characters. The result is the body alone, or an empty
     * string when there is no length header.
     */
    private String readRequestBody(StringBuffer request) {
        BufferedReader br = null;
        StringBuffer message = null;
        String length = null;
        String body = null;
        StringReader sr = null;
        try {
            sr = new StringReader(request.toString());
            br = new BufferedReader(sr);
            body = new String();
            message = readHeaderLines(br);
            sr.mark(message.toString().length());
            length = parseContentLength(message.toString());
            if (length != null) {
                StringBuffer content = readContent(br, length);
                body = content.toString();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        return body;
    }

    /**
     * Copies lines until a blank line or the end of the stream, adding the platform line separator
     * after each. If an I/O error occurs, it returns what was read so far.
     */
    private StringBuffer readHeaderLines(BufferedReader br) {
        String line = "";
        StringBuffer sb = new StringBuffer();
        try {
            line = br.readLine();
            while (line != null) {
                sb.append(line).append(LINE_SEPARATOR);
                // The blank line that ends the headers is still appended, so the second parse in
                // readRequestBody finds the same boundary.
                if (line.equals("\r\n") || line.equals(""))
                    line = null;
                else
                    line = br.readLine();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return sb;
    }

    /**
     * Reads up to length characters in chunks of at most 8192 and stops early at the end of the
     * stream; for example, 10000 reads 8192 and then 1808. A negative value becomes 0 and reads
     * nothing; text that is not a number throws NumberFormatException to the caller.
     */
    private StringBuffer readContent(BufferedReader in, String length) {
        int remaining = Math.max(0, Integer.parseInt(length));
        char[] buffer = new char[Math.min(remaining, 8192)];
        StringBuffer content;
        try {
            int bytesRead;
            content = new StringBuffer();
            // Each read is capped at what remains, so it never takes characters beyond the
            // declared body.
            while (remaining > 0 && (bytesRead = in.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
                for (int i = 0; i < bytesRead; i++)
                    content.append(buffer[i]);
                remaining -= bytesRead;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        return content;
    }

    /**
     * Finds the first "content-length: " in the lowercased header text and returns what follows,
     * up to the next separator; for example, "Content-Length: 42" gives "42". Returns null when
     * absent. It needs exactly one space after the colon, and the value is not trimmed, so
     * trailing spaces later fail the integer parse.
     */
    private String parseContentLength(String header) {
        String name = "content-length: ";
        String length = null;
        String lowerCaseHeader = header.toLowerCase();
        int nIndex = lowerCaseHeader.indexOf(name);
        if (nIndex != -1) {
            String candidate = lowerCaseHeader.substring(nIndex);
            // The delimiter string is a set of characters, so "\r" and "\n" each end a token. The
            // candidate starts with the header name, so the first token is that header's whole
            // line.
            StringTokenizer st = new StringTokenizer(candidate, LINE_SEPARATOR, true);
            String match = null;
            if (st.hasMoreTokens())
                match = st.nextToken();
            length = match.substring(name.length());
        }
        return length;
    }

    private void sendDefaultPage(HttpResponder httpResponder) {
        String responseBody = httpResponder.notFoundResponse();
        httpResponder.writeString(responseBody);
    }

    /**
     * Needs a valid session and isAuthorized; otherwise the login page is sent. The reply text
     * depends on whether addIpRange succeeded, and either way it links back to the settings page.
     */
    private void doAddIpRange(String sessionID, HttpRequest httpRequest,
            HttpResponder httpResponder, String method) {
        String htmlString = "";
        if (sessionManager.isValidSession(sessionID) && isAuthorized(httpRequest)) {
            boolean ok = addIpRange(httpRequest);
            htmlString = ok ? httpResponder.actionPage("IP range added", "OK", "settings.htm",
                    method) : httpResponder.actionPage("IP range not added", "OK",
                    "settings.htm", method);
            httpResponder.writeString(htmlString);
        } else {
            htmlString = httpResponder.loginPage(method);
            httpResponder.writeString(htmlString);
        }
    }

    /**
     * Applies and saves the posted settings, then restamps lastModified; unauthorized callers get
     * the login page.
     */
    private void doChangeSettings(String sessionID, HttpRequest httpRequest,
            HttpResponder httpResponder, String method) {
        String htmlString = "";
        if (sessionManager.isValidSession(sessionID) && isAuthorized(httpRequest)) {
            updateSettings(httpRequest);
            Date currentTime = currentTime();
            setLastModified(currentTime);
            htmlString = httpResponder.actionPage("Settings updated", "OK", "settings.htm", method);
            httpResponder.writeString(htmlString);
        } else {
            htmlString = httpResponder.loginPage(method);
            httpResponder.writeString(htmlString);
        }
    }

    /**
     * The settings store both checks and applies the change; its boolean only chooses which
     * message the page shows.
     */
    private void doChangePassword(String sessionID, HttpRequest httpRequest,
            HttpResponder httpResponder, String method) {
        String htmlString = "";
        if (sessionManager.isValidSession(sessionID) && isAuthorized(httpRequest)) {
            boolean ok = settingsStore.changePassword(httpRequest);
            htmlString = ok ? httpResponder.actionPage("Password updated", "OK",
                    "monitor.htm", method) : httpResponder.actionPage("Password not updated", "OK",
                    "monitor.htm", method);
            httpResponder.writeString(htmlString);
        } else {
            htmlString = httpResponder.loginPage(method);
            httpResponder.writeString(htmlString);
        }
    }

    /**
     * True when the local-only setting is off, or when it is on and isLocalRequest accepts the
     * caller.
     */
    private boolean isAuthorized(HttpRequest httpRequest) {
        boolean authorized = false;
        if (!isChangeSettingsLocalOnly()) {
            authorized = true;
        } else if (isChangeSettingsLocalOnly() && isLocalRequest(httpRequest)) {
            authorized = true;
        }
        return authorized;
    }

    /**
     * The session is marked invalid before it is removed, so any code still holding that session
     * object sees it as invalid. Both branches end on the login page.
     */
    private void doLogout(String sessionID, HttpResponder httpResponder, String method) {
        String htmlString = "";
        if (sessionManager.isValidSession(sessionID)) {
            sessionManager.getSession(sessionID).setValid(false);
            sessionManager.removeSession(sessionID);
            htmlString = httpResponder.loginPage(method);
            httpResponder.writeString(htmlString);
        } else {
            htmlString = httpResponder.loginPage(method);
            httpResponder.writeString(htmlString);
        }
    }

    /**
     * A caller with a valid session gets the frameset. Otherwise the posted form goes to the login
     * handler, which returns a new session id or null; null gets the unauthorized response, not
     * the login page.
     */
    private void sendMonitorPage(String sessionID, HttpResponder httpResponder, String method,
            HttpRequest httpRequest) {
        if (sessionManager.isValidSession(sessionID)) {
            String htmlString = httpResponder.framesetPage(sessionID, method);
            httpResponder.writeString(htmlString);
        } else {
            String newSessionId = loginHandler.login(httpRequest, settingsStore, sessionManager);
            if (newSessionId != null) {
                String htmlString = httpResponder.framesetPage(newSessionId, method);
                httpResponder.writeString(htmlString);
            } else {
                String htmlString = httpResponder.unauthorizedResponse();
                httpResponder.writeString(htmlString);
            }
        }
    }

    public boolean isLocalHostNoLogin() {
        return localhostSetting.equalsIgnoreCase("on");
    }

    public boolean isChangeSettingsLocalOnly() {
        return changeSettingsLocal.equalsIgnoreCase("on");
    }

    /**
     * A request is local when its address is exactly the loopback literal, or when it matches the
     * host address found in startServer. Before startServer runs, that host address is null, so
     * only the loopback test can succeed. A lookup failure gives false.
     */
    public boolean isLocalRequest(Request httpRequest) {
        boolean local = false;
        try {
            String remoteHost = httpRequest.getRemoteAddress().getHostAddress();
            String loopback = InetAddress.getByName(loopbackAddress).toString();
            if (loopback.equalsIgnoreCase("/" + remoteHost) || loopback.equalsIgnoreCase(remoteHost)) {
                local = true;
            } else {
                // Given a literal address, getAllByName returns that address itself, so the loop
                // compares the client address with hostAddress.
                InetAddress[] ip = InetAddress.getAllByName(httpRequest.getRemoteAddress()
                        .getHostAddress());
                if (ip != null) {
                    for (InetAddress curAddr : ip) {
                        local = curAddr.getHostAddress().equalsIgnoreCase(hostAddress);
                        if (local) {
                            break;
                        }
                    }
                }
            }
        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
        }
        return local;
    }

    /**
     * True when the client address lies in at least one stored range; an empty map gives false.
     */
    public boolean isIpAllowed(Request httpRequest) {
        boolean res = false;
        InetAddress remoteIP = httpRequest.getRemoteAddress();
        Map ranges = getIpRanges();
        for (IpRange range : (Collection<IpRange>) ranges.values()) {
            if (isInRange(remoteIP, range.getStartAddress(), range.getEndAddress()))
                res = true;
        }
        return res;
    }

    private boolean isInRange(InetAddress check, InetAddress startIP, InetAddress endIP) {
        long ip = ipToLong(check);
        long start = ipToLong(startIP);
        long end = ipToLong(endIP);
        long lowEnd = Math.min(start, end);
        long highEnd = Math.max(start, end);
        return (lowEnd <= ip && ip <= highEnd);
    }

    private long ipToLong(InetAddress ip) {
        long res = 0;
        byte[] bytes = ip.getAddress();
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed, so adding 256 turns a byte such as -64 back into 192.
            if (bytes[i] < 0)
                res += (256 + bytes[i]) * Math.pow(256, 4 - i - 1);
            else
                res += bytes[i] * Math.pow(256, 4 - i - 1);
        }
        return res;
    }

    /**
     * Used both to rebuild the header text and as the tokenizer delimiters, so the two always
     * agree.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Errors are only printed; the client then gets whatever the responder had written.
     */
    private void sendJarFile(HttpResponder httpResponder, String method, Socket s) {
        try {
            File jarFile = resourceLoader.getConfigFile(jarName);
            httpResponder.sendJar(jarFile, resourceLoader, method, s);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exception in sendJarFile");
        }
    }

    /**
     * Served without a session. When the If-Modified-Since text exactly equals the file's
     * formatted time, a not-modified response is sent; any other value, or no header, sends the
     * file. This is a string match, not a date comparison.
     */
    private void sendBannerImage(HttpRequest httpRequest, HttpResponder httpResponder,
            String method) {
        File bannerFile = resourceLoader.getConfigFile("pRTIbanner.gif");
        String lastModified = formatLastModified(bannerFile);
        String requestedDate = httpRequest.getIfModifiedSince();
        if (requestedDate != null) {
            if (requestedDate.equalsIgnoreCase(lastModified)) {
                httpResponder.writeString(httpResponder.notModifiedResponse());
            } else {
                httpResponder.sendFile(bannerFile, resourceLoader, method);
            }
        } else {
            httpResponder.sendFile(bannerFile, resourceLoader, method);
        }
    }

    /**
     * Formats the file's modification time in GMT with English day and month names. A missing file
     * reports 0, which formats as the epoch.
     */
    private String formatLastModified(File lastModifiedFile) {
        Calendar lastModifiedCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat lastModifiedFormat = new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        lastModifiedFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        long lastModified = lastModifiedFile.lastModified();
        lastModifiedCal.setTime(new Date(lastModified));
        return lastModifiedFormat.format(lastModifiedCal.getTime());
    }

    /**
     * Frame content is only for valid sessions; others get the login page instead.
     */
    private void sendBannerFrame(String sessionID, HttpResponder httpResponder, String method) {
        if (sessionManager.isValidSession(sessionID)) {
            String htmlString = httpResponder.bannerFramePage(sessionID, method);
            httpResponder.writeString(htmlString);
        } else {
            String htmlString = httpResponder.loginPage(method);
            httpResponder.writeString(htmlString);
        }
    }

    private void sendAppletFrame(String sessionID, HttpResponder httpResponder, String method) {
        if (sessionManager.isValidSession(sessionID)) {
            String htmlString = httpResponder.appletFramePage(sessionID, method);
            httpResponder.writeString(htmlString);
        } else {
            String htmlString = httpResponder.loginPage(method);
            httpResponder.writeString(htmlString);
        }
    }

    /**
     * The success page is shown whether or not a range with that id existed.
     */
    private void doRemoveIpRange(String sessionID, HttpRequest httpRequest,
            HttpResponder httpResponder, String method) {
        String htmlString = "";
        if (sessionManager.isValidSession(sessionID) && isAuthorized(httpRequest)) {
            removeIpRange(httpRequest);
            htmlString = httpResponder.actionPage("IP range removed", "OK", "settings.htm", method);
            httpResponder.writeString(htmlString);
        } else {
            htmlString = httpResponder.loginPage(method);
            httpResponder.writeString(htmlString);
        }
    }

    /**
     * The GET counterpart of the monitor page: without a valid session it only shows the login
     * page and makes no login attempt.
     */
    private void sendSessionPage(String sessionID, HttpResponder httpResponder, String method) {
        if (sessionManager.isValidSession(sessionID)) {
            String htmlString = httpResponder.framesetPage(sessionID, method);
            httpResponder.writeString(htmlString);
        } else {
            String htmlString = httpResponder.loginPage(method);
            httpResponder.writeString(htmlString);
        }
    }

    /**
     * Like the password page, it needs the local-only check as well as a session.
     */
    private void sendSettingsPage(String sessionID, HttpRequest httpRequest,
            HttpResponder httpResponder, String method) {
        if (sessionManager.isValidSession(sessionID) && isAuthorized(httpRequest)) {
            String htmlString = httpResponder.settingsPage(method);
            httpResponder.writeString(htmlString);
        } else {
            String htmlString = httpResponder.loginPage(method);
            httpResponder.writeString(htmlString);
        }
    }

    private void sendChangePasswordPage(String sessionID, HttpRequest httpRequest,
            HttpResponder httpResponder, String method) {
        if (sessionManager.isValidSession(sessionID) && isAuthorized(httpRequest)) {
            String htmlString = httpResponder.changePasswordPage(method);
            httpResponder.writeString(htmlString);
        } else {
            String htmlString = httpResponder.loginPage(method);
            httpResponder.writeString(htmlString);
        }
    }

    /**
     * Only shows the confirmation page; the session stays valid until "/dologout.htm" is
     * requested.
     */
    private void sendLogoutPage(String sessionID, HttpResponder httpResponder, String method) {
        if (sessionManager.isValidSession(sessionID)) {
            String htmlString = httpResponder.logoutPage(method);
            httpResponder.writeString(htmlString);
        } else {
            String htmlString = httpResponder.loginPage(method);
            httpResponder.writeString(htmlString);
        }
    }

    /**
     * Binds a throwaway socket to the given port and closes it at once; any failure to bind
     * returns false. The parameter hides the port field.
     */
    public boolean isPortFree(int port) {
        boolean ok = false;
        try {
            ServerSocket testSock = new ServerSocket(port);
            testSock.close();
            ok = true;
        } catch (SocketException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * The fields are set first because the settings file name and key path are built from them.
     * Settings are written or loaded before any socket opens. Both sockets and the host details
     * are ready before either thread starts, so requests always see them. Any failure is rethrown
     * as IllegalStateException; if the SSL socket fails, no thread starts.
     */
    public void startServer(int port, int sslPort, String kspwd, String kpwd, String serverDirectory) {
        this.sslPort = sslPort;
        this.port = port;
        settingsFileName = applicationName + "settings.data";
        this.serverDirectory = serverDirectory;
        keyStorePassword = kspwd.toCharArray();
        keyPassword = kpwd.toCharArray();
        keysPath = serverDirectory + "serverkeys";
        // On the first run, the constructor defaults are written out; later runs read the existing
        // file.
        if (!settingsStore.settingsFileExists()) {
            settingsStore.saveSettings(adminPassword, appDescription, unauthorizedMessage,
                    localhostSetting, ipRestrictionSetting, changeSettingsLocal, ipRanges,
                    sslSetting, cipherName);
        } else {
            settingsStore.loadSettings(settingsFileName);
        }

        try {
            httpSocket = new ServerSocket(port);
            sslSocket = createSslServerSocket();
            InetAddress localHost = InetAddress.getLocalHost();
            canonicalHost = localHost.getCanonicalHostName();
            hostAddress = localHost.getHostAddress();
            Thread httpAcceptThread = new HttpAcceptThread();
            // Non-daemon threads keep the JVM running after this method returns.
            httpAcceptThread.setDaemon(false);
            httpAcceptThread.start();
            Thread sslAcceptThread = new SslAcceptThread();
            sslAcceptThread.setDaemon(false);
            sslAcceptThread.start();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new IllegalStateException(ioe);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads a JKS key store from keysPath, builds key managers with the key password, and starts
     * the context with no trust managers and the default random source. It opens the listener on
     * sslPort.
     */
    private ServerSocket createSslServerSocket() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(new FileInputStream(keysPath), keyStorePassword);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        keyManagerFactory.init(keyStore, keyPassword);
        SSLContext sc = SSLContext.getInstance("SSLv3");
        sc.init(keyManagerFactory.getKeyManagers(), null, null);
        return sc.getServerSocketFactory().createServerSocket(sslPort);
    }

    /**
     * Runs the shared accept loop on the plain listener.
     */
    private class HttpAcceptThread extends Thread {
        @Override
        public void run() {
            acceptRequests(httpSocket);
        }
    }

    /**
     * Runs the shared accept loop on the SSL listener.
     */
    private class SslAcceptThread extends Thread {
        @Override
        public void run() {
            acceptRequests(sslSocket);
        }
    }

    /**
     * Literal that isLocalRequest resolves and compares with the client address.
     */
    private String loopbackAddress = "127.0.0.1";

    /**
     * Absent text fields keep their value, but each absent toggle becomes "off", so a form that
     * omits a toggle turns it off. Values are URL-decoded as UTF-8, then everything is saved. A
     * decoding error leaves the earlier fields changed and skips the save.
     */
    private void updateSettings(HttpRequest httpRequest) {
        try {
            String extDescription = httpRequest.getParameter("extdesc");
            String extSecurity = httpRequest.getParameter("extsecurity");
            String localhost = httpRequest.getParameter("localhost");
            String ipRestriction = httpRequest.getParameter("iprestriction");
            String changeSettings = httpRequest.getParameter("changesettingslocal");
            String ssl = httpRequest.getParameter("ssl");
            if (extDescription != null)
                appDescription = URLDecoder.decode(extDescription, "UTF-8");
            if (extSecurity != null)
                unauthorizedMessage = URLDecoder.decode(extSecurity, "UTF-8");
            if (localhost != null)
                localhostSetting = URLDecoder.decode(localhost, "UTF-8");
            else
                localhostSetting = "off";
            if (ipRestriction != null)
                ipRestrictionSetting = URLDecoder.decode(ipRestriction, "UTF-8");
            else
                ipRestrictionSetting = "off";
            if (changeSettings != null)
                changeSettingsLocal = URLDecoder.decode(changeSettings, "UTF-8");
            else
                changeSettingsLocal = "off";
            if (ssl != null)
                sslSetting = URLDecoder.decode(ssl, "UTF-8");
            else
                sslSetting = "off";
            settingsStore.saveSettings(adminPassword, appDescription, unauthorizedMessage,
                    localhostSetting, ipRestrictionSetting, changeSettingsLocal, ipRanges,
                    sslSetting, cipherName);
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
    }

    /**
     * Decodes the three fields, resolves both ends (host names go through a lookup), stores the
     * range under its description, and saves. An unresolvable address returns false and leaves the
     * map unchanged.
     */
    private boolean addIpRange(HttpRequest httpRequest) {
        boolean ok = false;
        try {
            String ipStart = httpRequest.getParameter("ipstart");
            String ipEnd = httpRequest.getParameter("ipend");
            String description = httpRequest.getParameter("id");
            if (ipStart != null)
                ipStart = URLDecoder.decode(ipStart, "UTF-8");
            if (ipEnd != null)
                ipEnd = URLDecoder.decode(ipEnd, "UTF-8");
            if (description != null)
                description = URLDecoder.decode(description, "UTF-8");
            InetAddress startIP = InetAddress.getByName(ipStart);
            InetAddress endIP = InetAddress.getByName(ipEnd);
            IpRange ipRange = new IpRange(startIP, endIP, description);
            ipRanges.put(description, ipRange);
            settingsStore.saveSettings(adminPassword, appDescription, unauthorizedMessage,
                    localhostSetting, ipRestrictionSetting, changeSettingsLocal, ipRanges,
                    sslSetting, cipherName);
            ok = true;
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            ok = true;
        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
        }
        return ok;
    }

    /**
     * Removes by the raw id and saves; an unknown id leaves the map as it was but still saves.
     */
    private void removeIpRange(HttpRequest httpRequest) {
        String description = httpRequest.getParameter("id");
        ipRanges.remove(description);
        settingsStore.saveSettings(adminPassword, appDescription, unauthorizedMessage, localhostSetting,
                ipRestrictionSetting, changeSettingsLocal, ipRanges, sslSetting, cipherName);
    }

    /**
     * The default time zone does not change the instant, so the result is the current time.
     */
    private Date currentTime() {
        Date date = null;
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        date = cal.getTime();
        return date;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getSettingsPath() {
        return settingsPath;
    }

    public String getAppletArchive() {
        return jarName;
    }

    public String getServerDirectory() {
        return serverDirectory;
    }

    public String getAppletCode() {
        return appletCode;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public String getCanonicalHost() {
        return canonicalHost;
    }

    public String getExtDescription() {
        return appDescription;
    }

    public String getLocalHostNoLogin() {
        return localhostSetting;
    }

    public String getExtSecurity() {
        return unauthorizedMessage;
    }

    public String getSettingsFileName() {
        return settingsFileName;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    /**
     * Fixed in the constructor; it is only passed to settings saves and returned by the getter.
     */
    private final String cipherName;

    public String getCipherName() {
        return cipherName;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getSslSetting() {
        return sslSetting;
    }

    /**
     * Reads the same field that isChangeSettingsLocalOnly tests.
     */
    public String getWebAccessLocalHostOnly() {
        return changeSettingsLocal;
    }

    /**
     * Setters store trimmed values, so a null argument throws NullPointerException.
     */
    public void setWebAccessLocalHostOnly(String setting) {
        changeSettingsLocal = setting.trim();
    }

    public void setSsl(String setting) {
        sslSetting = setting.trim();
    }

    public void setLastModified(Date date) {
        lastModified = date;
    }

    /**
     * Trimmed, so spaces at either end are never part of the stored password.
     */
    public void setPassword(String newPass) {
        adminPassword = newPass.trim();
    }

    public void setExtDescription(String setting) {
        appDescription = setting.trim();
    }

    public void setExtSecurity(String setting) {
        unauthorizedMessage = setting.trim();
    }

    public void setLocalHostNoLogin(String setting) {
        localhostSetting = setting.trim();
    }

    public void setIpRestriction(String setting) {
        ipRestrictionSetting = setting.trim();
    }

    /**
     * Unlike the private overload, this one stores the range without saving the settings.
     */
    public void addIpRange(IpRange range) {
        ipRanges.put(range.getDescription(), range);
    }

    public int getHttpPort() {
        return port;
    }

    public int getHttpsPort() {
        return sslPort;
    }

    public String getIpRestriction() {
        return ipRestrictionSetting;
    }

    /**
     * Returns the live map, so a caller's changes take effect in isIpAllowed and in the next save.
     */
    public Map getIpRanges() {
        return ipRanges;
    }

    public String getHostAddress() {
        return hostAddress;
    }
}
