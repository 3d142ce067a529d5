/*
 * Checks GLSSecurityStore's session-token life cycle over in-memory storage: a new token's state
 * and secret, binding to an unknown or a stored credential and then to an identity, failure for
 * tokens with no session, expiry and touch, and identity lookup. newSession follows the order the
 * store needs: call newSessionToken on a relation, run makeReady, then read its slots. Lookups
 * write into a named slot, so ask reads slot out of a fresh relation.
 */
package org.rallavan.openid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Test;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.cbtxstore.gls.MemoryStorage;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.interfaces.CredState;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.gls.Relation;
import org.zinutils.exceptions.CantHappenException;

public class GLSSecurityStoreTest {
	private static final String HOST = "test.rallavan.org";
	private final MemoryStorage storage = new MemoryStorage();
	private final GLUnitOfWork uow = new GLUnitOfWork(storage, HOST);
	private final ZiIdFactory factory = new ZiIdFactory();
	private final SecureRandom secure = new SecureRandom();
	private final GLSSecurityStore store = new GLSSecurityStore(storage, factory, bound -> (secure.nextLong() >>> 1) % bound);
	private final ZiId aliceId = factory.simple("core", HOST, "identity", "alice");

	@Test
	public void aNewTokenIsEmptyWithASecret() {
		Relation r = newSession();
		String token = (String) r.value("new_userid");
		assertEquals(CredState.EMPTY, state(token));
		Object secret = ask(q -> store.getTokenSecret(q, "out", token));
		assertNotNull(secret);
		// The secret from getTokenSecret must equal the one on the RallavanSecurityToken that
		// newSessionToken left in slot as_token.
		assertEquals(secret, ((RallavanSecurityToken) r.value("as_token")).getSecret());
	}

	@Test
	public void bindingToAnUnknownCredentialRegistersIt() {
		String token = newToken();
		store.bindSessionToCredential(uow, token, "alice@example.com");
		// With no credential document stored, the token moves to REGISTERING and keeps the
		// credential string.
		assertEquals(CredState.REGISTERING, state(token));
		assertEquals("alice@example.com", ask(q -> store.getCredentialFor(q, "out", token)));
	}

	@Test
	public void bindingToAStoredCredentialGivesItsIdentity() {
		String token = newToken();
		uow.relation(store).create(factory.simple("security", HOST, "credential", "alice%40example.com").toString(), new Credential(aliceId), null);
		store.bindSessionToCredential(uow, token, "alice@example.com");
		assertEquals(CredState.WELLKNOWN, state(token));
		// assertSame holds because the in-memory storage returns the stored Credential itself, not
		// a copy.
		assertSame(aliceId, ask(q -> store.getIdentityFor(q, "out", token)));
	}

	@Test
	public void bindingToAnIdentityClearsRegistering() {
		String token = newToken();
		store.bindSessionToCredential(uow, token, "alice@example.com");
		store.bindSessionToIdentity(uow, token, new Identity(aliceId));
		assertEquals(CredState.WELLKNOWN, state(token));
		assertSame(aliceId, ask(q -> store.getIdentityFor(q, "out", token)));
		// Once the token is bound to an identity the credential is dropped, so asking for it
		// throws.
		assertThrows(RuntimeException.class, () -> ask(q -> store.getCredentialFor(q, "out", token)));
	}

	@Test
	public void bindingFailsWithoutASession() {
		// A token that was never issued has no session, so binding it gives CantHappenException.
		assertThrows(CantHappenException.class, () -> store.bindSessionToCredential(uow, "0123456789abcdef", "alice@example.com"));
		assertThrows(RuntimeException.class, () -> store.bindSessionToCredential(uow, null, "alice@example.com"));
		assertThrows(CantHappenException.class, () -> store.bindSessionToIdentity(uow, "0123456789abcdef", new Identity(aliceId)));
	}

	@Test
	public void aTouchedTokenOutlivesItsFirstHourUntilDeleted() {
		String touched = newToken();
		String untouched = newToken();
		// With the clock 50 minutes ahead, the touch gives the token a new expiry counted from
		// then.
		storage.setClock(Clock.offset(Clock.systemUTC(), Duration.ofMinutes(50)));
		store.touchToken(uow.relation(store), touched);
		// At 70 minutes the untouched token's first expiry has passed, so its document is removed
		// and its state is null, while the touched one still reads EMPTY.
		storage.setClock(Clock.offset(Clock.systemUTC(), Duration.ofMinutes(70)));
		assertEquals(CredState.EMPTY, state(touched));
		assertNull(state(untouched));
		store.deleteToken(uow.relation(store), touched);
		assertNull(state(touched));
	}

	@Test
	public void getIdentityGivesTheIdentityStoredUnderThatId() {
		Identity alice = new Identity(aliceId);
		uow.relation(store).create(aliceId.toString(), alice, null);
		assertSame(alice, ask(q -> store.getIdentity(q, "out", aliceId)));
	}

	private String newToken() {
		return (String) newSession().value("new_userid");
	}

	private Relation newSession() {
		Relation r = uow.relation(store);
		store.newSessionToken(uow, r);
		uow.makeReady(r);
		return r;
	}

	private Object state(String token) {
		return ask(q -> store.getTokenState(q, "out", token));
	}

	private Object ask(Consumer<Relation> lookup) {
		Relation q = uow.relation(store);
		lookup.accept(q);
		return q.value("out");
	}
}
