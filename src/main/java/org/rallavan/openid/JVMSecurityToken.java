/*
 * Wraps a "_rallavan.SecurityToken" fields container that stores the token string, the secret, the
 * credential being registered and the bound identity as named fields. Its state comes from which
 * fields are set: a registering value takes precedence over an identity, and a token with neither
 * is EMPTY.
 */
package org.rallavan.openid;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.interfaces.CredState;
import org.rallavan.intf.ZiId;
import org.rallavan.openid.fl.RallavanSecurityToken;

public class JVMSecurityToken extends JVMFieldsContainerWrapper implements RallavanSecurityToken {

	public JVMSecurityToken(FLEvalContext cx) {
		super(cx, "_rallavan.SecurityToken");
	}
	
	public JVMSecurityToken(FLEvalContext cx, String token) {
		this(cx);
		set("token", token);
	}
	
	public JVMSecurityToken(FLEvalContext cx, String token, String secret) {
		this(cx);
		set("token", token);
		set("secret", secret);
	}
	
	@Override
	public void setRegistering(String cred) {
		set("registering", cred);
	}
	
	@Override
	public CredState state() {
		if (get("registering") != null)
			return CredState.REGISTERING;
		else if (get("identity") != null)
			return CredState.WELLKNOWN;
		else
			return CredState.EMPTY;
	}

	public String getToken() {
		return (String) get("token");
	}

	@Override
	public String getSecret() {
		return (String) get("secret");
	}
	
	@Override
	public String getRegistering() {
		String ret = (String) get("registering");
		// Throws instead of returning null, so a caller holding a token that may be in another
		// state should check state() for REGISTERING first.
		if (ret != null)
			return ret;
		throw new RuntimeException("Token is not being used to register");
	}
	
	@Override
	public void clearRegistering() {
		clear("registering");
	}
	
	@Override
	public void setIdentity(ZiId identity) {
		set("identity", identity);
	}
	
	@Override
	public ZiId getIdentity() {
		return (ZiId) get("identity");
	}


	@Override
	public String toString() {
		// Prints only the token, so log messages that include this object leave out the secret.
		return "Token[" + get("token") + "]";
	}
}
