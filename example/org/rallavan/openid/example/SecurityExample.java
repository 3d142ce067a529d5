/*
 * Runs GLSAssociationStore, GLSNonceVerifier and GLSSecurityStore once each over one in-memory
 * storage and prints what each call returns. main builds the shared storage, one unit of work, an
 * id factory, a transaction manager that returns that unit of work, and a random source. It then
 * calls associations, nonces and sessions in turn. ask wraps the session lookups, which write
 * their answer into a named slot.
 */
package org.rallavan.openid.example;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.function.Consumer;

import org.openid4java.association.Association;
import org.openid4java.consumer.NonceVerifier;
import org.openid4java.util.InternetDateFormat;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.cbtxstore.gls.MemoryStorage;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Identity;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.GLSAssociationStore;
import org.rallavan.openid.GLSNonceVerifier;
import org.rallavan.openid.GLSSecurityStore;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.zinutils.utils.IRandom;

public class SecurityExample {
	public static void main(String[] args) {
		// With fewer than two arguments, this line throws ArrayIndexOutOfBoundsException before
		// anything is built.
		String op = args[0];
		String credential = args[1];
		MemoryStorage storage = new MemoryStorage();
		GLUnitOfWork uow = new GLUnitOfWork(storage, "example.rallavan.org");
		ZiIdFactory factory = new ZiIdFactory();
		TxManager txmanager = () -> uow;
		SecureRandom secure = new SecureRandom();
		// The unsigned shift clears the sign bit, so the remainder lies in 0..bound-1 for a
		// positive bound: a raw -1L becomes 9223372036854775807, which with bound 16 gives 15. A
		// zero bound throws ArithmeticException.
		IRandom random = bound -> (secure.nextLong() >>> 1) % bound;
		associations(new GLSAssociationStore(storage, factory, txmanager), op);
		nonces(new GLSNonceVerifier(txmanager, storage, factory), op);
		sessions(uow, factory, new GLSSecurityStore(storage, factory, random), credential);
	}

	private static void associations(GLSAssociationStore store, String op) {
		// The association lives 3600 seconds; its handle is the key that load and remove use
		// later.
		Association assoc = Association.generateHmacSha256("example-" + System.currentTimeMillis(), 3600);
		store.save(op, assoc);
		System.out.println("saved association " + assoc.getHandle() + " expiring " + assoc.getExpiry());
		System.out.println("load(op): " + describe(store.load(op), assoc));
		System.out.println("load(op, handle): " + describe(store.load(op, assoc.getHandle()), assoc));
		store.remove(op, assoc.getHandle());
		System.out.println("after remove, load(op, handle): " + store.load(op, assoc.getHandle()));
	}

	private static String describe(Association loaded, Association saved) {
		if (loaded == null)
			return "null";
		// Compares the encoded key bytes, so the check holds whatever key object the store
		// returns.
		boolean sameKey = Arrays.equals(loaded.getMacKey().getEncoded(), saved.getMacKey().getEncoded());
		return loaded.getHandle() + " expiring " + loaded.getExpiry() + ", MAC key matches: " + sameKey;
	}

	private static void nonces(GLSNonceVerifier verifier, String op) {
		// The nonce begins with a timestamp of now; GLSNonceVerifierTest shows that a nonce
		// without a readable one is refused.
		String nonce = new InternetDateFormat().format(new Date()) + "example";
		System.out.println("nonce " + nonce + " (OK is " + NonceVerifier.OK + ", SEEN is " + NonceVerifier.SEEN + ")");
		System.out.println("first check: " + verifier.seen(op, nonce));
		System.out.println("same nonce again: " + verifier.seen(op, nonce));
	}

	private static void sessions(GLUnitOfWork uow, ZiIdFactory factory, GLSSecurityStore store, String credential) {
		Relation r = uow.relation(store);
		// The token is read from slot new_userid only after makeReady has run the relation, the
		// same order the tests' newSession helper follows.
		store.newSessionToken(uow, r);
		uow.makeReady(r);
		String token = (String) r.value("new_userid");
		System.out.println("new session token: " + token);
		store.bindSessionToCredential(uow, token, credential);
		System.out.println("bound to credential; state: " + ask(uow, store, q -> store.getTokenState(q, "out", token))
			+ ", registering: " + ask(uow, store, q -> store.getCredentialFor(q, "out", token)));
		// trait returns Object, hence the cast; the host is the unit of work's own.
		String host = ((UOWHost) uow.trait(UOWHost.class)).host;
		store.bindSessionToIdentity(uow, token, new Identity(factory.simple("core", host, "identity", credential)));
		System.out.println("bound to identity; state: " + ask(uow, store, q -> store.getTokenState(q, "out", token))
			+ ", identity: " + ask(uow, store, q -> store.getIdentityFor(q, "out", token))
			+ ", secret: " + ask(uow, store, q -> store.getTokenSecret(q, "out", token)));
		store.touchToken(uow.relation(store), token);
		System.out.println("touched token " + token);
		store.deleteToken(uow.relation(store), token);
		System.out.println("deleted; state: " + ask(uow, store, q -> store.getTokenState(q, "out", token)));
	}

	/**
	 * Runs the lookup on a new relation with slot out, then reads back what the lookup stored
	 * there.
	 */
	private static Object ask(GLUnitOfWork uow, GLSSecurityStore store, Consumer<Relation> lookup) {
		Relation q = uow.relation(store);
		lookup.accept(q);
		return q.value("out");
	}
}
