// Stand-in for the Rallavan platform's relation: named slots, documents and logic methods.
package org.rallavan.tdastore.gls;

import java.time.Instant;
import java.util.function.Function;

public interface Relation {
	UnitOfWork uow();

	void load(String slot, Object value);

	void get(String slot, String id);

	void get(String slot, String id, Function<Object, Object> map);

	void logic(String method) throws GLSException;

	void logic(RelationHandler handler, String method) throws GLSException;

	void create(String id, Object obj, Instant expiry);

	void update(String id, Object obj);

	void touch(String id, Instant expiry);

	void delete(String id);

	Object value(String slot);
}
