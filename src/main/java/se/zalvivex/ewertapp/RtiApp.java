/*
 * Starts the web GUI server from positional command-line arguments: two ports, a keystore
 * password, a key password, the server directory, the settings path and an optional "-nogui"
 * switch. It builds a WebServer through ResponseFactory and exits if either port is busy. It then
 * prints a banner, starts the server and, unless "-nogui" was given, starts a console thread that
 * ends the JVM when q is typed. The static port fields are shared with the banner method, so they
 * are set before the banner is printed.
 */
package se.zalvivex.ewertapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import se.zalvivex.http.ResponseFactory;
import se.zalvivex.http.WebServer;

public class RtiApp {

	private static String _versionText = "pRTI(tm) 1516 Web GUI Server v1.0.0";
	private static String _copyrightText = "Copyright (c) 2000-2009 Example Systems AB, http://www.vendor.example";
	private static final int DEFAULT_HTTP_PORT = 80;
	private static final int DEFAULT_HTTPS_PORT = 443;
	static int _httpPort;
	static int _httpsPort;
		
	public static void main(String[] args) {
		ResponseFactory serverFactory = new ResponseFactory();

		// Setup default values
		_httpPort = DEFAULT_HTTP_PORT;
		_httpsPort = DEFAULT_HTTPS_PORT;

		String keyStorePassword = "";
		String keyPassword = "";
		String serverDirectory = "";
		String settingsFilePath  = "";
		String guiOption = "";
		
		int index = 0;
		
		// args[0] and args[1] are the ports. If either is missing or not a number, both revert to
		// the defaults, so "8080 abc" gives 80 and 443.
		try {
			_httpPort = Integer.parseInt(args[index]);
			index++;
			_httpsPort = Integer.parseInt(args[index]);
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
			setPorts();
			ex.printStackTrace();
		}

        try {
		 
		   // Positions 2 to 5 are read in turn. A short array stops at the first missing position
		   // and leaves the later values as empty strings.
		   index = 2;
		   keyStorePassword = args[index]; 
		   index++;
		   keyPassword = args[index];
		   index++;
		   serverDirectory = args[index];
		   index++;
		   settingsFilePath = args[index];
	    } catch (Exception e) {
	       e.printStackTrace();
	    }
	    
        if (args.length>6) {
           guiOption = args[6];
        }
		
		// Create a HTTP server.
		WebServer server = serverFactory.createResponse("RemotepRTI", settingsFilePath, "sremotegui1516.jar", "se.zalvivex.prti1516.remotegui.RemoteApplet", "pRTIbanner.gif");
		
		// Any exception in this block ends the process with status 1, including an unknown local
		// host or a failing startServer.
		try {
		
        
			// Check HTTP port
			if(!server.isPortFree(_httpPort)) {
				System.out.println("Port " + _httpPort + " is not available");
				System.exit(-1);
			}
			
			// Check HTTPS port
			if(!server.isPortFree(_httpsPort)) {
				System.out.println("Port " + _httpsPort + " is not available");
				System.exit(-1);
			}

			// Prompt start text
			promptStartText();
		
			// Start the server
			if (guiOption == null) {
			    // Start PromptThread and start the server.
			    Thread promptThread = new PromptThread();
			    // The prompt thread starts only after startServer returns, so a failed start never
			    // shows the shutdown prompt.
			    server.startServer(_httpPort, _httpsPort, keyStorePassword, keyPassword, serverDirectory);
			    promptThread.start();
			} else if (guiOption.equalsIgnoreCase("-nogui")) {
			    // Start the server without PromptThread.
			    server.startServer(_httpPort, _httpsPort, keyStorePassword, keyPassword, serverDirectory);
			} else {
			    // Start PromptThread and start the server.
			    Thread promptThread = new PromptThread();
			    server.startServer(_httpPort, _httpsPort, keyStorePassword, keyPassword, serverDirectory);
			    promptThread.start();
			}
        } catch (Exception e) {
            System.exit(1);
            e.printStackTrace();
        }
		 

 	}

 	private static void promptStartText() throws UnknownHostException {
		System.out.println(_versionText);
		System.out.println(_copyrightText);
		System.out.println("");
		
			InetAddress localHost;
			String hostname, address;
			localHost = InetAddress.getLocalHost();
			hostname = localHost.getCanonicalHostName();
			address = localHost.getHostAddress();
		
			System.out.println("   Host = " + hostname);
			System.out.println("   Adapter = " + address);
			
		System.out.println("   HTTP Port = " + _httpPort);
		System.out.println("   SSL Port = " + _httpsPort);
		System.out.println("");

	}

	private static void setPorts() {
		_httpPort = DEFAULT_HTTP_PORT;
		_httpsPort = DEFAULT_HTTPS_PORT;
	}

	/**
	 * Reads standard input line by line until a line equals q in any case. It then calls
	 * System.exit(1), which stops the whole JVM, server included.
	 */
	private static class PromptThread extends Thread {
		
		public void run() {
			prompt();
		}
		
		private void prompt() {
			try {
				String input = "";
				
				while (!input.equalsIgnoreCase("q")) {
					BufferedReader in  = new BufferedReader( new InputStreamReader( System.in ));
					System.out.print("Press q or Q to shutdown: ");
					System.out.flush();
					input = in.readLine();
				}

				System.exit(1);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
