// Stand-in for the Rallavan platform's id factory.
package org.rallavan.intf;

public class ZiIdFactory {
	public ZiId simple(String domain, String host, String kind, String key) {
		return new ZiId(domain + "/" + host + "/" + kind + "/" + key);
	}
}
