/*
 * Checks GLSNonceVerifier's answers for fresh, repeated, old and malformed nonces. stamped builds
 * the timestamp prefix from the current time minus an offset in milliseconds.
 */
package org.rallavan.openid;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.openid4java.consumer.NonceVerifier;
import org.openid4java.util.InternetDateFormat;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.cbtxstore.gls.MemoryStorage;
import org.rallavan.intf.ZiIdFactory;

public class GLSNonceVerifierTest {
	private static final String OP = "https://op.example.com/openid";
	private final MemoryStorage storage = new MemoryStorage();
	private final GLUnitOfWork uow = new GLUnitOfWork(storage, "test.rallavan.org");
	private final GLSNonceVerifier verifier = new GLSNonceVerifier(() -> uow, storage, new ZiIdFactory());

	@Test
	public void aNonceIsOkOnceForEachOpThenSeen() {
		String nonce = stamped(0) + "a1";
		assertEquals(NonceVerifier.OK, verifier.seen(OP, nonce));
		assertEquals(NonceVerifier.SEEN, verifier.seen(OP, nonce));
		// The same nonce is OK again for another provider, so nonces are kept per provider.
		assertEquals(NonceVerifier.OK, verifier.seen("https://other.example.com/openid", nonce));
	}

	@Test
	public void anOldOrMalformedNonceIsRefused() {
		// 120000 ms is two minutes ago, already past the age the verifier accepts.
		assertEquals(NonceVerifier.TOO_OLD, verifier.seen(OP, stamped(120000) + "a1"));
		// A nonce that does not start with a parseable timestamp gives INVALID_TIMESTAMP, not
		// TOO_OLD.
		assertEquals(NonceVerifier.INVALID_TIMESTAMP, verifier.seen(OP, "yesterday-a1"));
	}

	private String stamped(long msAgo) {
		return new InternetDateFormat().format(new Date(System.currentTimeMillis() - msAgo));
	}
}
