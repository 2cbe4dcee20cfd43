package com.dorlatec.iitgo.rdesktop;

/**
 * Mutable boolean out-flag, filled in by the callee (for example, "the server wants a client
 * certificate").
 */
class RetBoolean {
	private boolean value;

	RetBoolean(boolean value) {
		this.value = value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	public boolean isTrue() {
		return value;
	}
}
