/*
 * Combines entry-id and security-token contracts with a secret, credential state, a registering
 * credential that can be set, read and cleared, and an identity.
 */
package org.rallavan.openid.fl;

import org.rallavan.interfaces.CredState;
import org.rallavan.intf.ZiId;
import org.rallavan.paas.interfaces.SecurityToken;
import org.rallavan.ziwsh.intf.EntryId;

public interface RallavanSecurityToken extends EntryId, SecurityToken {
	String getSecret();

	void setRegistering(String cred);

	CredState state();

	String getRegistering();

	void clearRegistering();

	void setIdentity(ZiId openidId);

	ZiId getIdentity();
}
