package se.zalvivex.http;

public interface WebServer {

	/**
	 * @param httpPortNumber Port to be used for the HTTP server.
	 * @param httpsPortNumber Port to be used for the HTTPS server.
 	 * @param passwordProtect Should the HTTP server be password protected ("on" or "off")
	 * @param ssl Should HTTPS be used ("on" or "off")
	 * @param webAccessSettingsLocalHostOnly Are the web access settings local host only ("on" or "off")
	 */				 
	public void startServer(final int httpPortNumber, final int httpsPortNumber, final String passwordProtect, final String ssl, final String webAccessSettingsLocalHostOnly);

	/**
	 * @param portNumber Port number that is to be tested
	 * @return A boolean indicating whether the specified port is free or not 
	 */				 
	public boolean isPortFree(final int portNumber);

}
