// Stand-in for the Rallavan platform's ids: the text is the storage key.
package org.rallavan.intf;

public class ZiId {
	private final String key;

	ZiId(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key;
	}
}
