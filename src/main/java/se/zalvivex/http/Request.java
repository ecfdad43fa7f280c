/*
 * Read access to an incoming HTTP request, with parameters such as "password" looked up by name.
 */
package se.zalvivex.http;

import java.net.InetAddress;

public interface Request {
	public String getParameter(final String name);
	public String getMethod();
	public String getRequestPath();
	public InetAddress getRemoteAddress();	
	public String getCookie();
	public String getIfModifiedSince();
	public void setBody(final String body);
}
