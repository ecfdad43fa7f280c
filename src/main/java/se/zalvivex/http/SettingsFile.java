/*
 * Reads, writes and checks the stored server settings. The file at server directory plus settings
 * file name holds one TAG=value line per setting, then one IPRANGE line per address range.
 * saveSettings writes that layout, and loadSettings parses it back into Settings through
 * applySetting. checkPassword compares against the admin password and slows failed attempts, and
 * changePassword uses it before rewriting the whole file.
 */
package se.zalvivex.http;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

class SettingsFile {

	private final Settings settings;
	/**
	 * Used both to join lines when saving and to split them when loading. StringTokenizer treats
	 * each character of the separator as a delimiter, so a two-character separator still splits
	 * lines and blank lines are skipped.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");

	SettingsFile(final Settings s) {
		this.settings = s;
	}

	boolean checkPassword(final String trialPassword) {
		// A null password, as from a missing parameter, fails at once without the delay.
		if (trialPassword == null) {
			return false;
		}

		if (trialPassword.equals(this.settings.getAdminPassword())) {
			return true;
		}

		// Delay failed attempts
		try {
			// A wrong password blocks the calling thread for three seconds before false is
			// returned.
			Thread.sleep(3000);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return false;
	}

	boolean changePassword(final Request request) {
		boolean changed = false;
		String oldPassword = request.getParameter("oldpassword");
		String newPassword1 = request.getParameter("newpassword");
		String newPassword2 = request.getParameter("verifynewpassword");
		
		// The old password must match and both new entries must be equal. Only then is the
		// in-memory password replaced and the file rewritten with all other current values.
		if (checkPassword(oldPassword) && newPassword1.equals(newPassword2)) {
			this.settings.setPassword(newPassword1);
			saveSettings(newPassword1, this.settings.getExtDescription(), this.settings.getExtSecurity(), this.settings.getLocalHostNoLogin(), this.settings.getIpRestriction(), this.settings.getWebAccessLocalHostOnly(), this.settings.getIpRanges(), this.settings.getSslSetting(),
					this.settings.getCipherName());
			changed = true;
		}
		return changed;
	}

	void saveSettings(final String password, final String extDescText, final String extSecurity, final String localHostNoLogin, final String ipRestriction, final String webAccessLocalHostOnly, final Map ipRanges, final String ssl, final String cipherName) {
		
		String password_tag = "PASSWORD=";
		String extdesc_tag = "EXTDESC=";
		String extsecurity_tag = "EXTSECURITY=";
		String localhostnologin_tag = "LOCALHOSTNOLOGIN=";
		String ipRestriction_tag = "IPRESTRICTION=";
		
		String webAccessLocalHostOnly_tag = "WEBACCESSSETTINGSLOCALHOSTONLY=";
		String ssl_tag = "SSL=";
		final String iprange_tag = "IPRANGE=";

		FileOutputStream settingsFileStream;
		try {
			settingsFileStream = new FileOutputStream(this.settings.getServerDirectory() + this.settings.getSettingsFileName());
		
			// Values are joined as text, so a null value is written as the word null and read back
			// as that string.
			password_tag = password_tag + password;
			extdesc_tag = extdesc_tag + extDescText;
			extsecurity_tag = extsecurity_tag + extSecurity;
			localhostnologin_tag = localhostnologin_tag + localHostNoLogin;
			ipRestriction_tag = ipRestriction_tag + ipRestriction;
			webAccessLocalHostOnly_tag = webAccessLocalHostOnly_tag + webAccessLocalHostOnly;
			ssl_tag = ssl_tag + ssl;
	
	
		
			Iterator iprangeiter = ipRanges.values().iterator();
	
			settingsFileStream.write(password_tag.getBytes());
			settingsFileStream.write(lineSeparator.getBytes());
			settingsFileStream.write(extdesc_tag.getBytes());
			settingsFileStream.write(lineSeparator.getBytes());
			settingsFileStream.write(extsecurity_tag.getBytes());
			settingsFileStream.write(lineSeparator.getBytes());
			settingsFileStream.write(localhostnologin_tag.getBytes());
			settingsFileStream.write(lineSeparator.getBytes());
			settingsFileStream.write(ipRestriction_tag.getBytes());
			settingsFileStream.write(lineSeparator.getBytes());
		
			settingsFileStream.write(webAccessLocalHostOnly_tag.getBytes());
			settingsFileStream.write(lineSeparator.getBytes());
			settingsFileStream.write(ssl_tag.getBytes());
			settingsFileStream.write(lineSeparator.getBytes());
			
			String ipRangeToWrite = "";
			IpRange range;
			while (iprangeiter.hasNext()) {
				range = (IpRange) iprangeiter.next();
				ipRangeToWrite = iprange_tag + range.getStartAddress().getHostAddress() + "-" + range.getEndAddress().getHostAddress() + "-" + range.getDescription();
				settingsFileStream.write(ipRangeToWrite.getBytes());
				settingsFileStream.write(lineSeparator.getBytes());
			}
		
			settingsFileStream.close();
		} catch (Exception e) {
			// A failure is only printed, and the caller gets no signal that the file was not
			// written.
			e.printStackTrace();
		}
	}

	public void loadSettings(final String settingsFilePath) {
		
		try {
			FileInputStream settingsFile = new FileInputStream(this.settings.getServerDirectory() + this.settings.getSettingsFileName());
			int b;
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			// Reads the whole file byte by byte, then converts it with the platform default
			// charset, the same charset getBytes uses when saving.
			b = settingsFile.read();
			while (b != -1) {
				ostream.write(b);
				b = settingsFile.read();
			}
			settingsFile.close();
			
			StringTokenizer settingsTokenizer = new StringTokenizer(ostream.toString(), lineSeparator);
			StringTokenizer tagPairTokenizer;
			String tagPair = "";
			String tagPairValue = "";
			String tagPairTag = "";
			while (settingsTokenizer.hasMoreTokens()) {
				tagPair = settingsTokenizer.nextToken();
				// The tag is the text before the first '=' and the value is everything after it.
				// So "PASSWORD=a=b" gives tag PASSWORD and value "a=b", while "PASSWORD=" gives an
				// empty value.
				tagPairTokenizer = new StringTokenizer(tagPair, "=");
				tagPairTag = "";
				tagPairValue = "";
				
				if (tagPairTokenizer.hasMoreTokens()) {
					tagPairTag = tagPairTokenizer.nextToken();
				}
				if (tagPairTokenizer.hasMoreTokens()) {
					tagPairValue = tagPair.substring(tagPair.indexOf('=') + 1);
				}
				applySetting(tagPairTag, tagPairValue);
			}
		} catch (Exception ex) {
			// An exception from any line, such as an IPRANGE value with too few parts, abandons
			// the remaining lines, while settings already applied stay.
			ex.printStackTrace();
		}
	}

	private void applySetting(final String tagPairTag, final String tagPairValue) {
		// Tags must match exactly, including case; unknown tags are ignored.
		if (tagPairTag.equals("PASSWORD")) {
			this.settings.setPassword(tagPairValue);
		} else if (tagPairTag.equals("EXTDESC")) {
			this.settings.setExtDescription(tagPairValue);
		} else if (tagPairTag.equals("EXTSECURITY")) {
			this.settings.setExtSecurity(tagPairValue);
		} else if (tagPairTag.equals("LOCALHOSTNOLOGIN")) {
			this.settings.setLocalHostNoLogin(tagPairValue);
		} else if (tagPairTag.equals("IPRESTRICTION")) {
			this.settings.setIpRestriction(tagPairValue);
		} else if (tagPairTag.equals("WEBACCESSSETTINGSLOCALHOSTONLY")) {
			this.settings.setWebAccessLocalHostOnly(tagPairValue);
		} else if (tagPairTag.equals("SSL")) {
			this.settings.setSsl(tagPairValue);
		} else if (tagPairTag.equals("IPRANGE")) {
			// The value needs at least three dash-separated parts or nextToken throws. Extra parts
			// are dropped, so a description "lab-a" comes back as "lab".
			StringTokenizer settingsTokenizer = new StringTokenizer(tagPairValue, "-");
			String startIpString = settingsTokenizer.nextToken();
			String endIpString = settingsTokenizer.nextToken();
			String description = settingsTokenizer.nextToken();
			try {
				// An address that cannot be resolved skips only this range, and loading continues.
				InetAddress startIpAddress = InetAddress.getByName(startIpString);
				InetAddress endIpAddress = InetAddress.getByName(endIpString);
				IpRange ipRange = new IpRange(startIpAddress, endIpAddress, description);
				settings.addIpRange(ipRange);
			} catch (UnknownHostException ex) {
				ex.printStackTrace();
			}	
		}
	}
	
	/**
	 * Returns true when the file can be opened for reading; a missing or unreadable file gives
	 * false.
	 */
	public boolean settingsFileExists() {
		boolean exists = false;
		try {
			FileInputStream settingsFile = new FileInputStream(this.settings.getServerDirectory() + this.settings.getSettingsFileName());
			exists = true;
		} catch (FileNotFoundException ex) {
			exists = false;
		}
		return exists;
	}
}
