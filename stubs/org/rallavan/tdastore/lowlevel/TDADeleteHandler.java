// Stand-in for the Rallavan platform's document store: the answer to a delete.
package org.rallavan.tdastore.lowlevel;

public interface TDADeleteHandler {
	void success();

	void error(Throwable ex);
}
