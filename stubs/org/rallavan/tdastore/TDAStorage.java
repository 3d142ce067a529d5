// Stand-in for the Rallavan platform's document store interface.
package org.rallavan.tdastore;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.tdastore.lowlevel.TDADeleteHandler;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;

public interface TDAStorage {
	void create(UnitOfWork uow, String id, Object obj, TDACreateHandler handler);

	void retrieve(UnitOfWork uow, String id, TDARetrieveHandler handler);

	void delete(UnitOfWork uow, String id, TDADeleteHandler handler);

	Instant expireAfter(int amount, ChronoUnit unit);
}
