package se.zalvivex.http;

/**
 * The console apps check both ports with isPortFree before calling startServer. The server
 * directory is prefixed to file names, so it must end in a separator.
 */
public interface WebServer {

	/**
	 * @param httpPortNumber Port to be used for the HTTP server.
	 * @param httpsPortNumber Port to be used for the HTTPS server.
 	 * @param keyStorePassword Password of the keystore "serverkeys" in the server directory
	 * @param keyPassword Password of the key in that keystore
	 * @param serverDirectory Directory of the keystore, banner, applet jar and settings file, ending in a separator
	 */				 
	public void startServer(final int httpPortNumber, final int httpsPortNumber, final String keyStorePassword, final String keyPassword, final String serverDirectory);

	/**
	 * @param portNumber Port number that is to be tested
	 * @return A boolean indicating whether the specified port is free or not 
	 */				 
	public boolean isPortFree(final int portNumber);

}
