// Stand-in for zinutils' WrappedException: carries a checked exception unchecked.
package org.zinutils.exceptions;

@SuppressWarnings("serial")
public class WrappedException extends RuntimeException {
	private WrappedException(Throwable cause) {
		super(cause);
	}

	public static RuntimeException wrap(Throwable ex) {
		if (ex instanceof RuntimeException)
			return (RuntimeException) ex;
		return new WrappedException(ex);
	}
}
