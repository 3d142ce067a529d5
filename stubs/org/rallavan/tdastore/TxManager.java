// Stand-in for the Rallavan platform's transaction manager.
package org.rallavan.tdastore;

import org.rallavan.tdastore.gls.UnitOfWork;

public interface TxManager {
	UnitOfWork currentUOW();
}
