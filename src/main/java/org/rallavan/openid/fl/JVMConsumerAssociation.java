/*
 * Implements ConsumerAssociation by storing each value under a named field of a wrapped fields
 * container typed "_rallavan.ConsumerAssociation", with getters casting what get returns.
 */
package org.rallavan.openid.fl;

import java.util.Date;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

public class JVMConsumerAssociation extends JVMFieldsContainerWrapper implements ConsumerAssociation {

	public JVMConsumerAssociation(FLEvalContext cx) {
		// Field keys used below must match fields of the type named here.
		super(cx, "_rallavan.ConsumerAssociation");
	}

	@Override
	public void setOpUrl(String eou) {
		set("opUrl", eou);
	}

	@Override
	public void setHandle(String handle) {
		set("handle", handle);
	}

	@Override
	public void setType(String type) {
		set("type", type);
	}

	@Override
	public void setExpiry(Date expiry) {
		set("expiry", expiry);
	}

	@Override
	public void setMacKey(String macKey) {
		set("macKey", macKey);
	}

	@Override
	public String getType() {
		// The cast throws ClassCastException if the "type" field holds a non-String.
		return (String) get("type");
	}

	@Override
	public String getHandle() {
		return (String) get("handle");
	}

	@Override
	public String getMacKey() {
		return (String) get("macKey");
	}

	@Override
	public Date getExpiry() {
		return (Date) get("expiry");
	}

}
