/*
 * Session id plus a validity flag; the session is invalid with a null id until LoginHandler sets
 * both before storing it.
 */
package se.zalvivex.http;

class Session {
	private boolean valid = false;
	private String id = null;
	
	public String getId() {
		return this.id;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public void setId(final String id) {
		this.id = id;
	}

	public void setValid(final boolean valid) {
		this.valid = valid;
	}
}
