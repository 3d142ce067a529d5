// Stand-in for the Rallavan platform's relation: slots, documents, and logic methods called with their parameters bound.
package org.rallavan.cbtxstore.gls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.zinutils.exceptions.WrappedException;

public class GLRelation implements Relation {
	private final GLUnitOfWork uow;
	private final RelationHandler handler;
	private final MemoryStorage storage;
	private final Map<String, Object> slots = new HashMap<>();
	private final List<Runnable> logic = new ArrayList<>();

	GLRelation(GLUnitOfWork uow, RelationHandler handler, MemoryStorage storage) {
		this.uow = uow;
		this.handler = handler;
		this.storage = storage;
	}

	@Override
	public UnitOfWork uow() {
		return uow;
	}

	@Override
	public void load(String slot, Object value) {
		slots.put(slot, value);
	}

	@Override
	public void get(String slot, String id) {
		slots.put(slot, storage.find(id));
	}

	@Override
	public void get(String slot, String id, Function<Object, Object> map) {
		slots.put(slot, map.apply(storage.find(id)));
	}

	@Override
	public void logic(String method) throws GLSException {
		logic(handler, method);
	}

	@Override
	public void logic(RelationHandler on, String method) throws GLSException {
		for (Method m : on.getClass().getMethods())
			if (m.getName().equals(method)) {
				logic.add(() -> invoke(on, m));
				return;
			}
		throw new GLSException("no logic method " + method + " on " + on);
	}

	@Override
	public void create(String id, Object obj, Instant expiry) {
		storage.put(id, obj, expiry);
	}

	@Override
	public void update(String id, Object obj) {
		storage.update(id, obj);
	}

	@Override
	public void touch(String id, Instant expiry) {
		storage.touch(id, expiry);
	}

	@Override
	public void delete(String id) {
		storage.remove(id);
	}

	@Override
	public Object value(String slot) {
		return slots.get(slot);
	}

	void runLogic() {
		for (Runnable method : logic)
			method.run();
	}

	private void invoke(RelationHandler on, Method m) {
		Parameter[] params = m.getParameters();
		Object[] args = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			Slot slot = params[i].getAnnotation(Slot.class);
			if (slot != null)
				args[i] = slots.get(slot.value());
			else if (params[i].getType() == UnitOfWork.class)
				args[i] = uow;
			else
				args[i] = this;
		}
		try {
			m.invoke(on, args);
		} catch (InvocationTargetException ex) {
			throw WrappedException.wrap(ex.getCause());
		} catch (IllegalAccessException ex) {
			throw WrappedException.wrap(ex);
		}
	}
}
