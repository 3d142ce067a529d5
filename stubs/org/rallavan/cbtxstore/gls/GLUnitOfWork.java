// Stand-in for the Rallavan platform's unit of work over the document store.
package org.rallavan.cbtxstore.gls;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.common.UOWHost;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.zinutils.exceptions.WrappedException;

public class GLUnitOfWork implements UnitOfWork, FLEvalContext {
	private final MemoryStorage storage;
	private final UOWHost host;

	public GLUnitOfWork(MemoryStorage storage, String host) {
		this.storage = storage;
		this.host = new UOWHost(host);
	}

	@Override
	public Object trait(Class<?> trait) {
		return trait == UOWHost.class ? host : null;
	}

	@Override
	public Relation relation(RelationHandler handler) {
		return new GLRelation(this, handler, storage);
	}

	@Override
	public void makeReady(Relation r) {
		((GLRelation) r).runLogic();
	}

	@Override
	public void fatalError(Throwable ex) {
		throw WrappedException.wrap(ex);
	}
}
