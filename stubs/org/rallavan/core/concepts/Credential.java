// Stand-in for the Rallavan platform's Credential record.
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public class Credential {
	private final ZiId identity;

	public Credential(ZiId identity) {
		this.identity = identity;
	}

	public ZiId identity() {
		return identity;
	}
}
