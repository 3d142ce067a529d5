// Stand-in for the Rallavan platform's document store: a document that was found.
package org.rallavan.tdastore.lowlevel;

public class RetrievedObject<T> {
	private final T object;

	public RetrievedObject(T object) {
		this.object = object;
	}

	public T object() {
		return object;
	}
}
