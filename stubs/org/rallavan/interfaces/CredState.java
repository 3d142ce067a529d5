// Stand-in for the Rallavan platform's states of a session token.
package org.rallavan.interfaces;

public enum CredState {
	EMPTY, REGISTERING, WELLKNOWN
}
