// Stand-in for the Rallavan platform's Identity record.
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public class Identity {
	private final ZiId id;

	public Identity(ZiId id) {
		this.id = id;
	}

	public ZiId ziid() {
		return id;
	}
}
