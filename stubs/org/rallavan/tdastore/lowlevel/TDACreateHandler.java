// Stand-in for the Rallavan platform's document store: the answer to a create.
package org.rallavan.tdastore.lowlevel;

public interface TDACreateHandler {
	void success();

	void error(Throwable ex);

	void alreadyExists();
}
