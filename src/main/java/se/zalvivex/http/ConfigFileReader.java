/*
 * Resolves paths against the configured server directory and reads whole files into byte arrays,
 * returning null when reading fails.
 */
package se.zalvivex.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

class ConfigFileReader {
	private final Settings settings;

	ConfigFileReader(final Settings s) {
		this.settings = s;
	}
	
	File getConfigFile(final String path) {
		// This is plain concatenation, so the server directory must end with a separator: "/srv/"
		// plus "index.html" gives "/srv/index.html".
		String fileName = this.settings.getServerDirectory() + path;
		File configFile = new File(fileName);
		return configFile;
	}

	byte[] readFileBytes(final File fileToRead) {
		byte[] bytes = null;
		try {
						
			InputStream inputStream = new FileInputStream(fileToRead);
			
			// Now get the bytes of the file.
			bytes = new byte[(int) fileToRead.length()];
			
			// Reads until the array, sized from the file length, is full or the stream ends. A
			// file that yields fewer bytes leaves offset below the length, and the resulting
			// IOException becomes a null return.
			int offset = 0;
			int numRead = 0;
			while (offset < bytes.length && 
					(numRead = inputStream.read(bytes, offset, bytes.length-offset)) >= 0) {
				offset += numRead;
			}
			
			// Ensure all the bytes have been read in.
			if (offset < bytes.length) {
				throw new IOException("Could not completely read file " + fileToRead.getName());
			}			

			// Close the input stream and return bytes.
			inputStream.close();
			return bytes;

		} catch (SocketException sex) {
			sex.printStackTrace();
			System.out.println("socket exception in getbytes");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("socket exception in getbytes");
		}
		return null;
	}
}
