// Stand-in for the Rallavan platform's Couchbase document store: documents in memory, each with an optional expiry.
package org.rallavan.cbtxstore.gls;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.lowlevel.RetrievedObject;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.tdastore.lowlevel.TDADeleteHandler;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;

public class MemoryStorage implements TDAStorage {
	private final Map<String, Document> documents = new HashMap<>();
	private Clock clock = Clock.systemUTC();

	public void setClock(Clock clock) {
		this.clock = clock;
	}

	@Override
	public Instant expireAfter(int amount, ChronoUnit unit) {
		return clock.instant().plus(amount, unit);
	}

	@Override
	public synchronized void create(UnitOfWork uow, String id, Object obj, TDACreateHandler handler) {
		if (live(id) != null)
			handler.alreadyExists();
		else {
			put(id, obj, null);
			handler.success();
		}
	}

	@Override
	public void retrieve(UnitOfWork uow, String id, TDARetrieveHandler handler) {
		Object obj = find(id);
		if (obj == null)
			handler.notfound();
		else
			handler.found(new RetrievedObject<>(obj));
	}

	@Override
	public void delete(UnitOfWork uow, String id, TDADeleteHandler handler) {
		remove(id);
		handler.success();
	}

	synchronized Object find(String id) {
		Document doc = live(id);
		return doc == null ? null : doc.object;
	}

	synchronized void put(String id, Object obj, Instant expiry) {
		documents.put(id, new Document(obj, expiry));
	}

	synchronized void update(String id, Object obj) {
		Document doc = live(id);
		put(id, obj, doc == null ? null : doc.expiry);
	}

	synchronized void touch(String id, Instant expiry) {
		Document doc = live(id);
		if (doc != null)
			doc.expiry = expiry;
	}

	synchronized void remove(String id) {
		documents.remove(id);
	}

	private Document live(String id) {
		Document doc = documents.get(id);
		if (doc != null && doc.expiry != null && !clock.instant().isBefore(doc.expiry)) {
			documents.remove(id);
			return null;
		}
		return doc;
	}

	private static class Document {
		private final Object object;
		private Instant expiry;

		Document(Object object, Instant expiry) {
			this.object = object;
			this.expiry = expiry;
		}
	}
}
