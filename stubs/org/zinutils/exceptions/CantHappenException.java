// Stand-in for zinutils' CantHappenException.
package org.zinutils.exceptions;

@SuppressWarnings("serial")
public class CantHappenException extends RuntimeException {
	public CantHappenException(String message) {
		super(message);
	}
}
