/*
 * Wraps a fields container typed "_rallavan.Nonce" whose field "nonce" holds a date.
 */
package org.rallavan.openid.fl;

import java.util.Date;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

public class JVMNonce extends JVMFieldsContainerWrapper {

	public JVMNonce(FLEvalContext cx) {
		super(cx, "_rallavan.Nonce");
	}
	
	/**
	 * Returns this so construction and setting can be chained.
	 */
	public JVMNonce setNonce(Date date) {
		set("nonce", date);
		return this;
	}
	
}
