// Stand-in for the Rallavan platform's trait naming the host a unit of work serves.
package org.rallavan.common;

public class UOWHost {
	public final String host;

	public UOWHost(String host) {
		this.host = host;
	}
}
