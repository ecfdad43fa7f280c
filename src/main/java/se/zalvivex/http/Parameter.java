/*
 * Pairs a name with a value, both fixed at construction and read back through getters.
 */
package se.zalvivex.http;

class Parameter {
	private final String name;
	private final String value;

	/**
	 * Only code in this package can construct one; arguments are stored unchecked, nulls included.
	 */
	Parameter(final String name, final String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}
}
