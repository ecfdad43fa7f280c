package se.zalvivex.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Default implementation of the {@link Request Request} that
 * parses and stores relevant information about each request.
 *
 */
public class HttpRequest implements Request
{
	/** The full request string. */
	private final String requestText;

	/**
	 * The address of the client that sent the request.
	 */
	private final InetAddress clientAddress;

	private String body;

	/**
	 * The path portion of the request.
	 */
	private String path = "";

	/** The HTTP method requested. */
	private String method = "";

	/**
	 * Holds any requestParams parsed from the incoming
	 * request.
	 */
	private List parameters;

	/** Separator string used when parsing. */
	private static final String LINE_SEPARATOR =
		System.getProperty("line.separator");

	/**
	 * Cookie as requested by a web-browser.
	 */
	private String cookie;

	/**
	 * Header information about a previous stored request,
	 * if requested by a web-browser.
	 */
	private String ifModifiedSince;

	/**
	 * Constructor for HttpRequests.
	 * @param dataToParse the String that contains the actual
	 * request sent by a client.
	 * @param remoteAddress the InetAddress of the client that has
	 * sent the request.
	 * @param pitchSessionId the name of the cookie requested.
	 */
	HttpRequest(
		StringBuffer dataToParse,
		InetAddress remoteAddress,
		String pitchSessionId)
	{
		// The request text is kept as given; parsing below reads this copy, so later changes to
		// the buffer have no effect.
		this.requestText = dataToParse.toString();
		this.body = "";
		this.clientAddress = remoteAddress;

		// Must exist before parseRequest runs, since parsing adds parameters to this list.
		parameters = new ArrayList(10);
		parseRequest(pitchSessionId);
	}

	/**
	 * Private method that parses the complete request
	 * on instantiation.
	 * @param pitchSessionId the cookie name passed in when
	 * this instance was constructed.
	 */
	private void parseRequest(String pitchSessionId)
	{
		String requestString = getRequestText();
		// The method is parsed first because it decides which parts are parsed next.
		parseMethod(requestString);

		cookie = findCookie(requestString, pitchSessionId);

		parsePath(requestString);

		// Only GET and HEAD take parameters from the query string. For other methods the path
		// keeps any "?..." suffix.
		if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("HEAD"))
		{
			parseIfModifiedSince(requestString);
			parseQuery(path);
		}
		else if (method.equalsIgnoreCase("POST"))
		{
			parsePostBody();
		}
	}

	/**
	 * The method sets the method field of this HttpRequest.
	 * @param requestLine a String object that contains the complete
	 * request. Cannot be null.
	 */
	private void parseMethod(String requestLine)
	{
		int firstSpaceIndex =
			requestLine.indexOf(' ');

		// With no space, or a leading space, the method stays "" and no further parsing branch
		// runs.
		if (firstSpaceIndex > 0)
		{
			method = requestLine.substring(0, firstSpaceIndex);
		}
	}

	/**
	 * This method finds the cookie stored in this HttpRequest.
	 * @param requestLine the request to parse with a line
	 * separator equal to LINE_SEPARATOR.
	 * @param pitchSessionId the name of the cookie to look for.
	 * @return the cookie stored in this HttpRequest,
	 * which can be null.
	 */
	private String findCookie(String requestLine, String pitchSessionId)
	{
		String result = null;
		int sessionCookie = requestLine.indexOf("Cookie:");

		if (sessionCookie == -1)
		{
			sessionCookie = requestLine.indexOf("cookie:");
		}

		if (sessionCookie != -1 && sessionCookie > 0)
		{
			requestLine = requestLine.substring(sessionCookie);
			// The leading space means the name must follow "Cookie: " or "; ", which keeps a
			// longer name ending in the same text from matching.
			int pitchSessionIdPos = requestLine.indexOf(" " + pitchSessionId + "=");

			if (pitchSessionIdPos != -1)
			{
				// skip the space, the cookie name and the '=' that follows it
				String part =
					requestLine.substring(
						pitchSessionIdPos + pitchSessionId.length() + 2);

				StringTokenizer stok =
					new StringTokenizer(part, LINE_SEPARATOR + ";", true);

				if (stok.hasMoreTokens())
				{
					// trim drops a "\r" left over when the platform line separator is "\n".
					result = stok.nextToken().trim();
				}
			}
		}

		return result;
	}

	/**
	 * This method tries to get the webPath part of a
	 * raw request.
	 * @param request a String that contains the request.
	 */
	private void parsePath(String request)
	{
		int firstSpaceIndex = request.indexOf(' ');

		if (firstSpaceIndex == -1)
		{
			return;
		}

		int secondSpaceIndex =
			request.indexOf(
				' ',
				firstSpaceIndex + 1);

		if (secondSpaceIndex > firstSpaceIndex)
		{
			path = request.substring(
				firstSpaceIndex + 1,
				secondSpaceIndex);
		}
	}

	/**
	 * This method retrieves the "If-Modified-Since" header
	 * from a request (if available).
	 * @param request a String that contains the request.
	 */
	private void parseIfModifiedSince(String request)
	{
		String result = null;
		// Lowercasing lets the header name match in any case, so the returned value is lowercase
		// as well.
		request = request.toLowerCase();

		int modifiedSinceIndex = request.indexOf("if-modified-since:");

		if (modifiedSinceIndex != -1
			&& modifiedSinceIndex > 0)
		{
			String ifModPart = request.substring(modifiedSinceIndex);
			// skip the header name, its colon and the following space
			ifModPart =
				ifModPart.substring(19);

			StringTokenizer stok =
				new StringTokenizer(ifModPart, LINE_SEPARATOR, true);

			if (stok.hasMoreTokens())
			{
				result = stok.nextToken().trim();
			}
		}

		ifModifiedSince = result;
	}

	/**
	 * This method splits the request path into the path proper
	 * and its query parameters.
	 * @param query a String that contains the path of the request,
	 * possibly followed by a query string.
	 */
	private void parseQuery(String query)
	{
		StringTokenizer tokenizer =
			new StringTokenizer(
				query,
				"?&=",
				true);

		// This local shadows the field; the field is only replaced once the query has been parsed.
		String path = "";

		if (tokenizer.hasMoreElements())
		{
			path = tokenizer.nextToken();
		}

		if (tokenizer.hasMoreElements())
		{
			// Discards the "?" delimiter so the parameter parser starts at the first name.
			tokenizer.nextToken();
		}

		parseParameters(tokenizer);

		this.path = path;
	}

	/**
	 * This method reads through the requestParams of
	 * a StringTokenizer, extracting a valid name-
	 * value pair.
	 * @param tokenizer a StringTokenizer filled with the
	 * data of a HTTP request.
	 */
	private void parseParameters(StringTokenizer tokenizer)
	{
		// Tokens come with their delimiters. For "a=1&b=2" the sequence a,=,1,&,b,= ,2 yields
		// (a,1) and (b,2). A name with no "=" is never added, and "a=&b=1" yields (a,"") and
		// (b,1).
		String name = "";
		String value = "";

		String token = "";

		while (tokenizer.hasMoreElements())
		{
			if (token.equalsIgnoreCase("") || token.equalsIgnoreCase("&"))
			{
				token = tokenizer.nextToken();

				if (token.equalsIgnoreCase("=") || token.equalsIgnoreCase("&"))
				{
					token = "";
				}

				name = token;
			}
			else if (token.equalsIgnoreCase("="))
			{
				token = tokenizer.nextToken();

				if (token.equalsIgnoreCase("&") || token.equalsIgnoreCase("="))
				{
					token = "";
				}

				value = token;
				parameters.add(new Parameter(name, value));
			}
			else
			{
				token = tokenizer.nextToken();
			}
		}
	}

	/**
	 * Parses the entity-body of an HTTP POST request.
	 */
	private void parsePostBody()
	{
		try
		{
			StringReader sreader = new StringReader(requestText);
			BufferedReader reader = new BufferedReader(sreader);

			String temp = reader.readLine();
			String result = "";

			// Every blank line makes the following line the body candidate, so the line after the
			// last blank line wins and only that one line is parsed.
			while (temp != null)
			{
				if (temp.equals("\r\n") || temp.equals(""))
				{
					result = reader.readLine();
				}

				temp = reader.readLine();
			}

			// result is null when the last blank line ends the text, and then no parameters are
			// added.
			if (result != null)
			{
				StringTokenizer stoken =
					new StringTokenizer(
						result,
						"&=",
						true);

				parseParameters(stoken);
			}

		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	/**
	 * Returns the value for a parameter encoded in a request.
	 * @param paramName a String that contains the name used to
	 * identify the value in a request.
	 * @return a String object that contains the value
	 * for paramName, or null if there is none.
	 */
	public String getParameter(String paramName)
	{
		String result = null;

		// Matching ignores case and stops at the first hit, so for a duplicated name the earliest
		// value is returned. paramName must not be null.
		for (Iterator iterator = parameters.iterator(); iterator.hasNext();)
		{
			Parameter holder = (Parameter) iterator.next();

			if (paramName.equalsIgnoreCase(holder.getName()))
			{
				result = holder.getValue();
				break;
			}
		}

		return result;
	}

	/**
	 * This method returns the HTTP method of the request.
	 * @return a String that contains the HTTP method.
	 */
	public String getMethod()
	{
		return method;
	}

	/**
	 * This method returns the path part of an incoming request.
	 * @return a String object containing the path
	 * included in the request.
	 */
	public String getRequestPath()
	{
		return path;
	}

	/**
	 * Returns the address of the client that has connected.
	 * @return an instance of InetAddress that represents the
	 * client of this request.
	 */
	public InetAddress getRemoteAddress()
	{
		return clientAddress;
	}

	/**
	 * The method returns the full HTTP-request passed in
	 * by a client requesting a resource.
	 * @return String the request text passed in to this
	 * HttpRequest.
	 */
	private String getRequestText()
	{
		return requestText;
	}

	/**
	 * Returns the value of the "If-Modified-Since:" header.
	 * @return a String that contains the value from the
	 * "If-Modified-Since:" header. If no such header was sent,
	 * this method will return null.
	 */
	public String getIfModifiedSince()
	{
		return ifModifiedSince;
	}

	/**
	 * This method returns the value of the cookie
	 * requested by the incoming request.
	 * @return a String object that represents the cookie
	 * in the incoming request, or null.
	 */
	public String getCookie()
	{
		return cookie;
	}

	/**
	 * Sets the body of this request.
	 * @param body the request body.
	 */
	public void setBody(String body)
	{
		this.body = body;
	}
}
