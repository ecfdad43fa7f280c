/*
 * Keeps sessions in a map keyed by id and generates random ids for new sessions.
 */
package se.zalvivex.http;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

class SessionStore {

	private static final SecureRandom random = new SecureRandom();

	private Map sessions;
	
	SessionStore() {
		this.sessions = new HashMap(10);
	}

	Session getSession(final String sessionId) {
		return (Session) sessions.get(sessionId);
	}

	/**
	 * Both unknown ids and sessions marked invalid give false.
	 */
	public boolean isValidSession(final String sessionId) {
		Session session = getSession(sessionId);
		
		return session != null && session.isValid();
	}
	
	/**
	 * Stored under the session's current id, so a duplicate id replaces the earlier session.
	 */
	public void addSession(final Session session) {
		this.sessions.put(session.getId(), session);
	}
	
	public void removeSession(final String sessionid) {
		this.sessions.remove(sessionid);
	}
	
	public String generateSessionId() {
		String sessionId = null;
		byte[] randomBytes = new byte[16];
		random.nextBytes(randomBytes);
		// Sixteen random bytes are read as a positive number and written in hex, giving up to 32
		// characters with leading zeros dropped. Hex digits pass URL encoding unchanged.
		String uidString = new BigInteger(1, randomBytes).toString(16);
		try {
			sessionId = URLEncoder.encode(uidString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sessionId;
	}
}
