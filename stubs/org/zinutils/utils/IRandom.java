// Stand-in for zinutils' source of random numbers; the caller hands one in.
package org.zinutils.utils;

public interface IRandom {
	long nextLong(long bound);
}
