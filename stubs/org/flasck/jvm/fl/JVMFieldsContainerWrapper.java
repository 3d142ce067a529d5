// Stand-in for the FLAS runtime's base class of stored objects: a map of fields.
package org.flasck.jvm.fl;

import java.util.HashMap;
import java.util.Map;

import org.flasck.jvm.FLEvalContext;

public class JVMFieldsContainerWrapper {
	private final Map<String, Object> fields = new HashMap<>();

	public JVMFieldsContainerWrapper(FLEvalContext cx, String typeName) {
	}

	protected void set(String field, Object value) {
		fields.put(field, value);
	}

	protected Object get(String field) {
		return fields.get(field);
	}

	protected void clear(String field) {
		fields.remove(field);
	}
}
