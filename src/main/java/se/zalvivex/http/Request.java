package se.zalvivex.http;

import java.net.InetAddress;

public interface Request {
	public String getParameter(final String name);
	public String getUserName();
	public String getRequestPath();
	public InetAddress getRemoteAddress();	
	public String getServerName();
	public String getScheme();
	public void redirect(final String scheme);
}
