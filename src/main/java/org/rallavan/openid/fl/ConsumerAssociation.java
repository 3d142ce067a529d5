/*
 * Declares accessors for an association record: OP URL, handle, type, expiry and MAC key; the OP
 * URL is write-only here.
 */
package org.rallavan.openid.fl;

import java.util.Date;

public interface ConsumerAssociation {

	void setOpUrl(String opUrl);

	void setHandle(String handle);

	void setType(String type);

	void setExpiry(Date expiry);

	void setMacKey(String macKey);

	String getType();

	String getHandle();

	String getMacKey();

	Date getExpiry();

}
