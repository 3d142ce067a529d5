/*
 * Checks GLSAssociationStore over in-memory storage, with a transaction manager that returns the
 * test's one unit of work. JUnit makes a new instance for each test, so each one starts with empty
 * storage. assertSameAs compares handle, key bytes and expiry rather than object identity.
 */
package org.rallavan.openid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.openid4java.association.Association;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.cbtxstore.gls.MemoryStorage;
import org.rallavan.intf.ZiIdFactory;

public class GLSAssociationStoreTest {
	private static final String OP = "https://op.example.com/openid";
	private final MemoryStorage storage = new MemoryStorage();
	private final GLUnitOfWork uow = new GLUnitOfWork(storage, "test.rallavan.org");
	private final GLSAssociationStore store = new GLSAssociationStore(storage, new ZiIdFactory(), () -> uow);

	@Test
	public void aSavedAssociationLoadsByHandleAndByOpUntilRemoved() {
		Association saved = Association.generateHmacSha256("h1", 3600);
		store.save(OP, saved);
		assertSameAs(saved, store.load(OP, "h1"));
		assertSameAs(saved, store.load(OP));
		store.remove(OP, "h1");
		assertNull(store.load(OP, "h1"));
	}

	@Test
	public void aNewerAssociationForTheSameOpReplacesTheOlderOne() {
		store.save(OP, Association.generateHmacSha256("h1", 3600));
		Association newer = Association.generateHmacSha256("h2", 3600);
		// Saving h2 after h1 for the same OP must make load(OP) return h2.
		store.save(OP, newer);
		assertSameAs(newer, store.load(OP));
	}

	@Test
	public void aFailedAssociationOrAnOpWithNothingSavedLoadsNull() {
		// Saving the failed association twice checks that a repeat save still leaves nothing
		// loadable for OP.
		store.save(OP, Association.getFailedAssociation(60));
		store.save(OP, Association.getFailedAssociation(60));
		assertNull(store.load(OP));
		assertNull(store.load("https://other.example.com/openid"));
	}

	private void assertSameAs(Association saved, Association loaded) {
		assertEquals(saved.getHandle(), loaded.getHandle());
		assertArrayEquals(saved.getMacKey().getEncoded(), loaded.getMacKey().getEncoded());
		// Expiry is compared in whole seconds, so second precision is enough: 12345678901 ms and
		// 12345678000 ms both give 12345678.
		assertEquals(saved.getExpiry().getTime() / 1000, loaded.getExpiry().getTime() / 1000);
	}
}
