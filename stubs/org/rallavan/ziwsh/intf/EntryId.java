// Stand-in for the Rallavan platform's EntryId marker.
package org.rallavan.ziwsh.intf;

public interface EntryId {
}
