// Stand-in for the Rallavan platform's interface of the session-token store.
package org.rallavan.interfaces;

import org.rallavan.core.concepts.Identity;
import org.rallavan.intf.ZiId;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;

public interface SecurityStore {
	void newSessionToken(UnitOfWork uow, Relation r);

	void touchToken(Relation r, String token);

	void bindSessionToCredential(UnitOfWork uow, String token, String cred);

	void bindSessionToIdentity(UnitOfWork uow, String token, Identity id);

	void getIdentityFor(Relation r, String slot, String token);

	void getIdentity(Relation r, String slot, ZiId identityId);

	void getTokenState(Relation r, String slot, String token);

	void getTokenSecret(Relation r, String slot, String token);

	void getCredentialFor(Relation r, String slot, String token);

	void deleteToken(Relation r, String token);
}
