// Stand-in for the Rallavan platform's SecurityToken marker.
package org.rallavan.paas.interfaces;

public interface SecurityToken {
}
