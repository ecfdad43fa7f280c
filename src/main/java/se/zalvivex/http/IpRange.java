/*
 * Holds an address range and its label, as given to the constructor, with no check that start
 * comes before end. SettingsFile writes it as start-end-description.
 */
package se.zalvivex.http;

import java.net.InetAddress;

class IpRange {
	private InetAddress startAddress;
	private InetAddress endAddress;
	private String description;
	
	IpRange(final InetAddress startIpAddress, final InetAddress endIpAddress, final String description) {
		this.startAddress = startIpAddress;
		this.endAddress = endIpAddress;
		this.description = description;
	}
 
	public InetAddress getEndAddress() {
		return endAddress;
	}
	
	public InetAddress getStartAddress() {
		return startAddress;
	}
	
	public String getDescription() {
		return this.description;
	}
}
