/*
 * Decides whether a request may log in. If so, it creates a valid session in the given
 * SessionStore and returns its id; if refused, it returns null.
 */
package se.zalvivex.http;

class LoginHandler {
	private final Settings settings;

	LoginHandler(final Settings s) {
		this.settings = s;
	}

	String login(final Request request,
			     final SettingsFile settingsFile,
			     final SessionStore sessionStore) {
		
		String passwordSupplied = request.getParameter("password");

		// A local request with local-host-no-login enabled skips the password check, and with it
		// the three-second delay for wrong passwords.
		if(checkLocalHostNoLogin(request) ||
		   checkPasswordAndAccess(settingsFile, passwordSupplied, request)) {
			Session session = new Session();
			session.setId(sessionStore.generateSessionId());
			session.setValid(true);
			sessionStore.addSession(session);
			return session.getId();
		}
		return null;
	}

	private boolean checkPasswordAndAccess(final SettingsFile settingsFile,
										   final String password,
										   final Request request) {
		
		// The password is checked first, so a wrong password is delayed even when the address
		// would be refused.
		return settingsFile.checkPassword(password) && isRequestAllowed(request);
	}

	private boolean checkLocalHostNoLogin(final Request request) {
		return settings.isLocalHostNoLogin() && settings.isLocalRequest(request);
	}

	/**
	 * A restriction value of "on", in any case, admits local requests and asks isIpAllowed for the
	 * rest. Any other value admits everyone, and an exception yields false.
	 */
	private boolean isRequestAllowed(final Request request) {
        boolean success = false;

        try {
            if (this.settings.getIpRestriction().equalsIgnoreCase("on")) {
                if (this.settings.isLocalRequest(request)) {
                    success = true;
                } else {
                    success = this.settings.isIpAllowed(request);
                }
            } else {
                success = true;
            }
        } catch (Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}
}
