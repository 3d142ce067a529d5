// Stand-in for the Rallavan platform's document store: the answer to a retrieve.
package org.rallavan.tdastore.lowlevel;

public interface TDARetrieveHandler {
	void notfound();

	<T> void found(RetrievedObject<T> retrieved);

	void error(Throwable ex);
}
