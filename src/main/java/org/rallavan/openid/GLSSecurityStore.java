/*
 * Keeps session security tokens in storage under host-scoped "security"/"token" ids and binds them
 * to credentials or identities. Writes go through GLS Relations. The public entry points load
 * input slots, ask for stored objects with get, name a logic method, and hand the relation to the
 * unit of work with makeReady. The logic methods (generateNewToken, doBindingOfCred,
 * doSessionBinding) then receive the filled slots by their @Slot names and queue updates. The
 * getters only ask the relation to put a value derived from the stored token into a slot the
 * caller names, or null when no token is stored.
 */
package org.rallavan.openid;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.CantHappenException;
import org.zinutils.utils.IRandom;
import org.zinutils.utils.StringUtil;

public class GLSSecurityStore implements SecurityStore, RelationHandler {
	private final Logger logger = LoggerFactory.getLogger("SecurityStore");
	/**
	 * Token lifetime in seconds, passed to storage.expireAfter when a token is created and each
	 * time it is touched.
	 */
	private static final int TokenTTL = 3600;
	private final TDAStorage storage;
	private final ZiIdFactory factory;
	private final IRandom random;

	public GLSSecurityStore(@Param("storage") TDAStorage storage, @Param("idfactory") ZiIdFactory factory, @Param("random") IRandom random) {
		this.storage = storage;
		this.factory = factory;
		this.random = random;
	}

	@Override
	public void newSessionToken(UnitOfWork uow, Relation r) {
		try {
			// Creation is deferred to generateNewToken, which the relation runs later with this
			// store as the target.
			r.logic(this, "generateNewToken");
		} catch (GLSException ex) {
			logger.error("GLS Issues", ex);
		}
	}
	
	public void generateNewToken(UnitOfWork uow, Relation r) {
		GLUnitOfWork zu = (GLUnitOfWork) uow;
		// The token and the secret are each a random long below Long.MAX_VALUE, formatted by
		// StringUtil.hex with a width argument of 16.
		String token = StringUtil.hex(random.nextLong(Long.MAX_VALUE), 16);
		String secret = StringUtil.hex(random.nextLong(Long.MAX_VALUE), 16);
		logger.info("Creating session token " + token);
		ZiId id = factory.simple("security", ((UOWHost)uow.trait(UOWHost.class)).host, "token", token);
		RallavanSecurityToken obj = new JVMSecurityToken(zu, token, secret);
		// The token string goes into the new_userid slot and the token object into as_token. The
		// object is then created under the token id with the TokenTTL expiry.
		r.load("new_userid", token);
		r.load("as_token", obj);
		r.create(id.toString(), obj, storage.expireAfter(TokenTTL, ChronoUnit.SECONDS));
	}

	@Override
	public void touchToken(Relation r, String token) {
		logger.info("Touching session token " + token);
		// Gives the stored token a fresh TokenTTL expiry through the relation.
		r.touch(factory.simple("security", ((UOWHost)r.uow().trait(UOWHost.class)).host, "token", token).toString(), storage.expireAfter(TokenTTL, ChronoUnit.SECONDS));
	}

	/**
	 * If "cred" is null, it means that we have offered to register that Credential.
	 * Bind that to be the registering Credential
	 */
	@Override
	public void bindSessionToCredential(UnitOfWork uow, String token, String cred) {
		// A null token fails at once, before any relation is built.
		if (token == null)
			throw new RuntimeException("No token set");
		try {
			ZiId tokid = factory.simple("security", ((UOWHost)uow.trait(UOWHost.class)).host, "token", token);
			// The credential name is URL-encoded for the id, while credName keeps the raw value.
			ZiId credid = factory.simple("security", ((UOWHost)uow.trait(UOWHost.class)).host, "credential", URLEncoder.encode(cred, "UTF-8"));
			Relation r = uow.relation(this);
			// inputs
			r.load("tokid", tokid.toString());
			r.load("credName", cred);
			// from storage
			r.get("currentSession", tokid.toString());
			r.get("cred", credid.toString());
			// outputs
			r.logic("doBindingOfCred");
			// register the outputs as "finish"
			uow.makeReady(r);
		} catch (GLSException ex) {
			logger.error("GLS Issues", ex);
			// Both failure paths mark the whole unit of work fatal instead of only logging.
			uow.fatalError(ex);
		} catch (UnsupportedEncodingException e) {
			logger.error("Encoding URL " + cred, e);
			uow.fatalError(e);
		}
	}

	public void doBindingOfCred(UnitOfWork uow, Relation r, @Slot("tokid") String tokid, @Slot("currentSession") RallavanSecurityToken obj, @Slot("credName") String credName, @Slot("cred") Credential cred) {
		// A missing session token fails the unit of work and leaves the relation without an
		// update.
		if (obj == null) {
			logger.error("no valid session in doBindingOfCred");
			uow.fatalError(new CantHappenException("no valid session in doBindingOfCred for token " + tokid));
			return;
		}
		if (cred == null) {
			logger.info("Marking " + obj + " as registering " + credName);
			obj.setRegistering(credName);
		} else {
			logger.info("Binding identity for " + obj + " to " + cred);
			obj.setIdentity(cred.identity());
		}
		// tokid holds the same id string used to fetch currentSession, so the update overwrites
		// that token record.
		r.update(tokid, obj);
	}

	@Override
	public void bindSessionToIdentity(UnitOfWork uow, String token, Identity id) {
		try {
			ZiId tokid = factory.simple("security", ((UOWHost)uow.trait(UOWHost.class)).host, "token", token);
			Relation r = uow.relation(this);
			// inputs
			r.load("tokid", tokid);
			r.load("desiredIdentity", id);
			// from storage
			r.get("currentSession", tokid.toString());
			// outputs
			r.logic(this, "doSessionBinding");
			uow.makeReady(r);
		} catch (GLSException e) {
			logger.error("GLS issues", e);
		}
	}

	public void doSessionBinding(Relation r, @Slot("tokid") ZiId tokid, @Slot("currentSession") RallavanSecurityToken st, @Slot("desiredIdentity") Identity id) {
		if (st == null) {
			logger.error("no valid session in doSessionBinding");
			r.uow().fatalError(new CantHappenException("no valid session in doSessionBinding for token " + tokid));
			return;
		}
		// Clearing registering first makes state() report WELLKNOWN once the identity is set.
		st.clearRegistering();
		st.setIdentity(id.ziid());
		r.update(tokid.toString(), st);
	}

	@Override
	public void getIdentityFor(Relation r, String slot, String token) {
		ZiId tokid = factory.simple("security", ((UOWHost)r.uow().trait(UOWHost.class)).host, "token", token);
		// The mapping function turns the stored token into its identity id, or into null when no
		// token is stored.
		r.get(slot, tokid.toString(), (st) -> st == null?null:((RallavanSecurityToken) st).getIdentity());
	}

	@Override
	public void getIdentity(Relation r, String slot, ZiId identityId) {
		r.get(slot, identityId.toString());
	}

	@Override
	public void getTokenState(Relation r, String slot, String token) {
		ZiId tokid = factory.simple("security", ((UOWHost)r.uow().trait(UOWHost.class)).host, "token", token);
		r.get(slot, tokid.toString(), (stored) -> {
			RallavanSecurityToken st = (RallavanSecurityToken) stored;
			if (st == null)
				return null;
			// For a JVMSecurityToken this is REGISTERING, WELLKNOWN or EMPTY, depending on which
			// fields are set.
			return st.state();
		});
	}

	@Override
	public void getTokenSecret(Relation r, String slot, String token) {
		ZiId tokid = factory.simple("security", ((UOWHost)r.uow().trait(UOWHost.class)).host, "token", token);
		r.get(slot, tokid.toString(), (stored) -> {
			RallavanSecurityToken st = (RallavanSecurityToken) stored;
			return st == null?null:st.getSecret();
		});
	}

	@Override
	public void getCredentialFor(Relation r, String slot, String token) {
		ZiId tokid = factory.simple("security", ((UOWHost)r.uow().trait(UOWHost.class)).host, "token", token);
		r.get(slot, tokid.toString(), (stored) -> {
			RallavanSecurityToken st = (RallavanSecurityToken) stored;
			// JVMSecurityToken.getRegistering throws when no credential is being registered, so
			// such a token fails here instead of yielding null.
			return (st == null?null:st.getRegistering());
		});
	}

	@Override
	public void deleteToken(Relation r, String token) {
		ZiId tokid = factory.simple("security", ((UOWHost)r.uow().trait(UOWHost.class)).host, "token", token);
		// Queues deletion of the token record through the relation, without first checking that it
		// exists.
		r.delete(tokid.toString());
	}
}
