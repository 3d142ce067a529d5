// Stand-in for the Rallavan platform's error in building a relation.
package org.rallavan.tdastore.gls;

@SuppressWarnings("serial")
public class GLSException extends Exception {
	public GLSException(String message) {
		super(message);
	}
}
