// Stand-in for the Rallavan platform's unit of work.
package org.rallavan.tdastore.gls;

public interface UnitOfWork {
	Object trait(Class<?> trait);

	Relation relation(RelationHandler handler);

	void makeReady(Relation r);

	void fatalError(Throwable ex);
}
